/*
 * Wraps the request's input JSON. During an update it also holds the record as it will be after
 * the change, so that listeners and hooks can read it.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONObject;

/**
 * The request's input_data. Its "for" names the context the caller works in.
 */
public class InputData {
    private final JSONObject inputJSON;
    private EntityBeanObject currentBeanObject;

    public InputData(JSONObject inputJSON) {
        this.inputJSON = inputJSON;
    }

    public String getContextParam() {
        // Null when the input has no "for" key.
        return inputJSON.optString("for", null);
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }

    // The record as it stands while an update is applied to it.
    public EntityBeanObject getCurrentBeanObject() {
        return currentBeanObject;
    }

    public void setCurrentBeanObject(EntityBeanObject currentBeanObject) {
        this.currentBeanObject = currentBeanObject;
    }
}
