/*
 * A sent signal held as JSON. The name is required, while the sending record's entity and id are
 * optional and left out of the output when absent.
 */
package com.calvodex.sdpod.v3api.workflow.signal;

import org.json.JSONObject;

/**
 * A sent signal: its name and the record that sent it.
 */
public class SignalCapsule {
    private final String signalName;
    private final String entityName;
    private final Long entityID;

    public SignalCapsule(JSONObject json) {
        // getString throws when name is missing, so every capsule has a name.
        this.signalName = json.getString("name");
        this.entityName = json.optString("entity", null);
        this.entityID = json.has("entity_id") ? json.getLong("entity_id") : null;
    }

    public JSONObject toJSONObject() {
        return new JSONObject().put("name", signalName).put("entity", entityName).put("entity_id", entityID);
    }
}
