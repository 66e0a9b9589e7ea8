/*
 * Serves the workflow convenience operations of one module's records from the record's workflow
 * and flow_instance fields and from the flow's connectors and statements. getInstance builds an
 * instance only for a name that SDModuleUtil resolves to a module. Every read loads the record
 * through the module's handler, then loads the flow and its statements through the workflow and
 * flow_statement entities' handlers. The three graph reads share getJoinedStatements, which walks
 * the flow's connectors against the record's current state. workflowActionsAPI writes nothing
 * itself: it sends an update sub-request carrying a WorkFlowTransientObject under the key
 * WorkFlowRuleUtil reads for history rows.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FlowBuilderBean;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.flow.FlowBuilderAttributes;
import com.calvodex.sdpod.v3api.workflow.flow.FlowEvent;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A module's flow builder: the workflow operations on its records, answered from the record's
 * workflow and flow instance and from the flow's statements and connectors.
 */
public class FlowBuilderUtil {
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowBuilderUtil.class.getSimpleName());

    /**
     * The module whose handler loads and updates records in every instance method; it is fixed at
     * construction.
     */
    private final SDModule module;

    private FlowBuilderUtil(SDModule module) {
        this.module = module;
    }

    // Present for modules.
    public static Optional<FlowBuilderUtil> getInstance(String entityName) {
        return Optional.ofNullable(SDModuleUtil.getModuleDetails(entityName)).map(FlowBuilderUtil::new);
    }

    public static List<String> getWorkFlowFields() {
        // Delegates so that both utilities agree on the same two fields, workflow and
        // flow_instance.
        return WorkFlowRuleUtil.getWorkFlowFields();
    }

    // Workflow operations are for SDAdmin users.
    public boolean isAuthorizedConvenienceOperation(APIRequest request, String operationName) throws SDPAPIException {
        return ServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"SDAdmin"}, request.userId, true);
    }

    // The fields the target state's mandatory_fields attribute names; input_data {"target_state": {"id": ..}}.
    public APIResult getMandatoryFieldsAPI(APIRequest request) throws Exception {
        // A missing target_state or id throws from the JSON library before any statement lookup is
        // made.
        FlowStatementBean targetState = getStatement(request.inputData.getInputJSON().getJSONObject("target_state").getLong("id"));
        // Stays an empty array when the state has no attributes or none of them is
        // mandatory_fields, so the answer always carries the key.
        JSONArray mandatoryFields = new JSONArray();
        JSONArray attributes = targetState.getAttributes();
        // The null check in the loop condition ends the loop at once for a state without
        // attributes.
        for (int i = 0; attributes != null && i < attributes.length(); i++) {
            if (FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.getValueFromJSON(attributes.getJSONObject(i)) == FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.MANDATORY_FIELDS) {
                // Later matches overwrite earlier ones, so if two attributes are mandatory_fields,
                // the last one's value wins.
                mandatoryFields = attributes.getJSONObject(i).getJSONArray("value");
            }
        }
        return new APIResult(new JSONObject().put("mandatory_fields", mandatoryFields));
    }

    /**
     * The three graph reads differ only in their flags: transitions use outgoing connectors to any
     * statement type; connected_states use both directions but keep only STATE statements;
     * connected_nodes use both directions and keep every type.
     */
    public APIResult getNextValidTransitionsAPI(APIRequest request) throws Exception {
        return new APIResult(new JSONObject().put("transitions", getJoinedStatements(request, true, false)));
    }

    public APIResult getConnectedStatesAPI(APIRequest request) throws Exception {
        return new APIResult(new JSONObject().put("connected_states", getJoinedStatements(request, false, true)));
    }

    public APIResult getConnectedNodesAPI(APIRequest request) throws Exception {
        return new APIResult(new JSONObject().put("connected_nodes", getJoinedStatements(request, false, false)));
    }

    /**
     * From the record's current state: the targets of its outgoing connectors, or else the statements
     * (or only the states) joined to it in either direction.
     */
    private JSONArray getJoinedStatements(APIRequest request, boolean outgoingOnly, boolean statesOnly) throws Exception {
        EntityBeanObject record = module.getHandler().getPartialData(request.id);
        // A record with no flow instance fails with code 4000 before any flow is loaded.
        if (record.isNull("flow_instance")) {
            throw new SDPAPIException("api.workflow.not.associated", 4000);
        }
        // Both sides of the comparisons below are primitive long, so == compares values, not boxed
        // objects.
        long currentStateID = record.getJSONObject("flow_instance").getJSONObject("current_state").getLong("id");
        JSONArray statements = new JSONArray();
        // A flow without connectors yields an empty list, not an error, and results follow
        // connector order.
        for (Object element : getFlow(record.getJSONObject("workflow").getLong("id")).optJSONArray("connectors", new JSONArray())) {
            JSONObject connector = (JSONObject) element;
            // Stays null for a connector that touches neither end of the current state, and that
            // connector is skipped.
            Long joinedID = null;
            // A self-loop, where source and target are both the current state, matches here and
            // lists the current state itself.
            if (connector.getLong("source_statement_id") == currentStateID) {
                joinedID = connector.getLong("target_statement_id");
            } else if (!outgoingOnly && connector.getLong("target_statement_id") == currentStateID) {
                joinedID = connector.getLong("source_statement_id");
            }
            FlowStatementBean joined = joinedID != null ? getStatement(joinedID) : null;
            // Nothing removes duplicates, so two connectors to the same statement list it twice.
            // For example, with connectors A→B and C→B and the record at B, transitions are empty
            // while connected nodes are A, then C.
            if (joined != null && (!statesOnly || joined.getType() == WFStatement.STATEMENT_TYPES.STATE)) {
                statements.put(new JSONObject().put("id", joined.getId()).put("name", joined.getString("name")));
            }
        }
        return statements;
    }

    /**
     * Associates a workflow (input_data {"workflow": {"id": ..}}) at its first state, dissociates
     * it, or resumes its instance, through the module's own update.
     */
    public APIResult workflowActionsAPI(APIRequest request, String operationName) throws Exception {
        // Associate never reads the record's current workflow: it writes a new workflow and
        // flow_instance over whatever is stored.
        EntityBeanObject record = module.getHandler().getPartialData(request.id);
        JSONObject changes = new JSONObject();
        FlowBuilderBean flow;
        if ("associate_workflow".equals(operationName)) {
            flow = getFlow(request.inputData.getInputJSON().getJSONObject("workflow").getLong("id"));
            // The new instance starts running at the state the start statement leads to;
            // getFirstState throws code 4000 when there is none.
            JSONObject flowInstance = new JSONObject().put("current_state", getFirstState(flow)).put("execution_status", "running");
            changes.put("workflow", new JSONObject().put("id", flow.getId()).put("name", flow.getName())).put("flow_instance", flowInstance);
        } else {
            if (record.isNull("workflow")) {
                throw new SDPAPIException("api.workflow.not.associated", 4000);
            }
            flow = getFlow(record.getJSONObject("workflow").getLong("id"));
            if ("dissociate_workflow".equals(operationName)) {
                changes.put("workflow", JSONObject.NULL).put("flow_instance", JSONObject.NULL);
            } else {
                // Resume keeps the stored instance, current state included, and only sets
                // execution_status back to running; put changes the loaded record's JSON object in
                // place.
                changes.put("flow_instance", record.getJSONObject("flow_instance").put("execution_status", "running"));
            }
        }
        // Tells the update which convenience operation caused it and which flow, by id and name,
        // the event concerns.
        WorkFlowTransientObject transientObject = new WorkFlowTransientObject();
        transientObject.setWorkflowConvOperation(operationName);
        transientObject.entityInternalEvent = Optional.of(new FlowEvent(null, flow.getId(), flow.getName()));
        // Runs as a sub-request of the caller's request, so the change goes through the module
        // handler's own UPDATE handling. The input is wrapped under the module's name, for example
        // {"change": {...}} for the change module.
        APIRequest updateRequest = new APIRequest.SubApiRequest(request, module, EntityOperation.UPDATE);
        updateRequest.id = request.id;
        updateRequest.inputData = new InputData(new JSONObject().put(module.getName(), changes));
        // Stored under the same key that getWorkFlowTransientObjFromAPIRequest reads.
        updateRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", transientObject);
        return module.getHandler().handleOperation(updateRequest);
    }

    // The state the flow's start statement leads to.
    private JSONObject getFirstState(FlowBuilderBean flow) throws SDPAPIException {
        // Scans every statement with this flow's workflow_id, skips those that are not START, and
        // returns the target of the first connector leaving a START statement.
        Entity statementEntity = Entity.getByName("flow_statement");
        for (EntityBeanObject statement : statementEntity.getHandler().getRecords(new Criteria(Column.getColumn(statementEntity.getTableName(), "workflow_id"), flow.getId(), Criteria.EQUAL))) {
            if (((FlowStatementBean) statement).getType() != WFStatement.STATEMENT_TYPES.START) {
                continue;
            }
            for (Object element : flow.optJSONArray("connectors", new JSONArray())) {
                JSONObject connector = (JSONObject) element;
                if (connector.getLong("source_statement_id") == statement.getId()) {
                    FlowStatementBean firstState = getStatement(connector.getLong("target_statement_id"));
                    return new JSONObject().put("id", firstState.getId()).put("name", firstState.getString("name"));
                }
            }
        }
        // Reached when the flow has no START statement or no START statement has an outgoing
        // connector.
        throw new SDPAPIException("api.workflow.no.start", 4000);
    }

    public APIResult getWorkflowExecutionInfo(APIRequest request) throws Exception {
        EntityBeanObject record = module.getHandler().getPartialData(request.id);
        // opt gives null for a missing field, and JSONObject.put with a null value leaves the key
        // out, so a record without a workflow gets info without that key.
        JSONObject executionInfo = new JSONObject().put("workflow", record.opt("workflow")).put("flow_instance", record.opt("flow_instance"));
        return new APIResult(new JSONObject().put("workflow_execution_info", executionInfo));
    }

    public APIResult getFlowBuilderFeatureConfig(APIRequest request) {
        JSONObject featureConfig = new JSONObject();
        // WorkFlowRuleUtil fills enabled from the module's flow-builder feature flag and count
        // from the rows of the flow-builder table carrying this module's MODULEID.
        WorkFlowRuleUtil.modifyWorkflowFeatureJSON(featureConfig, WorkFlowConfig.WorkFlowType.FLOW_BUILDER, module.getModuleId());
        return new APIResult(new JSONObject().put("flow_builder_feature_config", featureConfig));
    }

    // Only active workflows may be chosen for a record.
    public Criteria modifyAllowedValuesCriteriaForWorkFlow(Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, APIRequest apiRequest) {
        // Any field other than workflow gets null, which adds no criteria.
        if (referringField == null || !"workflow".equals(referringField.getName())) {
            return null;
        }
        return new Criteria(Column.getColumn(referEnt.getTableName(), "is_active"), true, Criteria.EQUAL);
    }

    // Deletes the scheduled timers the deleted timer statement set on the module's records, through the module's handler.
    public static void clearScheduledTimerOnTimerNodeDelete(String timerName, String flowName, Long statementID, JSONObject action, Entity moduleEntity) throws Exception {
        Entity timerEntity = Entity.getByName("scheduled_timer");
        // Matches on both the module's name and the statement id, so timers that other modules
        // hold for the same statement id are left alone.
        Criteria ofStatement = new Criteria(Column.getColumn(timerEntity.getTableName(), "entity"), moduleEntity.getName(), Criteria.EQUAL)
                .and(new Criteria(Column.getColumn(timerEntity.getTableName(), "statement_id"), statementID, Criteria.EQUAL));
        // Each timer is deleted as a child of its record through the module's handler rather than
        // removed from the table directly, so the module's delete path runs once per timer.
        for (Row timer : Persistence.get(timerEntity.getTableName(), ofStatement)) {
            APIRequest deleteRequest = new APIRequest.SubApiRequest(APIContext.getAPIRequest(), moduleEntity, EntityOperation.DELETE);
            // record_id and id are read as Number and widened to long, so any numeric column type
            // works.
            deleteRequest.id = ((Number) timer.get("record_id")).longValue();
            deleteRequest.childEntity = timerEntity;
            deleteRequest.childId = ((Number) timer.get("id")).longValue();
            moduleEntity.getHandler().handleOperation(deleteRequest);
        }
        WF_LOGGER.log("Cleared the scheduled timers of {0}", timerName + " in workflow " + flowName);
    }

    // Stores the custom function's inputs on the workflow action and hands the stored action out.
    public static void processWorkFlowCustomFunction(Long actionID, JSONArray functionInputArray, JSONObject outputobj) {
        // An unknown action id logs at SEVERE and returns without touching outputobj.
        Row action = Persistence.getRow(Entity.getByName("wfaction").getTableName(), actionID);
        if (action == null) {
            WF_LOGGER.log(Level.SEVERE, "No workflow action " + actionID);
            return;
        }
        // Parsing the array's text stores a new JSONArray rather than the caller's object.
        action.set("function_inputs", new JSONArray(functionInputArray.toString()));
        Persistence.update(action);
        // The row's values pass through text, so outputobj gets a detached copy of the updated
        // action under wfaction.
        outputobj.put("wfaction", new JSONObject(new JSONObject(action.getValues()).toString()));
    }

    private static FlowBuilderBean getFlow(Long flowID) throws SDPAPIException {
        // The cast is unchecked: the workflow entity's handler must return a FlowBuilderBean, or
        // this throws ClassCastException.
        return (FlowBuilderBean) Entity.getByName("workflow").getHandler().getPartialData(flowID);
    }

    private static FlowStatementBean getStatement(Long statementID) throws SDPAPIException {
        return (FlowStatementBean) Entity.getByName("flow_statement").getHandler().getPartialData(statementID);
    }
}
