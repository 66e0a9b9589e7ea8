/*
 * Adds workflow behaviour to a service desk module handler built on the dynamic entity handler.
 * Each operation first goes to the workflow convenience handler, and the parent handler runs only
 * when that returns null. Metadata, allowed-value criteria and child-field selection are filtered
 * by the request's context parameter. History entries get workflow descriptions and translated
 * operation names from a map filled in the constructor. Requester users have workflow fields
 * removed from records and rejected as requested list fields. Several methods read the current
 * request from APIContext instead of a parameter, so that request must be set when they run.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.SDSubEntityEnum;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.entity.SubEntity;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultModuleHandler extends DynamicEntityHandler implements WorkFlowInstanceHandler {

    /**
     * Shared logger for failures that are logged and swallowed: in getLink, in generateLink, and
     * in the per-record removal in converToJSONArray.
     */
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(DefaultEntityHandler.class.getSimpleName());
    /**
     * Maps history operation codes to i18n keys. transformHistoryJson turns a matching operation
     * string into an object holding the code and its translated display name. The map is protected
     * and not final, so a subclass can add or replace entries after this constructor runs.
     */
    protected Map<String, String> defaultHistoryOperationNames = new HashMap<>();
    /**
     * Fills the fourteen default operation mappings. Each key is put only once, so no entry
     * overwrites another.
     */
    public DefaultModuleHandler(Entity entity) {
        super(entity);
        this.defaultHistoryOperationNames.put("WORKFLOW_NEGATE", "request.history.operationdenied");
        this.defaultHistoryOperationNames.put("WORKFLOW_EXTERNAL_ACTION", "external.action");
        this.defaultHistoryOperationNames.put("WORKFLOW_E_MAIL_NOTIFICATION", "sdp.admin.security.settings.email.notification");
        this.defaultHistoryOperationNames.put("WORKFLOW_SMS_NOTIFICATION", "notification.sms.action");
        this.defaultHistoryOperationNames.put("WORKFLOW_TIMER_ACTION", "timer.action");
        this.defaultHistoryOperationNames.put("WORKFLOW_APPLIED_BUSINESS_RULE", "sdp.requests.history.rule.applied");
        this.defaultHistoryOperationNames.put("WORKFLOW_APPLIED_CUSTOM_TRIGGER", "request.applied.ct");
        this.defaultHistoryOperationNames.put("WORKFLOW_APPLIED_FLOW_BUILDER", "workflow.associated");
        this.defaultHistoryOperationNames.put("WORKFLOW_DISSOCIATED_FLOW_BUILDER", "workflow.dissociated");
        this.defaultHistoryOperationNames.put("WORKFLOW_RESUMED_FLOW_BUILDER", "workflow.resumed");
        this.defaultHistoryOperationNames.put("WORKFLOW_WEBHOOK", "common.webhook");
        this.defaultHistoryOperationNames.put("WORKFLOW_SDP_ACTION", "sdp.action");
        this.defaultHistoryOperationNames.put("WORKFLOW_CUSTOM_MENU", "common.custom.menu");
        this.defaultHistoryOperationNames.put("WORKFLOW_MODIFIED_FLOW_BUILDER", "workflow.modified");
    }

    /**
     * Starts from the parent's criteria and narrows them. Workflow criteria are merged in unless
     * the request's context parameter is workflow or its "for" transient value is
     * reference_entity_preview. A null apiRequest matches neither case, so the workflow criteria
     * still apply. When the referring field is named workflow, the result is also limited to
     * Flow_Builder rows whose MODULEID is this entity's module id.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        boolean fromWorkFlow = apiRequest != null && "workflow".equals(apiRequest.inputData.getContextParam());
        boolean forRefEntityPrev = apiRequest != null && "reference_entity_preview".equals(apiRequest.getTransientValue("for"));
        if(!fromWorkFlow && !forRefEntityPrev) {
            // getWorkFlowCriteria yields null when the entity has no FlowBuilderUtil instance.
            criteria = APIFrameworkUtil.mergeCriteria(criteria, getWorkFlowCriteria(referEnt, id, referringField, referEntData, currentValueInDB, apiRequest));
        }
        if(referringField != null && referringField.getName().equals("workflow")) {
            criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("Flow_Builder", "MODULEID"), WorkFlowRuleUtil.getModuleId(entity.getName()), Criteria.EQUAL));
        }
        return criteria;
    }

    /**
     * Delegates to the FlowBuilderUtil instance found for this entity's name and returns null when
     * there is none.
     */
    protected Criteria getWorkFlowCriteria(Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, APIRequest apiRequest) {
        Optional<FlowBuilderUtil> flowBuilderUtil = FlowBuilderUtil.getInstance(entity.getName());
        if(flowBuilderUtil.isPresent()) {
            return flowBuilderUtil.get().modifyAllowedValuesCriteriaForWorkFlow(referEnt, id, referringField, referEntData, currentValueInDB, apiRequest);
        }
        return null;
    }

    /**
     * Gives the workflow convenience handler the first chance at the request. A non-null result
     * ends handling there, and null falls through to the parent. Exceptions from the convenience
     * step go through handleError and are then rethrown unchanged. Exceptions from
     * super.handleOperation are not routed through this method's handleError call.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        APIResult apiResult;
        try {
            apiResult = handleWorkflowConvenienceOperation(apiRequest);
        } catch (Exception e) {
            handleError(apiRequest, e);
            throw e;
        }
        if(apiResult != null) {
            return apiResult;
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * Returns the entity path, adding "/" and the id when the bean has one, so an id of 42 gives
     * the path plus "/42". For METAINFO it returns null whatever the bean holds.
     */
    @Override
    public String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean, String parentEntityPluralName) {
        String url = entity.getPath();
        if(bean != null && bean.getId()!= null){
            url += "/"+bean.getId();
        }
        if (ENTITY_OPERATION_TYPE.METAINFO.equals(operationType)) {
            return null;
        }
        return url;
    }

    /**
     * Three outcomes. In a workflow context, the rule utility's decision alone is returned. In the
     * filter, list view, reports and import contexts, the rule utility and the parent must both
     * allow the field. In any other context, or when the entity has no rule utility, only the
     * parent decides.
     */
    @Override
    protected boolean includeFieldInMetainfo (Field field, InputData inputData, NavigationInfo parentInfo) {
        // A missing inputData and a null context parameter both give null, which never matches any
        // of the context strings below.
        String contextParam = inputData != null && inputData.getContextParam() != null ? inputData.getContextParam() : null;
        boolean isWorkflowContext = false;
        boolean canIncludeField = true;
        Optional<WorkFlowRuleUtil> ruleUtil = WorkFlowRuleUtil.getInstance(field.getEntity().getName());
        if(ruleUtil.isPresent()) {
            isWorkflowContext = ruleUtil.get().isWorkflowContext(contextParam);
        }
        if(ruleUtil.isPresent() && (isWorkflowContext || "advanced_search_filter".equals(contextParam) || "list_view_filter".equals(contextParam) || "list_view".equals(contextParam) || "reports".equals(contextParam) || "import".equals(contextParam))){
            canIncludeField = ruleUtil.get().includeFieldInMetaInfo(field, contextParam);
            if(isWorkflowContext) {
                return canIncludeField;
            }
        }
        return canIncludeField && super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    /**
     * In a workflow context, the rule utility alone decides. In the advanced search and list view
     * filter contexts, three flow_instance sub-fields and the workflow name are always included.
     * Every other combination goes to the parent.
     */
    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        String contextParam = inputData != null && inputData.getContextParam() != null ? inputData.getContextParam() : null;
        boolean isWorkflowContext = false;
        Optional<WorkFlowRuleUtil> ruleUtil = WorkFlowRuleUtil.getInstance(f.getEntity().getName());
        if(ruleUtil.isPresent()) {
            isWorkflowContext = ruleUtil.get().isWorkflowContext(contextParam);
        }
        if (isWorkflowContext) {
            // ruleUtil.get() cannot fail here, because isWorkflowContext becomes true only when
            // ruleUtil is present.
            return ruleUtil.get().includeChildFields(f, childfield, contextParam);
        } else if ("advanced_search_filter".equals(contextParam) || "list_view_filter".equals(contextParam)) {
            if ("flow_instance".equals(f.getName())) {
                if ("execution_status".equals(childfield.getName()) || "current_state".equals(childfield.getName()) || "waiting_on_statement".equals(childfield.getName())) {
                    return true;
                }
            } else if ("workflow".equals(f.getName())) {
                if ("name".equals(childfield.getName())) {
                    return true;
                }
            }
        }
        return super.includeChildFields(f, childfield, inputData);
    }

    /**
     * Removal runs before the parent adds its links, so links that super.addCustomLinks appends
     * are not filtered by this call.
     */
    @Override
    protected void addCustomLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList, JSONArray links, String path) {
        removeUnauthorizedLinks(eob, forListView, links);
        super.addCustomLinks(eid, apiRequest, eob, forListView, includeList, links, path);
    }

    /**
     * When the request carries a workflow transient object, the parent's answer is replaced.
     * Validation then runs (false) only when the update was invoked from a post-DB workflow and
     * from a trigger workflow, and every other combination skips it.
     */
    @Override
    protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges) {
        boolean skipFieldDiff = super.skipFieldDiffValidationForUpdate(oldBean, withChanges);
        APIRequest apiRequest = APIContext.getAPIRequest();
        WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
        if (workFlowTransientObject != null) {
            skipFieldDiff = !workFlowTransientObject.getInvokedFromPostDBWorkFlow() || !workFlowTransientObject.isFromTriggerWorkflow();
        }
        return skipFieldDiff;
    }

    /**
     * After the parent records history, the row for the entity's history table in newdo is given
     * the internal workflow event JSON. This happens only when the entity needs history and has a
     * workflow rule utility.
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> fieldDiffList = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        if(entity.isHistoryNeeded() && WorkFlowRuleUtil.getInstance(entity.getName()).isPresent()) {
            Row historyRow = newdo.getRow(entity.getHistoryTable());
            WorkFlowRuleUtil.getInstance(entity.getName()).get().updateInternalEventWorkFlowHistoryJSONToHistoryRow(APIContext.getAPIRequest(), historyRow, desc);
        }
        return fieldDiffList;
    }

    /**
     * Skips history for deletes of scheduled_timer children. The operation name is the third
     * underscore-separated part, so an operation such as "A_B_delete" yields "delete". For this
     * child entity the operation must therefore have at least three parts.
     */
    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        if ("scheduled_timer".equals(childEntity.getName())) {
            String operationName = operation.split("_")[2];
            if ("delete".equals(operationName)) {
                return;
            }
        }
        super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
    }

    /**
     * Builds the parent's meta info and adjusts its fields for the context parameter. When the
     * input JSON's "for" value is a conditional statement (wait_for.criteria, if.criteria or
     * workflow.switch), the workflow and flow_instance fields are dropped.
     */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        JSONObject metaInfoFieldsObj= metaInfo.optJSONObject("fields");
        modifyFields(metaInfoFieldsObj,apiRequest.inputData.getContextParam());
        JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        if(inputJSON != null && inputJSON.has("for")) {
            String forParam = inputJSON.getString("for");
            ArrayList<String> conditionalStatements = new ArrayList<>(Arrays.asList("wait_for.criteria", "if.criteria", "workflow.switch"));
            if (conditionalStatements.contains(forParam)) {
                metaInfo.getJSONObject("fields").remove("workflow");
                metaInfo.getJSONObject("fields").remove("flow_instance");
            }
        }
        return metaInfo;
    }

    /**
     * Only the context parameter is read; the other parameters do not change the result.
     * Field-update contexts give collection fields an update_config entry, and criteria contexts
     * add the special previous-value and change conditions. When no context matches, including a
     * null one, the result is an empty object, never null.
     */
    protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo navigationInfo) {
        JSONObject customAttr = new JSONObject();
        String contextParam = apiRequest.inputData.getContextParam();
        // Only the business_rule.field_update comparison ignores case; the other contexts must
        // match exactly.
        if("business_rule.field_update".equalsIgnoreCase(contextParam) || "pre_rule.field_update".equals(contextParam) || "field_update".equals(contextParam) || "timer_stage.field_update".equals(contextParam)) {
            if(f.isCollection()){
                customAttr.put("update_config",WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
            }
        }
        if("business_rule.criteria".equals(contextParam) || "custom_trigger.criteria".equals(contextParam) || "pre_rule.criteria".equals(contextParam) || "post_rule.criteria".equals(contextParam) || "if.criteria".equals(contextParam) || "wait_for.criteria".equals(contextParam)) {
            customAttr.put("spl_criteria_conditions", Arrays.asList("previous_value", "is_changed", "is_not_changed"));
        }
        return customAttr;
    }

    /**
     * Returns early when the parent has already turned the operation into an object. Otherwise a
     * workflow description is parsed as JSON and expanded into historyJson's diff array, and the
     * description is removed from historyJson. Operations with a known mapping then get an object
     * with the name and translated display name.
     */
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        JSONObject toRet = super.transformHistoryJson(historyJson, rowData);
        if (toRet.get("operation") instanceof JSONObject) {
            return toRet;
        }
        Object desc = toRet.opt("description");
        if(WorkFlowRuleUtil.isWorkFlowHistoryDescription(desc)) {
            // An existing diff array is extended in place. When there is none, a new one is
            // created and attached by the put below.
            JSONArray diffArray = historyJson.has("diff") ? historyJson.getJSONArray("diff") : new JSONArray();
            populateWorkFlowHistory(toRet.getString("operation"), new JSONObject(desc.toString()), diffArray);
            historyJson.put("diff", diffArray);
            historyJson.remove("description");
        }
        String operation = toRet.getString("operation");
        String displayName = null;
        if (this.defaultHistoryOperationNames.containsKey(operation)) {
            displayName = SDPAPIUtil.getI18NString(this.defaultHistoryOperationNames.get(operation));
        }
        if (displayName != null) {
            toRet.put("operation", new JSONObject().put("name",operation).put("display_name",displayName));
        }
        return toRet;
    }

    /**
     * Loads partial data for the id and builds its link. Any exception in either step is logged,
     * and null is returned.
     */
    @Override
    public String getLink(Long id) {
        try {
            return generateLink(id, null, getPartialData(id));
        }catch (Exception e)
        {
            WF_LOGGER.log("Exception occurred while fetching the CM link.",e);
        }
        return null;
    }

    protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
        try {
            String proto = ServiceDeskUtil.getInstance().getScheme();
            String webAddr = ServiceDeskUtil.getInstance().getSDWebUrl();
            String url = proto + "://" + webAddr;
            return url + "/ui/modules/" + entity.getPluralName() + "/" + id + "?PORTALID="+ MDHThreadLocal.getHelpdesk();
        } catch (Exception ex) {
            WF_LOGGER.logSevere("Exception occurred while generating links", ex);
        }
        return "/ui/modules/" + entity.getPluralName() + "/" + id;
    }

    /**
     * Workflow fields are checked for removal only on external requests; internal requests keep
     * every field.
     */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject entityBean = super.convertToJSON(apiRequest, dobj);
        if(!apiRequest.isInternalReq) {
            checkAndRemoveWorkflowFields(entityBean);
        }
        return entityBean;
    }

    /**
     * Strips workflow fields from each record, but only when the entity is an SDModule with the
     * workflow feature enabled.
     */
    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray jsonArray = super.converToJSONArray(apiRequest, query, listInfo);
        boolean isAutomationEnabled = (entity instanceof SDModule && ((SDModule) entity).isFeatureEnabled("workflow"));
        if (isAutomationEnabled) {
            // A failure on one element, including a failed cast to EntityBeanObject, is logged,
            // and the loop moves on to the rest of the array.
            jsonArray.forEach(e -> {
                try {
                    checkAndRemoveWorkflowFields((EntityBeanObject) e);
                } catch (Exception exception) {
                    WF_LOGGER.logSevere("Exception occurred while removing workflow fields",exception);
                }
            });
        }
        return jsonArray;
    }

    /**
     * Removes every workflow field name from the bean when the current user's type is requester
     * (ignoring case) and the user is not the system user. The user id comes from the request in
     * APIContext.
     */
    private void checkAndRemoveWorkflowFields(EntityBeanObject entityBeanObject) throws Exception {
        Long userId = APIContext.getAPIRequest().userId;
        String userType = ServiceDeskUtil.getInstance().getUserType(userId);
        if("requester".equalsIgnoreCase(userType) && !ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
            FlowBuilderUtil.getWorkFlowFields().forEach(entityBeanObject::remove);
        }
    }

    /**
     * Rejects requester list requests that ask for workflow fields, with no system-user exemption.
     * For example, required fields [subject, workflow] with workflow among the workflow fields
     * throw SDPAPIException 4001 carrying [workflow]. The check is skipped when no fields are
     * required or the workflow feature is off.
     */
    @Override
    protected ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String module) throws Exception {
        ListInfo modifiedListInfo = super.modifyListInfo(listInfo, apiRequest, module);
        List<String> fieldsRequired = modifiedListInfo.getRequiredFields();
        boolean isAutomationEnabled = (entity instanceof SDModule && ((SDModule) entity).isFeatureEnabled("workflow"));
        if (fieldsRequired != null && !fieldsRequired.isEmpty() && isAutomationEnabled) {
            String userType = ServiceDeskUtil.getInstance().getUserType(APIContext.getAPIRequest().userId);
            List<String> workflowFields = FlowBuilderUtil.getWorkFlowFields();
            if("requester".equalsIgnoreCase(userType)) {
                ArrayList<String> invalidFields = fieldsRequired.stream().filter(workflowFields::contains).collect(Collectors.toCollection(ArrayList::new));
                if (!invalidFields.isEmpty()) {
                    throw new SDPAPIException(4001, invalidFields);
                }
            }
        }
        return modifiedListInfo;
    }

    /**
     * During associate_workflow or dissociate_workflow operations, diffs on the workflow and
     * flow_instance fields are dropped. The list from the parent is changed in place, so it must
     * be mutable.
     */
    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> fieldDiffs = super.getDiff(olddo, newdo);
        WorkFlowTransientObject transientObject = (WorkFlowTransientObject) APIContext.getAPIRequest().getTransientValue("WORKFLOW_TRANSIENT_OBJECT");
        if(transientObject != null && ("associate_workflow".equals(transientObject.getWorkflowConvOperation()) || "dissociate_workflow".equals(transientObject.getWorkflowConvOperation()))) {
            fieldDiffs.removeIf(fieldDiff -> "flow_instance".equals(fieldDiff.getFieldOrColName()) || "workflow".equals(fieldDiff.getFieldOrColName()));
        }
        return fieldDiffs;
    }

    /**
     * Uses the module's sub-entity map, keyed by the enum's field name, when module details exist,
     * and a null map gives false. Only an unknown module falls back to the interface default.
     */
    @Override
    public boolean isSubEntityEnabledForModule(String moduleName, SDSubEntityEnum sdSubEntityEnum) {
        SDModule module = SDModuleUtil.getModuleDetails(moduleName);
        if(module != null) {
            Map<String, SubEntity> subEntityMap = module.getSubEntities();
            return subEntityMap != null && subEntityMap.containsKey(sdSubEntityEnum.getFieldName());
        }
        return WorkFlowInstanceHandler.super.isSubEntityEnabledForModule(moduleName, sdSubEntityEnum);
    }

    /**
     * Logs the error through the workflow utility under this class's name, then applies the
     * parent's error handling.
     */
    @Override
    protected void handleError(APIRequest apiRequest, Exception exception) {
        WorkFlowRuleUtil.logWorkflowError(apiRequest, exception, DefaultModuleHandler.class.getSimpleName());
        super.handleError(apiRequest, exception);
    }

}
