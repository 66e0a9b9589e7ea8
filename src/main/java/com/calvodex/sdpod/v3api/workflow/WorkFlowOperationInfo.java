/*
 * Records which operation launched a workflow and its type, read from and written back to JSON
 * under the same two keys.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import org.json.JSONObject;

/**
 * The operation that started a workflow: its name and the workflow type it ran. Both are required
 * in its JSON.
 */
public class WorkFlowOperationInfo {
    private final String operation;
    private final WorkFlowConfig.WorkFlowType workFlowType;

    public WorkFlowOperationInfo(JSONObject json) {
        this.operation = json.getString("operation");
        // valueOf throws IllegalArgumentException for any name that is not a constant, so
        // "FLOW_BUILDER" works but "workflow" fails.
        this.workFlowType = WorkFlowConfig.WorkFlowType.valueOf(json.getString("workflow_type"));
    }

    public JSONObject toJSONObject() {
        return new JSONObject().put("operation", operation).put("workflow_type", workFlowType.name());
    }
}
