/*
 * Holds what is needed to schedule or resume a flow instance: the entity, flow, instance, user and
 * portal IDs, the last executed statement, the next connector, the statements and connector
 * histories to skip, the old and new entity beans, the FlowEvent and the operation info. It is
 * built either from a live WorkFlowExecutionIO or from the JSON that toJSONObject writes. The
 * setters return this so they can be chained. ScheduleStatus maps the numeric schedule status IDs
 * to names.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;

public class FlowSchedulerData {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowSchedulerData.class.getSimpleName());

    private Long entityID;
    private Long flowInstanceID;
    private Long flowID;
    private Long loginUserID;
    private Long portalID;
    private Long lastExecutedStatementID;
    private Long lastUpdatedTime;
    private WFStatement.Connector connectorToExecute;
    /**
     * Boxed Boolean, defaulting to false.
     */
    private Boolean isSubProcess = false;
    private FlowEvent flowEvent;
    private String entityName;
    private JSONObject newBean;
    private JSONObject oldBean;
    /**
     * Null unless set by the JSON constructor or the setter; a null value is left out of the JSON.
     */
    private HashMap<Long, String> statementExecutionToBeSkipped = null;
    private ArrayList<Long> connectorHistoriesToBeSkipped = null;
    /**
     * Starts empty and stays empty when the JSON constructor cannot build the info.
     */
    private Optional<WorkFlowOperationInfo> workFlowOperationInfo = Optional.empty();
    private boolean internalResumeWorkflow = false;

    public FlowSchedulerData() { }

    /**
     * Copies entity, user and operation info from the execution, and leaves portal, flow, instance
     * and statement IDs null. The beans are kept only for a technician, or when the new entity
     * object has a non-null "workflow" key. Any exception is logged and leaves both beans null.
     */
    public FlowSchedulerData(final WorkFlowExecutionIO workFlowExecutionIO){
        this.entityID = workFlowExecutionIO.entityID;
        this.entityName = workFlowExecutionIO.currentEntityName;
        this.loginUserID = workFlowExecutionIO.loginUserID;
        this.workFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo();
        try{
            if(ServiceDeskUtil.getInstance().isTechnician() || (!workFlowExecutionIO.bindings.getNewEntityObject().isNull("workflow"))) {
                this.newBean = workFlowExecutionIO.bindings.getNewEntityObject();
                this.oldBean = workFlowExecutionIO.bindings.getOldEntityObject();
            }
        }catch (Exception e){
            WF_LOGGER.logSevere("Exception while setting old and new bean in scheduler data", e);
        }
    }

    /**
     * optLong yields 0 for a missing key, so absent IDs become 0 rather than null. optString
     * yields "" for a missing entity, optBoolean yields false, and optJSONObject yields null for a
     * missing bean.
     */
    public FlowSchedulerData(JSONObject flowSchedulerJSON){
        this.entityID = flowSchedulerJSON.optLong("entity_id");
        this.portalID = flowSchedulerJSON.optLong("portal_id");
        this.flowID = flowSchedulerJSON.optLong("workflow_id");
        this.flowInstanceID = flowSchedulerJSON.optLong("flow_instance_id");
        this.lastExecutedStatementID = flowSchedulerJSON.optLong("last_executed_statement_id");
        this.lastUpdatedTime = flowSchedulerJSON.optLong("last_updated_time");
        this.entityName = flowSchedulerJSON.optString("entity");
        this.newBean = flowSchedulerJSON.optJSONObject("new_bean");
        this.oldBean = flowSchedulerJSON.optJSONObject("old_bean");
        this.isSubProcess = flowSchedulerJSON.optBoolean("is_sub_process");
        this.loginUserID = flowSchedulerJSON.optLong("LOGIN_USER_ID");
        this.internalResumeWorkflow = flowSchedulerJSON.optBoolean("resume_workflow");

        // A missing or zero login user falls back to the system user; if that lookup throws, the
        // ID stays 0.
        if(this.loginUserID.equals(0L)){
            try{
                this.loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
            } catch (Exception e){
                WF_LOGGER.logSevere("Exception occurred while getting system user.", e);
            }
        }

        final JSONObject connectorToExecuteJSON = flowSchedulerJSON.optJSONObject("connector_to_execute_json");
        // A connector comes in one of two shapes: a stored connector given by its id, or one
        // described by its source and target statements and ports.
        if(connectorToExecuteJSON != null){
            if(!connectorToExecuteJSON.isNull("id")){
                this.connectorToExecute = new WFStatement.Connector(connectorToExecuteJSON.getLong("id"));
            } else {
                Long sourceStatementID = null;
                JSONObject sourcePortJSON = null;
                // The source statement and port are read only when source_statement_id is present
                // and non-null; otherwise the connector has no source.
                if(!connectorToExecuteJSON.isNull("source_statement_id")){
                    sourceStatementID = connectorToExecuteJSON.optLong("source_statement_id");
                    sourcePortJSON = connectorToExecuteJSON.optJSONObject("source_port");
                }
                // A missing target_statement_id becomes 0 through optLong.
                final Long targetStatementID = connectorToExecuteJSON.optLong("target_statement_id");
                final JSONObject targetPortJSON = connectorToExecuteJSON.optJSONObject("target_port");

                connectorToExecute = new WFStatement.Connector(null);
                if(sourceStatementID != null){
                    connectorToExecute.setSourceStatement(new WFStatement(sourceStatementID));
                    if(sourcePortJSON != null){
                        connectorToExecute.setSourcePort(WFStatement.Port.constructPort(sourcePortJSON));
                    }
                }
                connectorToExecute.setTargetPort(WFStatement.Port.constructPort(targetPortJSON));
                connectorToExecute.setTargetStatement(new WFStatement(targetStatementID));
            }
        }

        statementExecutionToBeSkipped = new HashMap<>();
        // JSON object keys are strings, so each statement ID is parsed back to Long. For example
        // {"101":"out"} becomes 101L mapped to "out". A non-numeric key throws
        // NumberFormatException, and a non-string value throws ClassCastException.
        if (flowSchedulerJSON.has("statements_to_be_skipped") && !flowSchedulerJSON.getJSONObject("statements_to_be_skipped").isEmpty()) {
            Map<String, Object> statementsToBeSkipped = flowSchedulerJSON.getJSONObject("statements_to_be_skipped").toMap();
            statementsToBeSkipped.forEach((statement, port) -> statementExecutionToBeSkipped.put(Long.parseLong(statement), (String) port));
        }

        connectorHistoriesToBeSkipped = new ArrayList<Long>();
        // Each element goes through toString before parseLong, so 42 and "42" both become 42L.
        if (flowSchedulerJSON.has("connector_histories_to_be_skipped")) {
            flowSchedulerJSON.getJSONArray("connector_histories_to_be_skipped")
                    .toList()
                    .forEach(connectorId -> connectorHistoriesToBeSkipped.add(Long.parseLong(connectorId.toString())));
        }

        // The nested event is rebuilt with FlowEvent's JSON constructor.
        if (!flowSchedulerJSON.isNull("flow_event")){
            this.flowEvent = new FlowEvent(flowSchedulerJSON.getJSONObject("flow_event"));
        }

        // If construction throws, the error is logged and the field keeps its empty default.
        if(!flowSchedulerJSON.isNull("WORKFLOW_OPERATION_INFO")){
            try {
                this.workFlowOperationInfo = Optional.of(new WorkFlowOperationInfo(flowSchedulerJSON.optJSONObject("WORKFLOW_OPERATION_INFO")));
            } catch (Exception e){
                WF_LOGGER.logSevere("Exception occurred while setting WorkFlowOperationInfo.", e);
            }
        }
    }

    public Long getFlowInstanceID() {
        return flowInstanceID;
    }

    public Long getFlowID() {
        return flowID;
    }

    public Long getLastExecutedStatementID() {
        return lastExecutedStatementID;
    }

    public FlowSchedulerData setLastExecutedStatementID(Long lastExecutedStatementID) {
        this.lastExecutedStatementID = lastExecutedStatementID;
        return this;
    }

    public WFStatement.Connector getConnectorToExecute() {
        return connectorToExecute;
    }

    public FlowSchedulerData setConnectorToExecute(WFStatement.Connector connectorToExecute) {
        this.connectorToExecute = connectorToExecute;
        return this;
    }

    public FlowSchedulerData setStatementsToBeSkipped(HashMap<Long, String> statementExecutionToBeSkipped) {
        this.statementExecutionToBeSkipped = statementExecutionToBeSkipped;
        return this;
    }

    public HashMap<Long, String> getStatementExecutionToBeSkipped() {
        return statementExecutionToBeSkipped;
    }

    public FlowSchedulerData setConnectorHistoriesToBeSkipped(ArrayList<Long> connectorHistoriesToBeSkipped) {
        this.connectorHistoriesToBeSkipped = connectorHistoriesToBeSkipped;
        return this;
    }

    public ArrayList<Long> getConnectorHistoriesToBeSkipped() {
        return connectorHistoriesToBeSkipped;
    }

    public Long getEntityID() {
        return entityID;
    }

    public FlowSchedulerData setEntityID(Long entityID) {
        this.entityID = entityID;
        return this;
    }

    public FlowSchedulerData setFlowInstanceID(Long flowInstanceID) {
        this.flowInstanceID = flowInstanceID;
        return this;
    }

    public FlowSchedulerData setFlowID(Long flowID) {
        this.flowID = flowID;
        return this;
    }

    public Long getPortalID() {
        return portalID;
    }

    public FlowSchedulerData setPortalID(Long portalID) {
        this.portalID = portalID;
        return this;
    }

    public Long getLoginUserID() {
        return loginUserID;
    }

    public FlowSchedulerData setLoginUserID(Long loginUserID) {
        this.loginUserID = loginUserID;
        return this;
    }

    public Optional<WorkFlowOperationInfo> getWorkFlowOperationInfo() {
        return workFlowOperationInfo;
    }

    public FlowSchedulerData setWorkFlowOperationInfo(Optional<WorkFlowOperationInfo> workFlowOperationInfo) {
        this.workFlowOperationInfo = workFlowOperationInfo;
        return this;
    }

    public String getEntityName() {
        return entityName;
    }

    public FlowSchedulerData setEntityName(String entityName) {
        this.entityName = entityName;
        return this;
    }

    public JSONObject getNewBean() {
        return newBean;
    }

    public FlowSchedulerData setNewBean(JSONObject newBean) {
        this.newBean = newBean;
        return this;
    }

    public JSONObject getOldBean() { return oldBean; }

    public FlowSchedulerData setOldBean(JSONObject oldBean) {
        this.oldBean = oldBean;
        return this;
    }

    public FlowEvent getFlowEvent() {
        return flowEvent;
    }

    public FlowSchedulerData setFlowEvent(FlowEvent flowEvent) {
        this.flowEvent = flowEvent;
        return this;
    }

    public Boolean isSubProcess() {
        return isSubProcess;
    }

    public FlowSchedulerData setIsSubProcess(Boolean isSubProcess) {
        this.isSubProcess = isSubProcess;
        return this;
    }

    public Long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public FlowSchedulerData setLastUpdatedTime(Long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
        return this;
    }

    /**
     * Writes the keys the JSON constructor reads. org.json's put drops keys whose value is null,
     * and those keys then read back as 0, "" or null there.
     */
    public JSONObject toJSONObject(){
        final JSONObject json = new JSONObject();
        json.put("entity_id", this.entityID);
        json.put("portal_id", this.portalID);
        json.put("workflow_id", flowID);
        json.put("flow_instance_id", flowInstanceID);
        json.put("last_executed_statement_id", this.lastExecutedStatementID);
        json.put("entity", this.entityName);
        json.put("new_bean", this.newBean);
        json.put("old_bean", this.oldBean);
        json.put("is_sub_process", this.isSubProcess);
        json.put("resume_workflow", this.internalResumeWorkflow);
        // org.json turns the map into a nested object with stringified Long keys, which is the
        // form the constructor parses.
        json.put("statements_to_be_skipped", this.statementExecutionToBeSkipped);
        // The list is written as a JSON array of numbers.
        json.put("connector_histories_to_be_skipped", this.connectorHistoriesToBeSkipped);
        json.put("last_updated_time", this.lastUpdatedTime);
        if(flowEvent != null){
            json.put("flow_event",flowEvent.toJSONObject());
        }
        if(this.loginUserID != null){
            json.put("LOGIN_USER_ID", this.loginUserID);
        }
        JSONObject connectorToExecuteJSON = null;
        // A connector with a positive id is written by id alone. A VirtualConnector is written by
        // its target and optional source endpoints. Any other connector, or none at all, writes no
        // connector key.
        if(connectorToExecute != null && connectorToExecute.getId() > 0) {
            connectorToExecuteJSON = new JSONObject().put("id", connectorToExecute.getId());
        } else if(connectorToExecute instanceof WFStatement.VirtualConnector){
            connectorToExecuteJSON = new JSONObject();
            connectorToExecuteJSON.put("target_statement_id", connectorToExecute.getTargetStatement().getId());
            connectorToExecuteJSON.put("target_port", connectorToExecute.getTargetPort().toJSONObject());
            if(connectorToExecute.getSourceStatement() != null){
                connectorToExecuteJSON.put("source_statement_id", connectorToExecute.getSourceStatement().getId());
                if(connectorToExecute.getSourcePort() != null) {
                    connectorToExecuteJSON.put("source_port", connectorToExecute.getSourcePort().toJSONObject());
                }
            }
        }

        if(connectorToExecuteJSON != null) {
            json.put("connector_to_execute_json", connectorToExecuteJSON);
        }

        if(this.workFlowOperationInfo.isPresent()){
            json.put("WORKFLOW_OPERATION_INFO", this.workFlowOperationInfo.get().toJSONObject());
        }

        return json;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    public boolean isInternalResumeWorkflow() {
        return internalResumeWorkflow;
    }

    public FlowSchedulerData setInternalResumeWorkflow(boolean internalResumeWorkflow) {
        this.internalResumeWorkflow = internalResumeWorkflow;
        return this;
    }

    /**
     * Status IDs run from 1 for NEW to 6 for FAILED.
     */
    public enum ScheduleStatus {
        NEW(1),
        IN_QUEUE(2),
        NEXT_JOB(3),
        IN_PROGRESS(4),
        COMPLETED(5),
        FAILED(6);

        private Integer statusID;

        private static final Map<Integer, ScheduleStatus> STATUS_MAP;

        static {
            // The static block runs after the constants are built, so values() is complete when
            // the ID lookup map is filled.
            final Map<Integer, ScheduleStatus> tempMap = new HashMap<>();
            for (ScheduleStatus status : values()) {
                tempMap.put(status.statusID, status);
            }
            STATUS_MAP = Collections.unmodifiableMap(tempMap);
        }

        ScheduleStatus(Integer statusID) {
            this.statusID = statusID;
        }

        public Integer getStatusID() {
            return statusID;
        }

        /**
         * The name is upper-cased before matching, so "in_progress" gives IN_PROGRESS. An unknown
         * name throws IllegalArgumentException and a null name throws NullPointerException; both
         * are logged and return null.
         */
        public static ScheduleStatus getValueForString(String type){
            try{
                return valueOf(type.toUpperCase());
            } catch (Exception e){
                WF_LOGGER.logSevere("Exception occurred while getting Schedule Status.", e);
                return null;
            }
        }

        /**
         * An unknown or null id returns null from the map without an exception: 4 gives
         * IN_PROGRESS, 7 gives null.
         */
        public static ScheduleStatus getValueForId(Integer id){
            try{
                return STATUS_MAP.get(id);
            } catch (Exception e){
                WF_LOGGER.logSevere("Exception occurred while getting Status Map ID.", e);
                return null;
            }
        }

    }
}
