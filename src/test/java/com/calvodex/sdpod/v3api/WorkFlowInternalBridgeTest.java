/*
 * Calls WorkFlowInternalBridgeImpl directly and checks each effect in stored rows or returned
 * JSON: turning the change module's workflow feature off and on, deleting a dropped module's flows
 * and statements, storing custom function inputs, counting signal subscriptions, deleting a
 * record's SDP action instances, filling feature JSON, finding fields used by flows, and reading a
 * request's internal event. Fixture.setUp(true) resets the data before each test.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.persistence.Persistence;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridge;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridgeImpl;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.flow.FlowEvent;

import java.util.List;
import java.util.Optional;

import static com.calvodex.sdpod.v3api.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorkFlowInternalBridgeTest {
    private final WorkFlowInternalBridge bridge = new WorkFlowInternalBridgeImpl();
    /**
     * A module bean with id 10 and name change serves as the event bean for the module-level
     * calls.
     */
    private final EntityBeanObject changeModule = new EntityBeanObject().fill(new JSONObject("{\"id\":10,\"name\":\"change\"}"));

    @BeforeEach
    void setUp() {
        Fixture.setUp(true);
    }

    @Test
    void automationTurnsTheModulesWorkflowFeatureOffAndOn() throws Exception {
        bridge.disableAutomation(new EntityEvent(EventType.UPDATE, changeModule, changeModule, null));
        assertFalse(change.isFeatureEnabled("workflow"));
        bridge.enableAutomation(new EntityEvent(EventType.UPDATE, changeModule, changeModule, null));
        assertTrue(change.isFeatureEnabled("workflow"));
    }

    @Test
    void droppingAModuleDeletesItsWorkflowsAndStatements() {
        Long otherFlow = row("Flow_Builder", "{\"name\":\"Problem Flow\",\"MODULEID\":11}");
        Long otherStatement = statement(otherFlow, "Start", "start", "[]");
        // A delete event for the change module removes its flows and statements, leaving the other
        // module's flow and its statement as the only rows.
        bridge.dropWorkflowTables(new EntityEvent(EventType.DELETE, null, changeModule, null));
        assertEquals(List.of(otherFlow), ids("Flow_Builder"));
        assertEquals(List.of(otherStatement), ids("Flow_Statement"));
    }

    @Test
    void customFunctionInputsAreStoredOnTheAction() {
        Long action = row("WF_Action", "{\"name\":\"Score\"}");
        JSONObject out = new JSONObject();
        // The inputs are written onto the stored WF_Action row and echoed, with the action's name,
        // under wfaction in the given object.
        bridge.processWorkFlowCustomFunction(action, new JSONArray("[{\"name\":\"weight\",\"value\":3}]"), out);
        assertEquals(3, out.getJSONObject("wfaction").getJSONArray("function_inputs").getJSONObject(0).get("value"));
        assertEquals("Score", out.getJSONObject("wfaction").get("name"));
        assertTrue(((JSONArray) Persistence.getRow("WF_Action", action).get("function_inputs")).similar(out.getJSONObject("wfaction").get("function_inputs")));
    }

    @Test
    void signalCacheSizeCountsTheKeysSubscriptions() {
        row("SignalSubscription", "{\"entity\":\"change\"}");
        row("SignalSubscription", "{\"entity\":\"change\"}");
        // Two change subscriptions count as 2, while a key with no subscriptions gives an empty
        // Optional rather than 0.
        assertEquals(Optional.of(2), bridge.getSizeForSignalCache("CHANGE_SIGNAL_CACHE"));
        assertEquals(Optional.empty(), bridge.getSizeForSignalCache("PROBLEM_SIGNAL_CACHE"));
    }

    @Test
    void deletingARecordsSDPActionsKeepsOthers() throws Exception {
        row("SDPActionInstance", "{\"entity\":\"change\",\"record_id\":5}");
        Long kept = row("SDPActionInstance", "{\"entity\":\"change\",\"record_id\":6}");
        // Only rows for record 5 of change are removed.
        bridge.deleteSubEntitySDPActions(null, 5L, "change");
        assertEquals(List.of(kept), ids("SDPActionInstance"));
    }

    @Test
    void featureJsonGetsTheModulesWorkflowFiguresOnlyForAWorkflowFeature() throws Exception {
        JSONObject workflowFeature = new JSONObject();
        bridge.modifyFeatureJson("workflow", workflowFeature, 10L);
        // A workflow feature gets enabled true and a count of 1, while any other feature's JSON is
        // left exactly as passed in.
        assertTrue(new JSONObject("{\"enabled\":true,\"count\":1}").similar(workflowFeature));
        JSONObject otherFeature = new JSONObject().put("name", "tasks");
        bridge.modifyFeatureJson("tasks", otherFeature, 10L);
        assertEquals("{\"name\":\"tasks\"}", otherFeature.toString());
    }

    @Test
    void fieldUsageIsTrueOnlyForAFieldAFlowNames() throws Exception {
        // true only for a field a flow names on that same module: owner on change, not impacts,
        // and not owner on problem.
        assertTrue(bridge.checkFieldUsage("owner", "change"));
        assertFalse(bridge.checkFieldUsage("impacts", "change"));
        assertFalse(bridge.checkFieldUsage("owner", "problem"));
    }

    @Test
    void workflowFieldsAndTheRequestsInternalEvent() {
        assertEquals(List.of("workflow", "flow_instance"), bridge.getWorkflowFields());
        APIRequest request = request(change, EntityOperation.UPDATE, 1L, admin, "", "{}");
        // With no transient object set the event is empty; once set, the exact same FlowEvent
        // instance comes back.
        assertEquals(Optional.empty(), bridge.getEntityInternalEventFromTransObj(request));
        WorkFlowTransientObject transientObject = new WorkFlowTransientObject();
        FlowEvent event = new FlowEvent(1L, flow, "Change Lifecycle");
        transientObject.entityInternalEvent = Optional.of(event);
        request.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", transientObject);
        assertSame(event, bridge.getEntityInternalEventFromTransObj(request).get());
    }
}
