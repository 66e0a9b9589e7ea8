/*
 * Holds one record as a JSONObject, so entity-specific beans can add typed getters over the same
 * keys.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A record of an entity as JSON.
 */
public class EntityBeanObject extends JSONObject {

    // Copies every key of the given JSON into this bean.
    public EntityBeanObject fill(JSONObject json) {
        // Existing keys are overwritten. The values are stored by reference, not copied.
        json.keySet().forEach(key -> put(key, json.get(key)));
        return this;
    }

    public Long getId() {
        // Throws JSONException when id is present but cannot be read as a number.
        return has("id") ? getLong("id") : null;
    }
}
