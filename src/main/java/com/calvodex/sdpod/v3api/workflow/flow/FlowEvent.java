/*
 * An internal workflow event for Flow Builder flows. It carries the flow's ID and name, the
 * instance ID, the current statement and, when present, the triggering entity's flow identifier, a
 * signal capsule or a virtual signal subscription. Separate constructors serve a direct start, a
 * signal delivery and a start from another entity's flow, and the JSON constructor reads the keys
 * toJSONObject writes. virtualSignalSubscription is not written by toJSONObject, so an event
 * rebuilt from JSON has it null.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.internal_event.WorkFlowInternalEvent;
import com.calvodex.sdpod.v3api.workflow.signal.SignalCapsule;
import com.calvodex.sdpod.v3api.workflow.signal.SignalSubscription;

import org.json.JSONObject;

public class FlowEvent extends WorkFlowInternalEvent {

    Long flowID;
    Long currentStatementID;
    Long flowInstanceID;
    String flowName;
    FlowInstanceData.FlowIdentifier triggeringEntityFlowIdentifier = null;
    SignalCapsule signalCapsule;
    SignalSubscription virtualSignalSubscription;

    /**
     * currentStatementID, the triggering identifier and the signal fields stay null here.
     */
    public FlowEvent(final Long flowInstanceID, final Long flowID, String flowName) {
        this.flowID = flowID;
        this.flowName = flowName;
        this.flowInstanceID = flowInstanceID;
        this.workFlowType = WorkFlowConfig.WorkFlowType.FLOW_BUILDER;
    }

    /**
     * The flow ID and name come from the signaling entity's identifier, so a null identifier
     * throws NullPointerException.
     */
    public FlowEvent(final Long flowInstanceID, final SignalCapsule signalCapsule, final FlowInstanceData.FlowIdentifier signalingEntityDetails) {
        this.signalCapsule = signalCapsule;
        this.flowInstanceID = flowInstanceID;
        this.triggeringEntityFlowIdentifier = signalingEntityDetails;
        this.flowID = signalingEntityDetails.getFlowID();
        this.flowName = signalingEntityDetails.getFlowName();
        this.workFlowType = WorkFlowConfig.WorkFlowType.FLOW_BUILDER;
    }

    /**
     * flowInstanceID stays null, so no instance is tied to the event yet.
     */
    public FlowEvent(final FlowInstanceData.FlowIdentifier triggeringEntityFlowIdentifier) {
        this.triggeringEntityFlowIdentifier = triggeringEntityFlowIdentifier;
        this.flowID = triggeringEntityFlowIdentifier.getFlowID();
        this.flowName = triggeringEntityFlowIdentifier.getFlowName();
        this.workFlowType = WorkFlowConfig.WorkFlowType.FLOW_BUILDER;
    }

    public FlowEvent(final SignalSubscription virtualSignalSubscription, final FlowInstanceData.FlowIdentifier triggeringEntityFlowIdentifier){
        this.virtualSignalSubscription = virtualSignalSubscription;
        this.triggeringEntityFlowIdentifier = triggeringEntityFlowIdentifier;
        this.flowID = triggeringEntityFlowIdentifier.getFlowID();
        this.flowName = triggeringEntityFlowIdentifier.getFlowName();
        this.workFlowType = WorkFlowConfig.WorkFlowType.FLOW_BUILDER;
    }

    /**
     * isNull is true both for an absent key and for JSON null, so each missing key leaves its
     * field null. workFlowType is assigned after super, so it is FLOW_BUILDER whatever the JSON
     * holds.
     */
    public FlowEvent(JSONObject flowEventJSON) {
        super(flowEventJSON);
        if (!flowEventJSON.isNull("flow_instance_id")) {
            flowInstanceID = flowEventJSON.getLong("flow_instance_id");
        }
        if (!flowEventJSON.isNull("workflow_id")) {
            flowID = flowEventJSON.getLong("workflow_id");
        }
        if (!flowEventJSON.isNull("current_statement_id")) {
            currentStatementID = flowEventJSON.getLong("current_statement_id");
        }
        if (!flowEventJSON.isNull("name")) {
            flowName = flowEventJSON.optString("name");
        }
        if (!flowEventJSON.isNull("triggering_entity_flow_details")) {
            triggeringEntityFlowIdentifier = new FlowInstanceData.FlowIdentifier(flowEventJSON.getJSONObject("triggering_entity_flow_details"));
        }
        if (!flowEventJSON.isNull("signal_capsule")) {
            signalCapsule = new SignalCapsule(flowEventJSON.getJSONObject("signal_capsule"));
        }
        this.workFlowType = WorkFlowConfig.WorkFlowType.FLOW_BUILDER;
    }

    @Override
    public String getI18NKeyForOperationDescription(){
        // Paired with getParamsForOperationDescription, which supplies the flow name as the
        // parameter for this key.
        return "invoked.from.workflow";
    }

    @Override
    public String getParamsForOperationDescription() {
        return flowName;
    }

    @Override
    public String getEntityInternalEventAsString(){
        return this.toString();
    }

    /**
     * Returns an empty string when there is neither a triggering identifier nor a signal capsule.
     */
    public String getTriggeringEntityDetailsForLog(){
        StringBuilder builder = new StringBuilder();
        if (triggeringEntityFlowIdentifier != null) {
            builder.append("Triggering Entity Details : ").append(triggeringEntityFlowIdentifier.toJSONObject()).append(". ");
        }
        if (signalCapsule != null) {
            builder.append("Signal Details").append(signalCapsule.toJSONObject()).append(".");
        }
        return builder.toString();
    }

    /**
     * Always starts with "FlowEvent. " and adds the name only when it is set.
     */
    public String getEntityInternalEventForLog() {
        StringBuilder builder = new StringBuilder();
        builder.append("FlowEvent. ");
        if (flowName != null){
            builder.append("Name : ").append(flowName);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return this.toJSONObject().toString();
    }

    @Override
    public JSONObject toJSONObject() {
        final JSONObject json = super.toJSONObject();
        json.put("class_name", FlowEvent.class.getName());
        json.put("workflow_id", this.flowID);
        json.put("flow_instance_id", this.flowInstanceID);
        json.put("current_statement_id", this.currentStatementID);
        json.put("name", this.flowName);
        if (this.triggeringEntityFlowIdentifier != null) {
            json.put("triggering_entity_flow_details", this.triggeringEntityFlowIdentifier.toJSONObject());
        }
        if(this.signalCapsule != null){
            json.put("signal_capsule", this.signalCapsule.toJSONObject());
        }
        return json;
    }


    public Long getFlowID() {
        return flowID;
    }

    public void setFlowID(final Long flowID) {
        this.flowID = flowID;
    }

    public Long getCurrentStatementID() {
        return currentStatementID;
    }

    public void setCurrentStatementID(final Long currentStatementID) {
        this.currentStatementID = currentStatementID;
    }

    public Long getFlowInstanceID() {
        return flowInstanceID;
    }

    public void setFlowInstanceID(final Long flowInstanceID) {
        this.flowInstanceID = flowInstanceID;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(final String flowName) {
        this.flowName = flowName;
    }

    /**
     * Reads and writes the same field as getTriggeringEntityFlowIdentifier and its setter.
     */
    public FlowInstanceData.FlowIdentifier getTriggeringEntityFlowAssociationData() { return triggeringEntityFlowIdentifier; }

    public void setTriggeringEntityFlowAssociationData(FlowInstanceData.FlowIdentifier triggeringEntityFlowIdentifier) {
        this.triggeringEntityFlowIdentifier = triggeringEntityFlowIdentifier;
    }

    public SignalCapsule getSignalCapsule() { return  signalCapsule; }

    public void setSignalCapsule(SignalCapsule signalCapsule) {this.signalCapsule = signalCapsule;}

    public SignalSubscription getVirtualSignalSubscription(){ return virtualSignalSubscription; }

    public void setVirtualSignalSubscription(SignalSubscription virtualSignalSubscription) {
        this.virtualSignalSubscription = virtualSignalSubscription;
    }

    public FlowInstanceData.FlowIdentifier getTriggeringEntityFlowIdentifier() {
        return triggeringEntityFlowIdentifier;
    }

    public void setTriggeringEntityFlowIdentifier(FlowInstanceData.FlowIdentifier triggeringEntityFlowIdentifier) {
        this.triggeringEntityFlowIdentifier = triggeringEntityFlowIdentifier;
    }

    @Override
    public WorkFlowConfig.WorkFlowType getWorkFlowType() {
        // Returns FLOW_BUILDER directly, whatever the workFlowType field holds.
        return WorkFlowConfig.WorkFlowType.FLOW_BUILDER;
    }

}
