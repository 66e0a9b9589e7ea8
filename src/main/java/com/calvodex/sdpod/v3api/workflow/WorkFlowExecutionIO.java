/*
 * State passed through one workflow run. Public mutable fields hold the record, its entity and the
 * user, the bindings hold the before and after record, and the operation info is optional.
 */
package com.calvodex.sdpod.v3api.workflow;

import java.util.Optional;

/**
 * One workflow execution: the record, its entity, the user it runs for and its bindings.
 */
public class WorkFlowExecutionIO {
    public Long entityID;
    public String currentEntityName;
    public Long loginUserID;
    public EntityDOHolder bindings;
    private Optional<WorkFlowOperationInfo> workFlowOperationInfo = Optional.empty();

    public Optional<WorkFlowOperationInfo> getWorkFlowOperationInfo() {
        return workFlowOperationInfo;
    }

    public void setWorkFlowOperationInfo(WorkFlowOperationInfo workFlowOperationInfo) {
        // Because ofNullable is used, passing null resets the info to empty.
        this.workFlowOperationInfo = Optional.ofNullable(workFlowOperationInfo);
    }
}
