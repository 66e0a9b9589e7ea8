/*
 * Entry points through which other modules reach the workflow layer without depending on its
 * classes. Each call is keyed by an entity event, a request, a record or action id, a field or
 * feature name, or a cache key.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import java.util.ArrayList;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What other modules may ask of the workflow layer.
 */
public interface WorkFlowInternalBridge {

    void disableAutomation(EntityEvent entityEvent) throws Exception;

    void enableAutomation(EntityEvent entityEvent) throws Exception;

    void dropWorkflowTables(EntityEvent entityEvent);

    /**
     * Returns nothing; any output is written into the outputobj that the caller supplies.
     */
    void processWorkFlowCustomFunction(Long actionID, JSONArray functionInputArray, JSONObject outputobj);

    /**
     * An empty Optional is distinct from a size of zero.
     */
    Optional<Integer> getSizeForSignalCache(String cacheKey);

    void deleteSubEntitySDPActions(APIRequest request, Long recordID, String entityName) throws Exception;

    void modifyFeatureJson(String featureName, JSONObject featureJSON, Long moduleID) throws Exception;

    boolean checkFieldUsage(String fieldName, String entityName) throws Exception;

    ArrayList<String> getWorkflowFields();

    Optional<EntityInternalEvent> getEntityInternalEventFromTransObj(APIRequest request);
}
