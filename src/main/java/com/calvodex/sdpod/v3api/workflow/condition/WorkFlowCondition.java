/*
 * Contract for workflow conditions. A condition is evaluated against an execution and its
 * bindings, carries a read-only flag that can be set fluently, and serializes itself to JSON.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import org.json.JSONObject;

/**
 * A condition a workflow evaluates against an execution and its bindings.
 */
public interface WorkFlowCondition {

    boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception;

    WorkFlowCondition markAsReadOnly(boolean readonly);

    boolean isReadOnly();

    // The condition's getters as JSON, with its class name.
    default JSONObject toJSONObject() {
        // new JSONObject(this) collects the public getters by reflection, so isReadOnly becomes
        // "readOnly".
        return new JSONObject(this).put("class_name", getClass().getName());
    }
}
