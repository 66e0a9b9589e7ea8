/*
 * Tests the workflow sub-operations of a change record through the Fixture's call helper, which
 * runs an EntityOperation with a record id, a user, an operation name and a JSON input, and
 * returns the response object. Before each test setUp builds a change row already bound to the
 * flow in its planning state. Tests then check the results and side effects: the record's stored
 * fields, its _history entries and their field diffs, and the UserAuditLog rows. They also read
 * and write Persistence rows directly, either to set up state that no operation here produces or
 * to inspect what the calls stored.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.persistence.Persistence;

import java.util.List;
import java.util.stream.Collectors;

import static com.calvodex.sdpod.v3api.EntityOperation.*;
import static com.calvodex.sdpod.v3api.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorkflowOperationTest {
    /**
     * Id of the change row made in setUp, so it is new for every test.
     */
    private Long record;

    @BeforeEach
    void setUp() {
        Fixture.setUp(true);
        // The stored flow_instance already points at planning, so the transition and
        // execution-info tests start there without calling _associate_workflow first.
        record = row("ChangeDetails", "{\"title\":\"T\",\"workflow\":{\"id\":" + flow + ",\"name\":\"Change Lifecycle\"},\"flow_instance\":{\"current_state\":{\"id\":" + planning + "}}}");
    }

    @Test
    void associateDissociateAndResumeChangeTheRecordThroughItsUpdate() throws Exception {
        // A separate row with no workflow, so association is tested from an unbound record rather
        // than from record.
        Long id = row("ChangeDetails", "{\"title\":\"T\"}");
        // Only the workflow id is sent; the response must fill in the name and start the instance
        // at planning, as the next two asserts check.
        JSONObject associated = call(UPDATE, id, admin, "_associate_workflow", "{\"workflow\":{\"id\":" + flow + "}}").getJSONObject("change");
        assertEquals("Change Lifecycle", associated.getJSONObject("workflow").get("name"));
        assertEquals(planning, associated.getJSONObject("flow_instance").getJSONObject("current_state").getLong("id"));
        // No operation here pauses a flow, so the paused status is written straight into the
        // stored row, on a new JSONObject parsed from the response's text so the associated object
        // itself is left unchanged; _resume_workflow must then turn it to running.
        Persistence.getRow("ChangeDetails", id).set("flow_instance", new JSONObject(associated.getJSONObject("flow_instance").toString()).put("execution_status", "paused"));
        assertEquals("running", call(UPDATE, id, admin, "_resume_workflow", "{}").getJSONObject("change").getJSONObject("flow_instance").get("execution_status"));
        JSONObject dissociated = call(UPDATE, id, admin, "_dissociate_workflow", "{}").getJSONObject("change");
        // Dissociation removes both keys rather than leaving them present with empty values.
        assertFalse(dissociated.has("workflow") || dissociated.has("flow_instance"));

        // Each of the three UPDATE sub-operations leaves one history entry, in call order, named
        // by its operation's display_name.
        JSONArray history = call(GET, id, admin, "_history", "{}").getJSONArray("history");
        assertEquals(List.of("Workflow Associated", "Workflow Resumed", "Workflow Dissociated"),
                values(new JSONArray(values(history, "operation")), "display_name"));
        // similar ignores key order inside objects but not element order, so each diff must list
        // exactly these fields in this order; association gives only a new_value.
        assertTrue(new JSONArray("[{\"field\":\"workflow\",\"new_value\":\"Change Lifecycle\"}]").similar(history.getJSONObject(0).getJSONArray("diff")));
        // Resume reports both flow_instance and workflow as changed, flow_instance first.
        assertEquals(List.of("flow_instance", "workflow"), values(history.getJSONObject(1).getJSONArray("diff"), "field"));
        // Dissociation gives only the old_value of workflow.
        assertTrue(new JSONArray("[{\"field\":\"workflow\",\"old_value\":\"Change Lifecycle\"}]").similar(history.getJSONObject(2).getJSONArray("diff")));
    }

    @Test
    void transitionsConnectedStatesAndMandatoryFieldsFollowTheFlow() throws Exception {
        // From planning only Implementation is a transition, while the connected states below also
        // include Review, so the two operations return different lists.
        assertEquals(List.of("Implementation"), values(call(GET, record, admin, "_get_transitions", "{}").getJSONArray("transitions"), "name"));
        assertEquals(List.of("Implementation", "Review"), values(call(GET, record, admin, "_get_connected_states", "{}").getJSONArray("connected_states"), "name"));
        // Fields are compared as an ordered list: title, then owner.
        assertEquals(List.of("title", "owner"), call(GET, record, admin, "_get_mandatory_fields", "{\"target_state\":{\"id\":" + implementation + "}}").getJSONArray("mandatory_fields").toList());
        assertTrue(call(GET, record, admin, "_get_mandatory_fields", "{\"target_state\":{\"id\":" + review + "}}").getJSONArray("mandatory_fields").isEmpty());
    }

    @Test
    void executionInfoFeatureConfigAndSDPActionDetailsComeFromTheRecords() throws Exception {
        JSONObject executionInfo = call(GET, record, admin, "_workflow_execution_info", "{}").getJSONObject("workflow_execution_info");
        assertEquals(planning, executionInfo.getJSONObject("flow_instance").getJSONObject("current_state").getLong("id"));
        assertEquals("Change Lifecycle", executionInfo.getJSONObject("workflow").get("name"));
        // Added right before the read, so the expected count of 2 is taken with this row present.
        row("Flow_Builder", "{\"name\":\"Standard Change\",\"MODULEID\":10}");
        JSONObject featureConfig = call(GET, record, admin, "_get_flow_builder_feature_config", "{}").getJSONObject("flow_builder_feature_config");
        assertTrue(new JSONObject("{\"enabled\":true,\"count\":2}").similar(featureConfig));
        row("SDPActionInstance", "{\"entity\":\"change\",\"record_id\":" + record + ",\"name\":\"Notify\"}");
        // A row for another record id, which must not appear in the result; the call is made as
        // requester, so this operation is open to that user too.
        row("SDPActionInstance", "{\"entity\":\"change\",\"record_id\":" + (record + 1) + ",\"name\":\"Other\"}");
        assertEquals(List.of("Notify"), values(call(GET, record, requester, "_sdp_action_instance_details", "{}").getJSONArray("sdp_action_instance_details"), "name"));
    }

    @Test
    void workflowOperationsNeedSDAdminAndOnlyConvenienceOperationsAreAudited() throws Exception {
        // A technician is refused with code 4002, and this refused call leaves no audit row.
        assertCode(4002, () -> call(GET, record, technician, "_get_transitions", "{}"));
        // The empty operation name runs the plain GET, which is not audited.
        call(GET, record, admin, "", "{}");
        call(GET, record, admin, "_workflow_execution_info", "{}");
        // An unknown operation name fails with 4000 yet is still audited, as the list below shows.
        assertCode(4000, () -> call(GET, record, admin, "_unknown_operation", "{}"));
        // A null criteria reads every audit row, so the log must hold exactly these two entries,
        // in call order.
        assertEquals(List.of("_workflow_execution_info", "_unknown_operation"),
                Persistence.get("UserAuditLog", null).stream().map(row -> row.get("operation")).collect(Collectors.toList()));
    }
}
