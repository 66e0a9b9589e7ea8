/*
 * Holds the identifiers of one record's run of a workflow, read from JSON and written back to it.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import org.json.JSONObject;

/**
 * A record's run of a workflow.
 */
public class FlowInstanceData {

    /**
     * Names a record's run of a workflow: the record and the flow.
     */
    public static class FlowIdentifier {
        private final String entityName;
        private final Long entityID;
        private final Long flowID;
        private final String flowName;

        public FlowIdentifier(JSONObject json) {
            // Every key is optional and an absent key leaves its field null. toJSONObject then
            // leaves that key out, because JSONObject.put removes a key given a null value.
            this.entityName = json.optString("entity", null);
            // getLong throws when entity_id is present but not numeric, for example "abc".
            this.entityID = json.has("entity_id") ? json.getLong("entity_id") : null;
            this.flowID = json.has("workflow_id") ? json.getLong("workflow_id") : null;
            this.flowName = json.optString("workflow_name", null);
        }

        public Long getFlowID() {
            return flowID;
        }

        public String getFlowName() {
            return flowName;
        }

        public JSONObject toJSONObject() {
            return new JSONObject().put("entity", entityName).put("entity_id", entityID).put("workflow_id", flowID).put("workflow_name", flowName);
        }
    }
}
