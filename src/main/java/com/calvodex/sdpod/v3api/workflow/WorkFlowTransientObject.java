/*
 * Holds per-request workflow state that is passed between workflow steps: the entity holder,
 * operation info, internal event, history, flow instance data and many behaviour flags. Most state
 * sits in public Optional fields or in boolean flags that start false, so code that never sets a
 * value sees empty or false. Two collections follow special rules: tracked user-given fields merge
 * across calls and are cleared when read, while generated signals stay null until the first one is
 * added. The object applies no ordering of its own beyond those collection rules.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.flow.FlowInstanceData;
import com.calvodex.sdpod.v3api.workflow.signal.SignalCapsule;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public class WorkFlowTransientObject {
    public EntityDOHolder entityDOHolder = null;
    public WorkFlowOperationInfo currentWorkFlowOperationInfo = null;
    public Optional<EntityInternalEvent> entityInternalEvent = Optional.empty();
    public Optional<WorkFlowHistory> workFlowHistory = Optional.empty();
    public Optional<WorkFlowOperationInfo> workFlowOperationInfoChain = Optional.empty();
    public Optional<Function> transactionFailureFunction = Optional.empty();
    // trackedUserGivenFields collects field keys; it is handed out and cleared by getAndResetTrackedUserGivenFields.
    private Optional<List<String>> trackedUserGivenFields = Optional.empty();

    public Optional<List<String>> getAndResetTrackedUserGivenFields() {
        if(trackedUserGivenFields.isPresent()) {
            // Returns the held list itself rather than a copy, then clears the field. After
            // setting [a,b] and then [c], one call gives [a,b,c] and the next gives empty.
            Optional<List<String>> givenFields = Optional.of(trackedUserGivenFields.get());
            trackedUserGivenFields = Optional.empty();
            return givenFields;
        }
        return Optional.empty();
    }

    public void setTrackedUserGivenFields(List<String> trackedUserGivenFields) {
        if(this.trackedUserGivenFields.isPresent()) {
            // Appending to the held list changes the caller's original list. A null argument makes
            // addAll throw once a list is held, but leaves the field empty when nothing is held
            // yet.
            this.trackedUserGivenFields.get().addAll(trackedUserGivenFields);
        }
        else {
            this.trackedUserGivenFields = Optional.ofNullable(trackedUserGivenFields);
        }
    }
    /**
     * These Optional<Boolean> flags have three states: empty means never set, which callers can
     * tell apart from an explicit false.
     */
    public Optional<Boolean> skipNegateSysLog = Optional.empty();
    public Optional<WorkFlowConfig> entityConfig = Optional.empty();
    private boolean invokedFromPostDBWorkFlow = false;
    public boolean getInvokedFromPostDBWorkFlow(){
        return this.invokedFromPostDBWorkFlow;
    }
    public void setInvokedFromPostDBWorkFlow(boolean invokedFromPostDBWorkFlow){
        this.invokedFromPostDBWorkFlow = invokedFromPostDBWorkFlow;
    }
    public Optional<Boolean> fetchValueForWorkFlow = Optional.empty();
    public Optional<Boolean> isEntityBeanFilled = Optional.empty();
    /**
     * Kept as a set, so adding the same workflow type twice has no effect; starts empty, so no
     * type is skipped by default.
     */
    private Set<WorkFlowConfig.WorkFlowType> skipWorkFlowList = new HashSet<>();
    public void addToSkipWorkFlowList(WorkFlowConfig.WorkFlowType workFlowType){
        skipWorkFlowList.add(workFlowType);
    }
    public Boolean checkForSkipWorkFlow(WorkFlowConfig.WorkFlowType workFlowType){
        // Always gives a non-null Boolean: false for any type that was never added.
        return skipWorkFlowList.contains(workFlowType);
    }
    public Optional<Boolean> restrictedDollarVariableReplacement = Optional.empty();
    public Optional<Boolean> validationForFieldUpdateAction = Optional.empty();

    public Optional<FlowInstanceData> flowInstanceData = Optional.empty();
    private boolean ignoreNewValueForInvalidTransition = false;

    public void setIgnoreNewValueForInvalidTransition(boolean ignoreNewValueForInvalidTransition) {
        this.ignoreNewValueForInvalidTransition = ignoreNewValueForInvalidTransition;
    }

    public boolean getIgnoreNewValueForInvalidTransition() {
        return ignoreNewValueForInvalidTransition;
    }

    private boolean resetFlow = false;

    public void setResetFlow(boolean resetFlow) {
        this.resetFlow = resetFlow;
    }

    public boolean getResetFlow() {
        return resetFlow;
    }
    private boolean skipFlowMandatoryValidation = false;
    public void setSkipFlowMandatoryValidation(boolean skipFlowMandatoryValidation){
        this.skipFlowMandatoryValidation = skipFlowMandatoryValidation;
    }

    public boolean getSkipFlowMandatoryValidation() {
        return skipFlowMandatoryValidation;
    }
    private boolean skipFlowBeforeRoleValidation = false;
    public void setSkipFlowBeforeRoleValidation(boolean skipFlowBeforeRoleValidation){
        this.skipFlowBeforeRoleValidation = skipFlowBeforeRoleValidation;
    }

    public boolean getSkipFlowBeforeRoleValidation() {
        return skipFlowBeforeRoleValidation;
    }
    private boolean skipFlowBeforeRulesValidation = false;
    public void setSkipFlowBeforeRuleValidation(boolean skipFlowBeforeRulesValidation){
        this.skipFlowBeforeRulesValidation = skipFlowBeforeRulesValidation;
    }

    public boolean getSkipFlowBeforeRulesValidation() {
        return skipFlowBeforeRulesValidation;
    }

    private boolean fromTriggerWorkflow = false;
    public void setFromTriggerWorkflow(boolean fromTriggerWorkflow){
        this.fromTriggerWorkflow = fromTriggerWorkflow;
    }

    public boolean isFromTriggerWorkflow(){
        return fromTriggerWorkflow;
    }

    private String wfConvOperation = null;
    public void setWorkflowConvOperation(String operation){
        this.wfConvOperation = operation;
    }

    public String getWorkflowConvOperation(){
        return wfConvOperation;
    }
    /**
     * The getter hands out this live list, so callers' additions or removals change the object's
     * own list; it is never null.
     */
    private ArrayList<Long> flowMappingRowsToBeDeleted = new ArrayList<>();

    public void addFlowMappingRowsToBeDeleted(Long mapID) {
        this.flowMappingRowsToBeDeleted.add(mapID);
    }

    public ArrayList<Long> getFlowMappingRowsToBeDeleted() {
        return flowMappingRowsToBeDeleted;
    }

    /**
     * Created lazily, so getGeneratedSignals gives null, not an empty list, until the first signal
     * is added; callers must null-check.
     */
    private List<SignalCapsule> generatedSignals = null;
    public List<SignalCapsule> getGeneratedSignals() {
        return generatedSignals;
    }
    public void addGeneratedSignal(SignalCapsule signalCapsule) {
        if(generatedSignals==null){
            generatedSignals = new ArrayList<>();
        }
        generatedSignals.add(signalCapsule);
    }
    private boolean isWorkflowContext = false;

    public boolean isWorkflowContext(){
        return isWorkflowContext;
    }

    public void setIsWorkflowContext(boolean isWorkflowContext){
        this.isWorkflowContext = isWorkflowContext;
    }

    private EntityMessages responseMessage = null;

    public EntityMessages getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(EntityMessages message) {
        this.responseMessage = message;
    }

    private String referenceModule = null;


    public String getReferenceModule() {
        return referenceModule;
    }

    public void setReferenceModule(String referenceModule) {
        this.referenceModule = referenceModule;
    }

    /**
     * Unlike the other flags this field is package-private, so code in the same package can read
     * or write it without the accessors.
     */
    boolean isFromApprovalAction = false;

    public boolean isFromApprovalAction() {
        return isFromApprovalAction;
    }

    public void setFromApprovalAction(boolean isFromApprovalAction) {
        this.isFromApprovalAction = isFromApprovalAction;
    }

}
