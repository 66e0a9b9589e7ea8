/*
 * Lets entity API handlers take part in workflow processing, mostly through overridable defaults.
 * handleWorkflowConvenienceOperation takes a convenience operation name, strips one leading
 * underscore, and sends it to the entity's FlowBuilderUtil once its authorization check passes.
 * Names with their own branches (sdp_action_instance_details, and the metainfo context check) are
 * handled afterwards, and a user audit entry is then written. removeUnauthorizedLinks filters an
 * operation-link array against the same list that getWorkFlowConvenienceOperations gives.
 * modifyFields rewrites field metadata hrefs for workflow and filter contexts, and the signal
 * cache methods derive a cache key and size for subscription data.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.signal.Signal;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.utils.SDSubEntityEnum;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public interface WorkFlowInstanceHandler {

    //Type to identify which operation the incoming request is of
    public enum ENTITY_OPERATION_TYPE {
        GET, GET_LIST, UPDATE, METAINFO, ALLOWED_VALUES;
    }

    /************************Workflow Use****************************/
	WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowInstanceHandler.class.getSimpleName());

    //Gets List of Modules to whom this WorkFlow instance should be applied apart from the WorkFlow entity
    //name in WorkFlowConfig
    public default List<String> getAllowedExtendedModulesList (WorkFlowConfig workFlowConfig) throws Exception{
        return workFlowConfig.getApplyForExtendedEntities();
    }

    //Get all related Module IDs to apply the workflow instance.
    public default ArrayList<Long> getAllRelatedModuleIDsToApplyWorkFlow(WorkFlowExecutionIO workFlowExecutionIO){
        // The default gives null, not an empty list, so callers must handle null when an
        // implementation does not override this.
        return null;
    }

    //gets Base Entity Name for the WorkFlow.
    public default String getBaseEntityName(){
        return null;
    }
    //Gets the route details of the requested URL
    public abstract String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean, String requestOperationName);

    //Gets the ParentEntity ( or) prefix for a PreDefaultEntity's base entity
    public default String getWorkFlowParentEntityName(){
        return null;
    }
    public default String getWorkFlowModuleName(){
        return null;
    }
    //Gets the corresponding cache key which is used to fetch workflow signal subscription data
    public default String getSignalSubscriptionCacheKey(String wfEntityName) {
        String baseEntityName = WorkFlowRuleUtil.getBaseWorkFlowEntityName(wfEntityName);
        // The key is the upper-cased base entity name plus a fixed suffix; for a base name of
        // request the key is REQUEST_SIGNAL_CACHE.
        return baseEntityName.toUpperCase() + "_SIGNAL_CACHE";
    }
    //Returns default cache size for entity
    public default int getSignalSubscriptionCacheSize() {
        // 2000 is kept only when the global config lookup throws; a successful lookup replaces it
        // with the configured value.
        int defaultSize = 2000;
        try {
            defaultSize = GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("SIGNAL_CACHE_COUNT", "LRUCACHE");
        } catch (Exception e) {
            // The failure is logged and swallowed, so callers always get a size, never an
            // exception.
            WF_LOGGER.logSevere("Exception occurred while fetching default signal subscription cache key.", e);
        }
        return defaultSize;
    }

    /**
     * signal contains match string and event that occurred. Implementations decide whether the match is present
     * in the event; the default gives no decision.
     * Note:It is better to override because sometimes match/value fields might contain variable
     */
    public default Optional<Boolean> checkSignalMatch(Signal signal, EntityEvent entityEvent, JSONObject subscriptionJSON){
        // An empty Optional means no decision, which is distinct from Optional.of(false), a
        // definite non-match.
        return Optional.empty();
    }

    public default APIResult handleWorkflowConvenienceOperation(APIRequest request) throws Exception {
        APIResult result = null;
        String operationName = request.convenienceOperationName;
        String entityName = request.entity.getName();
        // Only the single leading underscore is removed, so _get_transitions becomes
        // get_transitions and matches the names in the switch.
        operationName = operationName.startsWith("_") ? operationName.replaceFirst("_", "") : operationName;

        List<String> wfConvOperations = getWorkFlowConvenienceOperations();
        Optional<FlowBuilderUtil> flowBuilderUtil = FlowBuilderUtil.getInstance(entityName);
        // Both conditions must hold; without a FlowBuilderUtil for the entity, or with an unlisted
        // name, the switch is skipped and the result stays null unless a later branch sets it.
        if (flowBuilderUtil.isPresent() && wfConvOperations.contains(operationName)) {
            WF_LOGGER.logOperationInfo();
            // Authorization is checked before any dispatch, and an unauthorized name throws with
            // code 4002 instead of returning a result.
            if (!flowBuilderUtil.get().isAuthorizedConvenienceOperation(request,operationName)) {
                throw new SDPAPIException("api.chat.operation.not.allowed", 4002);
            }
            // There is no default branch; all nine names in the default list have a case, but
            // names added by an override that lack a case leave the result null.
            switch (operationName) {
                case "get_mandatory_fields":
                    result = flowBuilderUtil.get().getMandatoryFieldsAPI(request);
                    break;
                case "get_transitions":
                    result=flowBuilderUtil.get().getNextValidTransitionsAPI(request);
                    break;
                case "get_connected_states":
                    result= flowBuilderUtil.get().getConnectedStatesAPI(request);
                    break;
                case "get_connected_nodes":
                    result = flowBuilderUtil.get().getConnectedNodesAPI(request);
                    break;
                case "associate_workflow" :
                case "dissociate_workflow" :
                case "resume_workflow" :
                    // The three workflow actions share one handler, which receives the operation
                    // name to tell them apart.
                    result=flowBuilderUtil.get().workflowActionsAPI(request,operationName);
                    break;
                case "workflow_execution_info":
                    result=flowBuilderUtil.get().getWorkflowExecutionInfo(request);
                    break;
                case "get_flow_builder_feature_config":
                    result = flowBuilderUtil.get().getFlowBuilderFeatureConfig(request);
                    break;
            }
        }
        // This is checked outside the FlowBuilderUtil branch, so it runs even for entities that
        // have no flow builder.
        if ("sdp_action_instance_details".equals(operationName)) {
            WF_LOGGER.logOperationInfo();
            result = WorkFlowRuleUtil.getSDPActionInstanceDetails(request);
        }
        // The metainfo name comes from the enum, lower-cased. This check only throws or passes and
        // never sets a result, and it is skipped when the request has no input data.
        if(operationName.equals(PreDefaultEntityHandler.DefaultOperations.METAINFO.toString().toLowerCase())&& request.inputData!=null){
            checkMetaInfoAllowedForWorkflowContext(request.inputData,request.entity.getName());
        }
        // The audit entry is written for every call that gets this far, including unhandled names
        // that return null; exceptions thrown above skip it.
        UserAuditUtil.getInstance().addUserAuditLogEntryForAPIConvenienceOperation(request);
        if(result!=null){
            WF_LOGGER.log("Convenience operation handled. HTTP Status Code : {0}",result.getFinalHttpStatusCode(request.operation));
        }
        return result;
    }

      /**
       * Throws only when the context param is a workflow context, is not sdp_action, and the
       * WORKFLOW feature is off in MCP. isWorkflowContext stays false without a rule util, so an
       * entity with no WorkFlowRuleUtil never throws here.
       */
      static void checkMetaInfoAllowedForWorkflowContext(InputData inputData,String entity)throws SDPAPIException{
        String contextParam = inputData!=null && inputData.getContextParam()!=null?inputData.getContextParam():null;
        boolean isWorkflowContext = false;
        Optional<WorkFlowRuleUtil> ruleUtil = WorkFlowRuleUtil.getInstance(entity);
        if (ruleUtil.isPresent()) {
            isWorkflowContext = ruleUtil.get().isWorkflowContext(contextParam);
        }
        if(!"sdp_action".equals(contextParam) && (!ruleUtil.isPresent() || !WorkFlowRuleUtil.isFeatureEnabledInMCP(entity, SDFeatureEnum.WORKFLOW)) && isWorkflowContext){
            throw new SDPAPIException("api.chat.operation.not.allowed",4002);
        }
    }

    public default List<String> getWorkFlowConvenienceOperations() {
        // A fresh ArrayList is built on each call, so callers may add or remove names without
        // affecting other callers.
        return new ArrayList<>(Arrays.asList("associate_workflow", "dissociate_workflow", "resume_workflow",
                "get_transitions", "get_mandatory_fields", "get_connected_nodes", "get_connected_states",
                "workflow_execution_info", "get_flow_builder_feature_config"));
    }

    /**
     * Removes the workflow convenience operations the current user is not authorized for from the given links.
     * Non-admin users lose all workflow convenience operations; for admins outside list view, the operations
     * that do not fit the entity's workflow association are removed.
     */
    public default void removeUnauthorizedLinks(EntityBeanObject entitybean, boolean isListView, JSONArray allowedOperations) {
        ArrayList<String> removeList = new ArrayList<>();
        List<String> wfConvOperations = getWorkFlowConvenienceOperations();
        try {
            // Non-admins lose every workflow convenience link. Admins in list view lose none.
            // Admins in a single-record view keep only the actions that fit whether a workflow is
            // attached.
            boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin");
            if (!isAdmin) {
                removeList.addAll(wfConvOperations);
            } else if (!isListView) {
                boolean isAssociatedWithWorkFlow = !entitybean.isNull("workflow");
                // With a workflow attached, only associating is hidden; without one, dissociating
                // and resuming are hidden instead.
                if (isAssociatedWithWorkFlow) {//remove associate workflow
                    removeList.add("associate_workflow");
                } else {//remove, dissociate and resume workflow
                    removeList.add("dissociate_workflow");
                    removeList.add("resume_workflow");
                }
            }

            // Removing through the iterator drops entries in place while walking the array; each
            // entry must be a JSONObject with a name.
            Iterator it = allowedOperations.iterator();
            while (it.hasNext()) {
                JSONObject allowedOperation = (JSONObject) it.next();
                String operationName = allowedOperation.getString("name");
                if (removeList.contains(operationName)) { // NO I18N
                    it.remove();
                }
            }
        }catch (Exception e){
            // Any failure is logged and swallowed, so links removed before the failure stay
            // removed and the rest are left in the array.
            WF_LOGGER.logSevere("Exception occurred while removing the unauthorized links",e);
        }
    }
    default boolean isFeatureEnabledForModule(String moduleName, SDFeatureEnum feature) {
        SDModule module = SDModuleUtil.getModuleDetails(moduleName);
        // A module with no details counts as enabled; the feature is matched by its lower-cased
        // enum name, so WORKFLOW is checked as workflow.
        return module != null ? module.isFeatureEnabled(feature.name().toLowerCase()) : true;
    }
    default boolean isSubEntityEnabledForModule(String moduleName, SDSubEntityEnum entity) {
        return true;
    }
    public default void modifyFields(JSONObject fields, String contextParam)throws Exception{
        // The keys are copied into a new set before looping, so the loop does not iterate
        // fields.keySet() directly while fields is being worked on.
        Set<String> keySet = new HashSet<>(fields.keySet());
        for(String key: keySet){
            // Association fields and tags are never rewritten; every other field value must be a
            // JSONObject with a type.
            if(!key.startsWith("assoc_") && !key.equals("tags")) {
                JSONObject field = fields.getJSONObject(key);
                String type = field.getString("type");
                String lookupEntity = field.optString("lookup_entity");
                // Rewrites only lookups to status or to configuration-type custom modules, and
                // only for the listed contexts. Most are matched ignoring case, but
                // workflow.switch, field_update and sdp_action must match exactly. A null context
                // matches none of them.
                if (type.equals("lookup") && (lookupEntity.equals("status") ||
                        (SDModuleUtil.getModuleDetails(field.getString("lookup_entity")) != null && SDModuleUtil.getModuleDetails(field.getString("lookup_entity")).getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION)) &&
                        (("business_rule.criteria".equalsIgnoreCase(contextParam) || "business_rule.field_update".equalsIgnoreCase(contextParam) || "custom_trigger.criteria".equalsIgnoreCase(contextParam)) ||
                                ("pre_rule.criteria".equalsIgnoreCase(contextParam) || "post_rule.criteria".equalsIgnoreCase(contextParam))|| "timer.criteria".equalsIgnoreCase(contextParam)|| "if.criteria".equalsIgnoreCase(contextParam) || "wait_for.criteria".equalsIgnoreCase(contextParam)|| "pre_rule.field_update".equalsIgnoreCase(contextParam)|| "workflow.switch".equals(contextParam)|| "field_update".equals(contextParam) || "transition.before.criteria".equalsIgnoreCase(contextParam) || "timer_stage.field_update".equalsIgnoreCase(contextParam) || "sdp_action".equals(contextParam))) {
                    String oldHref = field.getString("href");
                    // The appended JSON marks the lookup as made for workflow; an href H becomes
                    // H?input_data={"for":"workflow"}.
                    String newHref = oldHref + "?input_data=" + new JSONObject().put("for", "workflow");
                    field.put("href", newHref);
                }
            }
        }
        // For search and list-view filters, the flow_instance lookup is replaced by nested
        // sub-field definitions, so its inner fields can be filtered directly.
        if(contextParam!=null && (contextParam.equals("advanced_search_filter") || contextParam.equals("list_view_filter")) && fields.has("flow_instance")){
            JSONObject flowInstanceField = fields.getJSONObject("flow_instance");
            // The href is read before it is removed because the waiting-on-statement type lookup
            // is built from it.
            String oldHref = flowInstanceField.getString("href");
            flowInstanceField.remove("href");
            JSONObject flowStatementType = new JSONObject();
            flowStatementType.put("display_name", SDPAPIUtil.getI18NString("sdp.admin.statusDef.type"));//NO I18N
            flowStatementType.put("lookup_entity","flow_statement_type");
            flowStatementType.put("lookup_field","name");
            flowStatementType.put("type","lookup");
            // The type lookup points at the flow_instance href plus /waiting_on_statement/type.
            flowStatementType.put("href",oldHref+"/waiting_on_statement/type");
            flowStatementType.put("list_view",true);
            flowStatementType.put("partial_field",false);
            JSONObject flowStatementName = new JSONObject();
            flowStatementName.put("display_name",SDPAPIUtil.getI18NString("sdp.common.name"));//NO I18N
            flowStatementName.put("type","string");
            flowStatementName.put("list_view",true);
            flowStatementName.put("partial_field",true);
            flowStatementName.put("unique", true);
            // flow_instance must already hold current_state and waiting_on_statement under fields,
            // or getJSONObject throws and the exception leaves this method.
            JSONObject currentStateField = flowInstanceField.getJSONObject("fields").getJSONObject("current_state");
            currentStateField.remove("href");
            // The same flowStatementName object is put under both current_state and
            // waiting_on_statement, so a later change to it shows in both.
            JSONObject currentStateInnerField = new JSONObject().put("name",flowStatementName);
            currentStateField.put("fields",currentStateInnerField);
            JSONObject waitingOnStatementField = flowInstanceField.getJSONObject("fields").getJSONObject("waiting_on_statement");
            waitingOnStatementField.remove("href");
            JSONObject waitingOnStatementInnerField = new JSONObject().put("type",flowStatementType).put("name",flowStatementName);
            waitingOnStatementField.put("fields",waitingOnStatementInnerField);
        }
    }

    /**
     * The default gives null, meaning no link is available for the record.
     */
    default String getLink(Long uniqueID){
        return null;
    }

}
