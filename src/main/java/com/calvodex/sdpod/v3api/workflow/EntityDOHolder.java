/*
 * Bindings for rule and workflow evaluation that hold a record's JSON after and before the
 * operation. Both references are fixed at construction and returned as they are, so callers share
 * the same objects.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.rule.VariableHolder;

import org.json.JSONObject;

/**
 * The record a workflow runs on, as it is after the operation and as it was before.
 */
public class EntityDOHolder implements VariableHolder {
    private final JSONObject newEntityObject;
    private final JSONObject oldEntityObject;

    public EntityDOHolder(JSONObject newEntityObject, JSONObject oldEntityObject) {
        this.newEntityObject = newEntityObject;
        this.oldEntityObject = oldEntityObject;
    }

    public JSONObject getNewEntityObject() {
        return newEntityObject;
    }

    public JSONObject getOldEntityObject() {
        return oldEntityObject;
    }
}
