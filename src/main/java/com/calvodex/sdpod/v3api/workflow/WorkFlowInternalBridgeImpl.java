/*
 * Gives the WorkFlowInternalBridge contract a concrete form by forwarding each call to static
 * methods of WorkFlowRuleUtil or FlowBuilderUtil. The class keeps no fields and adds no state of
 * its own. Only modifyFeatureJson and getEntityInternalEventFromTransObj add logic around the call
 * they forward to.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowInternalBridgeImpl implements WorkFlowInternalBridge {

    public void disableAutomation(EntityEvent entityEvent) throws Exception {
        WorkFlowRuleUtil.disableAutomation(entityEvent);
    }

    public void enableAutomation(EntityEvent entityEvent) throws Exception {
        WorkFlowRuleUtil.enableAutomation(entityEvent);
    }

    public void dropWorkflowTables(EntityEvent entityEvent) {
        WorkFlowRuleUtil.dropWorkflowTables(entityEvent);
    }

    public void processWorkFlowCustomFunction(Long actionID, JSONArray functionInputArray, JSONObject outputobj) {
        FlowBuilderUtil.processWorkFlowCustomFunction(actionID, functionInputArray, outputobj);
    }

    public Optional<Integer> getSizeForSignalCache(String cacheKey) {
        return WorkFlowRuleUtil.getSizeForSignalCache(cacheKey);
    }

    public void deleteSubEntitySDPActions(APIRequest request, Long recordID, String entityName) throws Exception {
        WorkFlowRuleUtil.deleteSubEntitySDPActions(request, recordID, entityName);
    }

    @Override
    public void modifyFeatureJson(String featureName,JSONObject featureJSON, Long moduleID) throws Exception {
        // The MCP feature name is mapped to a workflow type; names that map to none give null and
        // leave the feature JSON untouched.
        WorkFlowConfig.WorkFlowType workFlowType = WorkFlowConfig.WorkFlowType.getWFTypeByFeatureNameInMCP(featureName);
        if(workFlowType!=null){
            WorkFlowRuleUtil.modifyWorkflowFeatureJSON(featureJSON,workFlowType,moduleID);
        }
    }

    public boolean checkFieldUsage(String fieldName, String entityName) throws Exception {
        return WorkFlowRuleUtil.checkFieldUsage(fieldName, entityName);
    }

    public ArrayList<String> getWorkflowFields() {
        return WorkFlowRuleUtil.getWorkFlowFields();
    }

    public Optional<EntityInternalEvent> getEntityInternalEventFromTransObj(APIRequest request) {
        // Requests carrying no workflow transient object give an empty Optional, so callers never
        // see null from the lookup itself.
        WorkFlowTransientObject transientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(request);
        return transientObject!=null? transientObject.entityInternalEvent : Optional.empty();
    }
}
