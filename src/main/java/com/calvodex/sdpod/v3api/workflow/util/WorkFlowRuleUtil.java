/*
 * Answers a module's questions about workflows: which fields and child fields a workflow context
 * sees, which users an org role names, how updates made by workflows appear in history, and which
 * workflow data to count or drop. Instances bind one module, as FlowBuilderUtil's do. The static
 * helpers look modules up by name or id through SDModuleUtil and read or write tables through
 * Persistence. The history helpers share the WorkFlowTransientObject that
 * FlowBuilderUtil.workflowActionsAPI stores on its update request, and its convenience operation
 * picks the history verb.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.internal_event.WorkFlowInternalEvent;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A module's workflow rules: which fields and contexts workflows see, the history of updates
 * made by workflows, and the workflow data kept for the module.
 */
public class WorkFlowRuleUtil {
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());
    // Contexts in which workflows ask for a module's fields, matched by prefix.
    private static final List<String> WORKFLOW_CONTEXTS = Arrays.asList("workflow", "business_rule.", "custom_trigger.", "pre_rule.", "post_rule.",
            "timer", "if.", "wait_for.", "transition.", "field_update", "sdp_action");
    // The history operation's verb for each workflow convenience operation; other workflow updates modify.
    private static final Map<String, String> HISTORY_VERBS = Map.of("associate_workflow", "APPLIED", "dissociate_workflow", "DISSOCIATED", "resume_workflow", "RESUMED");

    /**
     * The module whose name decides the feature check in includeFieldInMetaInfo.
     */
    private final SDModule module;

    private WorkFlowRuleUtil(SDModule module) {
        this.module = module;
    }

    // Present for modules.
    public static Optional<WorkFlowRuleUtil> getInstance(String entityName) {
        return Optional.ofNullable(SDModuleUtil.getModuleDetails(entityName)).map(WorkFlowRuleUtil::new);
    }

    public boolean isWorkflowContext(String contextParam) {
        // A null context never matches. Prefixes ending in a dot need a sub-context, so if.x
        // matches but ifx does not; prefixes without a dot, such as workflow, also match longer
        // names such as workflow_rules.
        return contextParam != null && WORKFLOW_CONTEXTS.stream().anyMatch(contextParam::startsWith);
    }

    // Workflow fields show only while the module's workflow feature is on, and never as a field update's target.
    public boolean includeFieldInMetaInfo(Field field, String contextParam) {
        // Fields other than workflow and flow_instance are always included; only those two depend
        // on the feature and the context.
        if (!getWorkFlowFields().contains(field.getName())) {
            return true;
        }
        // The feature is read from the module object, so it follows setFeatureEnabled at once. A
        // context such as transition.field_update counts as a field update by its ending.
        return isFeatureEnabledInMCP(module.getName(), SDFeatureEnum.WORKFLOW) && (contextParam == null || !contextParam.endsWith("field_update"));
    }

    // A workflow reads a lookup by its id and name.
    public boolean includeChildFields(Field field, Field childField, String contextParam) {
        // A non-lookup field keeps every child field, while a lookup such as owner keeps only its
        // id and name children.
        return field.getLookupEntity() == null || "id".equals(childField.getName()) || "name".equals(childField.getName());
    }

    /**
     * An update made by a workflow gets the operation WORKFLOW_<verb>_<workflow type> and a JSON
     * description naming the workflow.
     */
    public void updateInternalEventWorkFlowHistoryJSONToHistoryRow(APIRequest apiRequest, Row historyRow, String desc) {
        WorkFlowTransientObject transientObject = getWorkFlowTransientObjFromAPIRequest(apiRequest);
        // Nothing is written unless the request carries a transient object with an internal event,
        // as workflowActionsAPI's update does; otherwise the row is changed in place.
        if (historyRow == null || transientObject == null || !transientObject.entityInternalEvent.isPresent()) {
            return;
        }
        // The cast is unchecked: the stored event must be a WorkFlowInternalEvent, or this throws.
        WorkFlowInternalEvent event = (WorkFlowInternalEvent) transientObject.entityInternalEvent.get();
        // A null operation, or one missing from HISTORY_VERBS, gives MODIFIED. For example,
        // dissociate_workflow with an event of type FLOW_BUILDER yields
        // WORKFLOW_DISSOCIATED_FLOW_BUILDER.
        String verb = Optional.ofNullable(transientObject.getWorkflowConvOperation()).map(HISTORY_VERBS::get).orElse("MODIFIED");
        historyRow.set("operation", "WORKFLOW_" + verb + "_" + event.getWorkFlowType().name());
        // The description is JSON text with a workflow key, which is the shape
        // isWorkFlowHistoryDescription recognizes.
        historyRow.set("description", new JSONObject().put("workflow", event.getParamsForOperationDescription()).toString());
    }

    // The users the org role names for the record: the user or users in the record's field that the role reads.
    public List<Long> getUserIdsForOrgRole(Long orgRoleID, EntityDOHolder entityDOHolder, WorkFlowExecutionIO workFlowExecutionIO) {
        // An unknown role id gives an empty list rather than an error.
        Row orgRole = Persistence.getRow("OrgRole", orgRoleID);
        // The role row's field column names the record field to read from the new entity object.
        Object users = orgRole == null ? null : entityDOHolder.getNewEntityObject().opt((String) orgRole.get("field"));
        // A single value is wrapped in a one-element array and a missing one becomes
        // JSONObject.NULL, so the loop below handles a single shape.
        JSONArray userArray = users instanceof JSONArray ? (JSONArray) users : new JSONArray().put(users == null ? JSONObject.NULL : users);
        List<Long> userIDs = new ArrayList<>();
        userArray.forEach(user -> {
            // Only object entries count, and each must carry an id or getLong throws; for example,
            // [{"id":5}, 7] gives [5].
            if (user instanceof JSONObject) {
                userIDs.add(((JSONObject) user).getLong("id"));
            }
        });
        return userIDs;
    }

    public static Long getModuleId(String entityName) {
        SDModule module = SDModuleUtil.getModuleDetails(entityName);
        // Null for a name that is not a module's.
        return module != null ? module.getModuleId() : null;
    }

    public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(APIRequest apiRequest) {
        // Null for a null request; otherwise the stored value must be a WorkFlowTransientObject or
        // absent.
        return apiRequest == null ? null : (WorkFlowTransientObject) apiRequest.getTransientValue("WORKFLOW_TRANSIENT_OBJECT");
    }

    // How a field update may change a multi-select field.
    public static JSONObject getMultiSelectUpdateConfigMeta() {
        // Built anew on each call, so callers may change the returned object.
        return new JSONObject().put("options", new JSONArray().put("append").put("remove").put("replace")).put("default", "replace");
    }

    // A description written by updateInternalEventWorkFlowHistoryJSONToHistoryRow.
    public static boolean isWorkFlowHistoryDescription(Object desc) {
        // Only text starting with { is parsed, so plain descriptions are rejected cheaply; text
        // that starts with { but is not valid JSON throws from the JSONObject constructor.
        return desc instanceof String && ((String) desc).startsWith("{") && new JSONObject((String) desc).has("workflow");
    }

    public static void logWorkflowError(APIRequest apiRequest, Exception exception, String className) {
        WF_LOGGER.logSevere(className + " : " + apiRequest.operation + apiRequest.convenienceOperationName + " on " + apiRequest.entity.getName() + " failed.", exception);
    }

    // The entity's handler may name a base entity for its workflows; else the entity is its own base.
    public static String getBaseWorkFlowEntityName(String wfEntityName) {
        // Resolves through the module's handler. A name that is not a module's, or a handler
        // returning null, falls back to the name itself.
        SDModule module = SDModuleUtil.getModuleDetails(wfEntityName);
        String baseEntityName = module != null ? module.getHandler().getBaseEntityName() : null;
        return baseEntityName != null ? baseEntityName : wfEntityName;
    }

    public static boolean isFeatureEnabledInMCP(String entityName, SDFeatureEnum feature) {
        SDModule module = SDModuleUtil.getModuleDetails(entityName);
        // Features are stored lower-cased, so WORKFLOW is looked up as workflow; a name that is
        // not a module's reads as off.
        return module != null && module.isFeatureEnabled(feature.name().toLowerCase());
    }

    private static Criteria sdpActionCriteria(String entityName, Long recordID) {
        // The details read and the delete share this entity and record_id filter, so they act on
        // the same rows.
        return new Criteria(Column.getColumn("SDPActionInstance", "entity"), entityName, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("SDPActionInstance", "record_id"), recordID, Criteria.EQUAL));
    }

    public static APIResult getSDPActionInstanceDetails(APIRequest request) {
        JSONArray details = new JSONArray();
        // Each row's values become one object, and a record with no action instances gives an
        // empty array.
        Persistence.get("SDPActionInstance", sdpActionCriteria(request.entity.getName(), request.id)).forEach(row -> details.put(new JSONObject(row.getValues())));
        return new APIResult(new JSONObject().put("sdp_action_instance_details", details));
    }

    public static void deleteSubEntitySDPActions(APIRequest request, Long recordID, String entityName) {
        Persistence.delete("SDPActionInstance", sdpActionCriteria(entityName, recordID));
    }

    public static boolean isStatementTypeHasNonReusableAction(String statementType) {
        // Upper-cases the name to find the enum constant, so start and START both work; an unknown
        // name throws IllegalArgumentException from valueOf.
        return WFStatement.STATEMENT_TYPES.valueOf(statementType.toUpperCase()).hasNonReusableAction();
    }

    // The event's record is the module, {"id": module id, "name": module name}.
    private static EntityBeanObject getModuleBean(EntityEvent entityEvent) {
        // Falls back to the old bean when the event carries no new one.
        return entityEvent.new_beanobj != null ? entityEvent.new_beanobj : entityEvent.old_ro_beanobj;
    }

    public static void disableAutomation(EntityEvent entityEvent) {
        // Only the module object's own feature set changes; nothing is persisted here, and a name
        // that is not a module's throws.
        SDModuleUtil.getModuleDetails(getModuleBean(entityEvent).getString("name")).setFeatureEnabled(SDFeatureEnum.WORKFLOW.name().toLowerCase(), false);
    }

    public static void enableAutomation(EntityEvent entityEvent) {
        SDModuleUtil.getModuleDetails(getModuleBean(entityEvent).getString("name")).setFeatureEnabled(SDFeatureEnum.WORKFLOW.name().toLowerCase(), true);
    }

    // Deletes the workflows of the deleted module and their statements.
    public static void dropWorkflowTables(EntityEvent entityEvent) {
        String flowTable = Entity.getByName("workflow").getTableName();
        String statementTable = Entity.getByName("flow_statement").getTableName();
        // The event record's id is matched against the flow table's MODULEID.
        Criteria ofModule = new Criteria(Column.getColumn(flowTable, "MODULEID"), getModuleBean(entityEvent).getId(), Criteria.EQUAL);
        // Statements are deleted flow by flow before the flows themselves, because each statement
        // criteria needs a flow id, which cannot be found once the flow rows are gone.
        for (Row flow : Persistence.get(flowTable, ofModule)) {
            Persistence.delete(statementTable, new Criteria(Column.getColumn(statementTable, "workflow_id"), flow.get("id"), Criteria.EQUAL));
        }
        Persistence.delete(flowTable, ofModule);
    }

    // The signal subscriptions whose entity's cache key is the given one; empty when there are none.
    public static Optional<Integer> getSizeForSignalCache(String cacheKey) {
        // Reads every subscription row and resolves its entity to a module; rows whose entity is
        // not a module are skipped.
        int size = (int) Persistence.get("SignalSubscription", null).stream().filter(row -> {
            SDModule module = SDModuleUtil.getModuleDetails((String) row.get("entity"));
            return module != null && cacheKey.equals(module.getHandler().getSignalSubscriptionCacheKey(module.getName()));
        }).count();
        // A count of zero becomes empty, so callers never see Optional.of(0).
        return size == 0 ? Optional.empty() : Optional.of(size);
    }

    // Whether the module's workflow of that type is on, and how many workflows it has.
    public static void modifyWorkflowFeatureJSON(JSONObject featureJSON, WorkFlowConfig.WorkFlowType workFlowType, Long moduleID) {
        // An unknown id reads as disabled, but the count still runs against the type's table by
        // MODULEID.
        SDModule module = SDModuleUtil.getModuleDetails(moduleID);
        featureJSON.put("enabled", module != null && module.isFeatureEnabled(workFlowType.getFeatureNameInMCP()));
        featureJSON.put("count", Persistence.get(workFlowType.getTableName(), new Criteria(Column.getColumn(workFlowType.getTableName(), "MODULEID"), moduleID, Criteria.EQUAL)).size());
    }

    // Whether an attribute value of one of the module's flow statements names the field.
    public static boolean checkFieldUsage(String fieldName, String entityName) {
        Entity statementEntity = Entity.getByName("flow_statement");
        // Statements are matched by their module column, across all of the module's flows.
        for (EntityBeanObject statement : statementEntity.getHandler().getRecords(new Criteria(Column.getColumn(statementEntity.getTableName(), "module"), entityName, Criteria.EQUAL))) {
            JSONArray attributes = ((FlowStatementBean) statement).getAttributes();
            for (int i = 0; attributes != null && i < attributes.length(); i++) {
                // Only attribute values are searched, not attribute names, and the first match
                // ends the scan.
                if (namesField(attributes.getJSONObject(i).opt("value"), fieldName)) {
                    return true;
                }
            }
        }
        return false;
    }

    // The value is the field's name, or a list or object holding it as an element, key or value.
    private static boolean namesField(Object value, String fieldName) {
        // Recurses through nested arrays and objects. For owner, ["title", {"to": "owner"}] is
        // true through the object's value, and {"owner": 1} is true through its key.
        if (value instanceof JSONArray) {
            for (Object element : (JSONArray) value) {
                if (namesField(element, fieldName)) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            // An object matches on a key first; otherwise its values are wrapped in an array and
            // searched as one.
            return json.has(fieldName) || namesField(new JSONArray(json.toMap().values()), fieldName);
        }
        // Anything else matches only when it equals the name, so a number or null is false.
        return fieldName.equals(value);
    }

    public static ArrayList<String> getWorkFlowFields() {
        // Returns a new mutable list on each call, so a caller's changes never reach later calls.
        return new ArrayList<>(Arrays.asList("workflow", "flow_instance"));
    }
}
