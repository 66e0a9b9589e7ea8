/*
 * Checks that FlowEvent and FlowSchedulerData survive a trip through toJSONObject and back, that
 * FlowSchedulerData built from a WorkFlowExecutionIO picks its beans from the request's login user
 * and the record, and that ScheduleStatus resolves by name and by id. Each round trip compares
 * serialized forms with JSONObject.similar, so key order never matters and only what toJSONObject
 * writes is compared. Fixture.setUp and APIContext hold the shared state that the execution-based
 * constructor reads, so the request must be set before each construction.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.flow.FlowEvent;
import com.calvodex.sdpod.v3api.workflow.flow.FlowInstanceData;
import com.calvodex.sdpod.v3api.workflow.flow.FlowSchedulerData;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.signal.SignalCapsule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static com.calvodex.sdpod.v3api.Fixture.*;
import static com.calvodex.sdpod.v3api.workflow.flow.FlowSchedulerData.ScheduleStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FlowSchedulerDataTest {

    @Test
    void flowEventRoundTripsAndReadsForTheLog() {
        // The identifier and the signal both name problem 7, so the rebuilt event has to carry
        // both objects for the log string below to match.
        FlowInstanceData.FlowIdentifier trigger = new FlowInstanceData.FlowIdentifier(new JSONObject("{\"entity\":\"problem\",\"entity_id\":7,\"workflow_id\":3,\"workflow_name\":\"Problem Flow\"}"));
        SignalCapsule signal = new SignalCapsule(new JSONObject("{\"name\":\"approved\",\"entity\":\"problem\",\"entity_id\":7}"));
        FlowEvent signalled = new FlowEvent(11L, signal, trigger);
        signalled.setCurrentStatementID(5L);
        FlowEvent back = new FlowEvent(signalled.toJSONObject());
        assertTrue(signalled.toJSONObject().similar(back.toJSONObject()));
        // The expected text is built from the two objects' own JSON with the exact punctuation the
        // method joins them with, so any change to that spacing or wording breaks this assertion.
        assertEquals("Triggering Entity Details : " + trigger.toJSONObject() + ". Signal Details" + signal.toJSONObject() + ".", back.getTriggeringEntityDetailsForLog());

        // An event built from two ids and a name carries no trigger or signal; after a round trip
        // both stay null and the triggering-entity log text is an empty string, not null.
        FlowEvent direct = new FlowEvent(new FlowEvent(1L, 2L, "Direct").toJSONObject());
        assertNull(direct.getTriggeringEntityFlowIdentifier());
        assertNull(direct.getSignalCapsule());
        assertEquals("", direct.getTriggeringEntityDetailsForLog());
        assertEquals("FlowEvent. Name : Direct", direct.getEntityInternalEventForLog());
    }

    @Test
    void fromAnExecutionCopiesBeansForATechnicianOrARecordWithAWorkflow() {
        Fixture.setUp(true);
        WorkFlowExecutionIO io = new WorkFlowExecutionIO();
        io.bindings = new EntityDOHolder(new JSONObject("{\"title\":\"T\"}"), new JSONObject());
        // As a requester, a record without a workflow key yields no new bean at all.
        APIContext.setAPIRequest(request(change, EntityOperation.UPDATE, 1L, requester, "", "{}"));
        assertNull(new FlowSchedulerData(io).getNewBean());
        io.bindings = new EntityDOHolder(new JSONObject("{\"title\":\"T\",\"workflow\":{\"id\":1}}"), new JSONObject());
        // assertSame shows the bean is the holder's own object, not a copy, once the record has a
        // workflow.
        assertSame(io.bindings.getNewEntityObject(), new FlowSchedulerData(io).getNewBean());
        io.bindings = new EntityDOHolder(new JSONObject("{\"title\":\"T\"}"), new JSONObject());
        // For a technician the old bean is taken even though the record has no workflow key.
        APIContext.setAPIRequest(request(change, EntityOperation.UPDATE, 1L, technician, "", "{}"));
        assertSame(io.bindings.getOldEntityObject(), new FlowSchedulerData(io).getOldBean());
        // Clearing the request keeps later tests from running under this technician request.
        APIContext.setAPIRequest(null);
    }

    @Test
    void roundTripKeepsConnectorsSkipsOperationInfoAndEvent() {
        Fixture.setUp(true);
        // Map.of gives an immutable map, so it is copied into a HashMap before being stored.
        HashMap<Long, String> skipped = new HashMap<>(Map.of(12L, "out"));
        FlowSchedulerData data = new FlowSchedulerData().setEntityID(5L).setFlowID(flow).setLoginUserID(admin).setPortalID(1L).setEntityName("change")
                .setFlowInstanceID(2L).setLastExecutedStatementID(planning).setLastUpdatedTime(4L)
                .setConnectorToExecute(new WFStatement.Connector(9L)).setStatementsToBeSkipped(skipped)
                .setConnectorHistoriesToBeSkipped(new ArrayList<>(List.of(3L, 4L))).setFlowEvent(new FlowEvent(1L, flow, "Change Lifecycle"))
                .setWorkFlowOperationInfo(Optional.of(new WorkFlowOperationInfo(new JSONObject("{\"operation\":\"UPDATE\",\"workflow_type\":\"FLOW_BUILDER\"}"))));
        // The comparison is on serialized output, so a field that toJSONObject does not write
        // cannot make it fail.
        FlowSchedulerData back = new FlowSchedulerData(data.toJSONObject());
        assertTrue(data.toJSONObject().similar(back.toJSONObject()));

        WFStatement.VirtualConnector virtual = new WFStatement.VirtualConnector();
        virtual.setSourceStatement(new WFStatement(1L));
        virtual.setSourcePort(new WFStatement.Port("out"));
        virtual.setTargetStatement(new WFStatement(2L));
        virtual.setTargetPort(new WFStatement.Port("in"));
        // A VirtualConnector stored as the connector to execute comes back as a Connector that
        // still has both statement ids and both port names.
        WFStatement.Connector rebuilt = new FlowSchedulerData(new FlowSchedulerData().setConnectorToExecute(virtual).toJSONObject()).getConnectorToExecute();
        assertEquals(List.of(1L, 2L, "{\"name\":\"out\"}", "{\"name\":\"in\"}"), List.of(rebuilt.getSourceStatement().getId(), rebuilt.getTargetStatement().getId(),
                rebuilt.getSourcePort().toJSONObject().toString(), rebuilt.getTargetPort().toJSONObject().toString()));

        // With no login user in the JSON the reader falls back to system.
        assertEquals(system, new FlowSchedulerData(new JSONObject()).getLoginUserID());
        // An empty WORKFLOW_OPERATION_INFO object reads as an empty Optional rather than an info
        // object with no fields.
        assertTrue(new FlowSchedulerData(new JSONObject("{\"WORKFLOW_OPERATION_INFO\":{}}")).getWorkFlowOperationInfo().isEmpty());
    }

    @Test
    void scheduleStatusByNameAndId() {
        // Names match in lower case; an unknown name or id returns null instead of throwing.
        assertEquals(IN_PROGRESS, FlowSchedulerData.ScheduleStatus.getValueForString("in_progress"));
        assertEquals(COMPLETED, FlowSchedulerData.ScheduleStatus.getValueForId(5));
        assertNull(FlowSchedulerData.ScheduleStatus.getValueForString("paused"));
        assertNull(FlowSchedulerData.ScheduleStatus.getValueForId(9));
    }
}
