/*
 * An internal event that also records which workflow type raised it, kept under the workflow_type
 * JSON key next to the base event's JSON.
 */
package com.calvodex.sdpod.v3api.workflow.internal_event;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import org.json.JSONObject;

/**
 * An internal event raised by a workflow of some type.
 */
public abstract class WorkFlowInternalEvent extends EntityInternalEvent {
    protected WorkFlowConfig.WorkFlowType workFlowType;

    public WorkFlowInternalEvent() {
    }

    // A missing workflow_type leaves the type null.
    public WorkFlowInternalEvent(JSONObject json) {
        super(json);
        // isNull is true for JSON null as well as for a missing key; any other value must be a
        // WorkFlowType name.
        if (!json.isNull("workflow_type")) {
            workFlowType = WorkFlowConfig.WorkFlowType.valueOf(json.getString("workflow_type"));
        }
    }

    public WorkFlowConfig.WorkFlowType getWorkFlowType() {
        return workFlowType;
    }

    @Override
    public JSONObject toJSONObject() {
        // When there is no type, put with null drops the key, so workflow_type is absent from the
        // output.
        return super.toJSONObject().put("workflow_type", workFlowType != null ? workFlowType.name() : null);
    }
}
