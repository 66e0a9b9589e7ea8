/*
 * Exercises the change module's DefaultModuleHandler through Fixture's call and request helpers:
 * field visibility and links by role, history for user and workflow updates and for child timers,
 * metainfo that depends on the "for" context and the workflow feature, allowed workflow values,
 * record links, error logging and the signal cache settings. Fixture.setUp(true) runs before each
 * test; a test that calls Fixture.setUp(false) turns the workflow feature off for change, as the
 * feature assertions in this class show. Results are read as JSON so each test asserts on what the
 * API returns.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.persistence.Persistence;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultModuleHandler;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.flow.FlowEvent;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.utils.SDSubEntityEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import static com.calvodex.sdpod.v3api.EntityOperation.*;
import static com.calvodex.sdpod.v3api.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModuleRecordTest {
    /**
     * A record that already has a workflow and a running flow instance, used wherever role-based
     * hiding is checked.
     */
    private static final String WITH_WORKFLOW = "{\"title\":\"T\",\"workflow\":{\"id\":1,\"name\":\"Change Lifecycle\"},\"flow_instance\":{\"execution_status\":\"running\"}}";

    @BeforeEach
    void setUp() {
        Fixture.setUp(true);
    }

    private static JSONObject metaFields(String input) throws Exception {
        // A GET with no id and the _metainfo suffix returns field metadata; input carries the
        // "for" context.
        return call(GET, null, admin, "_metainfo", input).getJSONObject("metainfo").getJSONObject("fields");
    }

    @Test
    void getHidesWorkflowFromRequestersAndLinksFollowTheRole() throws Exception {
        Long id = row("ChangeDetails", WITH_WORKFLOW);
        JSONObject asRequester = call(GET, id, requester, "", "{}");
        assertEquals("T", asRequester.getJSONObject("change").get("title"));
        // Both workflow fields are hidden from a requester while ordinary fields such as title
        // still come back.
        assertFalse(asRequester.getJSONObject("change").has("workflow") || asRequester.getJSONObject("change").has("flow_instance"));
        // The requester's links are limited to these two names, in this order.
        assertEquals(List.of("sdp_action_instance_details", "self"), values(asRequester.getJSONArray("links"), "name"));
        JSONObject asAdmin = call(GET, id, admin, "", "{}");
        assertTrue(asAdmin.getJSONObject("change").has("workflow"));
        List<Object> adminLinks = values(asAdmin.getJSONArray("links"), "name");
        // An admin viewing a record that already has a workflow is offered dissociate_workflow but
        // not associate_workflow.
        assertTrue(adminLinks.contains("dissociate_workflow") && !adminLinks.contains("associate_workflow"));
        assertTrue(call(GET, id, system, "", "{}").getJSONObject("change").has("workflow"));
    }

    @Test
    void listRefusesWorkflowFieldsToRequesters() throws Exception {
        row("ChangeDetails", WITH_WORKFLOW);
        // Asking for workflow explicitly as a requester is an error (code 4001) that names the
        // offending field, not a silent omission.
        SDPAPIException refused = assertThrows(SDPAPIException.class, () -> call(GET, null, requester, "", "{\"list_info\":{\"fields_required\":[\"title\",\"workflow\"]}}"));
        assertEquals(4001, refused.getCode());
        assertEquals(List.of("workflow"), refused.getFields());
        // Without fields_required the same list quietly leaves workflow out.
        assertFalse(call(GET, null, requester, "", "{}").getJSONArray("changes").getJSONObject(0).has("workflow"));
        JSONObject asTechnician = call(GET, null, technician, "", "{\"list_info\":{\"fields_required\":[\"workflow\"]}}").getJSONArray("changes").getJSONObject(0);
        // A technician's fields_required narrows each row to id plus the requested field.
        assertEquals(List.of("id", "workflow"), asTechnician.keySet().stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void updatesWriteHistoryAndWorkflowUpdatesNameTheirWorkflow() throws Exception {
        Long id = row("ChangeDetails", "{\"title\":\"Old\"}");
        call(UPDATE, id, technician, "", "{\"change\":{\"title\":\"New\"}}");
        assertCode(4001, () -> call(UPDATE, id, technician, "", "{\"change\":{\"colour\":\"red\"}}"));
        // The transient object carrying a FlowEvent is what marks this system update as made by a
        // workflow in the history.
        APIRequest byWorkflow = request(change, UPDATE, id, system, "", "{\"change\":{\"title\":\"Newer\"}}");
        WorkFlowTransientObject transientObject = new WorkFlowTransientObject();
        transientObject.entityInternalEvent = Optional.of(new FlowEvent(null, flow, "Change Lifecycle"));
        byWorkflow.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", transientObject);
        change.getHandler().handleOperation(byWorkflow);

        JSONArray history = call(GET, id, technician, "_history", "{}").getJSONArray("history");
        // Entries come back in the order written: the technician's update first, the workflow's
        // second.
        assertEquals(2, history.length());
        JSONObject byUser = history.getJSONObject(0);
        assertEquals("UPDATE", byUser.get("operation"));
        assertEquals("Tech", byUser.getJSONObject("by").get("name"));
        assertEquals("New", byUser.getJSONArray("diff").getJSONObject(0).get("new_value"));
        JSONObject byFlow = history.getJSONObject(1);
        // A workflow entry has an operation object rather than a plain name, has no description,
        // and its diff adds a workflow field holding the workflow's name after the changed title.
        assertTrue(new JSONObject("{\"display_name\":\"Modified by Workflow\",\"name\":\"WORKFLOW_MODIFIED_FLOW_BUILDER\"}").similar(byFlow.getJSONObject("operation")));
        assertFalse(byFlow.has("description"));
        assertEquals(List.of("title", "workflow"), values(byFlow.getJSONArray("diff"), "field"));
        assertEquals("Change Lifecycle", byFlow.getJSONArray("diff").getJSONObject(1).get("new_value"));
    }

    @Test
    void addingAChildTimerWritesHistoryAndDeletingOneWritesNone() throws Exception {
        Long id = row("ChangeDetails", "{\"title\":\"T\"}");
        // A child timer is added through the parent change request by setting childEntity; the
        // delete reuses that entity and takes the new timer's id as childId.
        APIRequest add = request(change, ADD, id, technician, "", "{\"scheduled_timer\":{\"name\":\"Remind\"}}");
        add.childEntity = Entity.getByName("scheduled_timer");
        APIRequest delete = request(change, DELETE, id, technician, "", "{}");
        delete.childEntity = add.childEntity;
        delete.childId = change.getHandler().handleOperation(add).getResultJSON().getJSONObject("scheduled_timer").getLong("id");
        change.getHandler().handleOperation(delete);
        assertTrue(Persistence.get("Scheduled_Timer", null).isEmpty());
        JSONArray history = call(GET, id, technician, "_history", "{}").getJSONArray("history");
        // Only the add leaves a history entry; the delete of the child writes none.
        assertEquals(List.of("scheduled_timer_add"), values(history, "operation"));
    }

    @Test
    void metainfoFollowsTheContext() throws Exception {
        JSONObject rule = metaFields("{\"for\":\"business_rule.criteria\"}");
        // In a business_rule.criteria context, status looks up statuses for workflows and title
        // offers the special change conditions.
        assertEquals("/api/v3/statuses?input_data={\"for\":\"workflow\"}", rule.getJSONObject("status").get("href"));
        assertEquals("/api/v3/users", rule.getJSONObject("owner").get("href"));
        assertEquals(List.of("previous_value", "is_changed", "is_not_changed"), rule.getJSONObject("title").getJSONArray("spl_criteria_conditions").toList());
        // For advanced_search_filter, flow_instance has no href but exposes nested fields down to
        // statement types.
        JSONObject instance = metaFields("{\"for\":\"advanced_search_filter\"}").getJSONObject("flow_instance");
        assertFalse(instance.has("href"));
        assertEquals("string", instance.getJSONObject("fields").getJSONObject("current_state").getJSONObject("fields").getJSONObject("name").get("type"));
        assertEquals("flow_statement_type", instance.getJSONObject("fields").getJSONObject("waiting_on_statement").getJSONObject("fields").getJSONObject("type").get("lookup_entity"));
        JSONObject fieldUpdate = metaFields("{\"for\":\"field_update\"}");
        assertTrue(fieldUpdate.getJSONObject("impacts").has("update_config"));
        // In a field_update context only some fields, such as impacts, carry update_config, and
        // workflow is absent.
        assertFalse(fieldUpdate.getJSONObject("title").has("update_config") || fieldUpdate.has("workflow"));
        JSONObject condition = metaFields("{\"for\":\"if.criteria\"}");
        assertFalse(condition.has("workflow") || condition.has("flow_instance"));
        assertTrue(metaFields("{\"for\":\"list_view\"}").has("workflow"));
    }

    @Test
    void metainfoInAWorkflowContextNeedsTheWorkflowFeature() throws Exception {
        // With the workflow feature off, a workflow context is refused with code 4002 while other
        // contexts still answer and list_view no longer lists workflow.
        Fixture.setUp(false);
        assertCode(4002, () -> metaFields("{\"for\":\"workflow\"}"));
        assertTrue(metaFields("{\"for\":\"sdp_action\"}").has("title"));
        assertFalse(metaFields("{\"for\":\"list_view\"}").has("workflow"));
    }

    @Test
    void allowedWorkflowsAreTheModulesAndActiveOnesOutsideAWorkflowContext() throws Exception {
        // One inactive flow on MODULEID 10 and one active flow on MODULEID 11 show which filter
        // each call applies.
        Long inactive = row("Flow_Builder", "{\"name\":\"Old\",\"MODULEID\":10,\"is_active\":false}");
        row("Flow_Builder", "{\"name\":\"Other\",\"MODULEID\":11,\"is_active\":true}");
        Long id = row("ChangeDetails", "{\"title\":\"T\"}");
        // Outside a workflow context only the fixture's flow is allowed; with "for":"workflow" the
        // inactive flow joins it, while the other module's flow never appears.
        assertEquals(List.of(flow.intValue()), values(call(GET, id, admin, "_allowed_values", "{\"field\":\"workflow\"}").getJSONArray("allowed_values"), "id"));
        assertEquals(List.of(flow.intValue(), inactive.intValue()),
                values(call(GET, id, admin, "_allowed_values", "{\"field\":\"workflow\",\"for\":\"workflow\"}").getJSONArray("allowed_values"), "id"));
        // An anonymous subclass reaches the criteria method directly so it can be called with no
        // request at all; the result matches the outside-workflow-context filter.
        var noRequest = new DefaultModuleHandler(change) {
            List<Object> allowed() throws Exception {
                Entity workflow = Entity.getByName("workflow");
                JSONArray rows = new JSONArray();
                workflow.getHandler().getRecords(modifyCriteriaForReferEntityAllowedValues(null, workflow, id, change.getFields().get("workflow"), null, null, new ArrayList<>(), null)).forEach(rows::put);
                return values(rows, "id");
            }
        };
        assertEquals(List.of(flow.intValue()), noRequest.allowed());
    }

    @Test
    void linkNamesTheWebAddressAndPortal() {
        Long id = row("ChangeDetails", "{\"title\":\"T\"}");
        // The link joins the web address, the module path, the id and PORTALID; a missing record
        // gives null.
        assertEquals("http://localhost:8080/ui/modules/changes/" + id + "?PORTALID=1", change.getHandler().getLink(id));
        assertNull(change.getHandler().getLink(id + 1000));
    }

    @Test
    void failuresGoToTheWorkflowLogThenTheGenericOneAndReachTheCaller() throws Exception {
        List<String> logged = new ArrayList<>();
        // Only SEVERE records are kept, and only the logger name, so the check below is about
        // which logs saw each failure and in what order.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE) {
                    logged.add(record.getLoggerName());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // The handler is attached to both loggers by name and removed afterwards so it cannot
        // catch other tests' records.
        List<Logger> logs = List.of(Logger.getLogger("WorkFlowRuleUtil"), Logger.getLogger("DefaultEntityHandler"));
        logs.forEach(log -> log.addHandler(handler));
        Long id = row("ChangeDetails", "{\"title\":\"T\"}");
        // Four failures in turn: a missing record (4007), transitions asked for by a requester
        // (4002) or by an admin (4000), and workflow metainfo with the feature off (4002).
        assertCode(4007, () -> call(GET, 999999L, admin, "", "{}"));
        assertCode(4002, () -> call(GET, id, requester, "_get_transitions", "{}"));
        assertCode(4000, () -> call(GET, id, admin, "_get_transitions", "{}"));
        Fixture.setUp(false);
        assertCode(4002, () -> metaFields("{\"for\":\"workflow\"}"));
        logs.forEach(log -> log.removeHandler(handler));
        // Each failure logs once to WorkFlowRuleUtil and then to DefaultEntityHandler, and each
        // still reaches the caller as its code.
        assertEquals(String.join(",", Collections.nCopies(4, "WorkFlowRuleUtil,DefaultEntityHandler")), String.join(",", logged));
    }

    @Test
    void featureAndSubEntityChecksReadTheModule() {
        DefaultModuleHandler handler = change.getHandler();
        assertTrue(handler.isFeatureEnabledForModule("change", SDFeatureEnum.WORKFLOW));
        assertTrue(handler.isSubEntityEnabledForModule("change", SDSubEntityEnum.SCHEDULED_TIMER));
        // change has scheduled timers but no tasks, while the workflow module has tasks.
        assertFalse(handler.isSubEntityEnabledForModule("change", SDSubEntityEnum.TASK));
        assertTrue(handler.isSubEntityEnabledForModule("workflow", SDSubEntityEnum.TASK));
        Fixture.setUp(false);
        assertFalse(handler.isFeatureEnabledForModule("change", SDFeatureEnum.WORKFLOW));
        // With the feature off, change loses WORKFLOW but the workflow module still reports it.
        assertTrue(handler.isFeatureEnabledForModule("workflow", SDFeatureEnum.WORKFLOW));
    }

    @Test
    void signalCacheKeyAndSize() {
        DefaultModuleHandler handler = change.getHandler();
        assertEquals("CHANGE_SIGNAL_CACHE", handler.getSignalSubscriptionCacheKey("change"));
        // Without configuration the size is 2000; the GlobalConfig row then changes it to 150 on
        // the same handler, so the value is read on each call.
        assertEquals(2000, handler.getSignalSubscriptionCacheSize());
        row("GlobalConfig", "{\"PARAMETER\":\"SIGNAL_CACHE_COUNT\",\"CATEGORY\":\"LRUCACHE\",\"PARAMVALUE\":\"150\"}");
        assertEquals(150, handler.getSignalSubscriptionCacheSize());
    }
}
