/*
 * Drives the flow_statement entity handler with admin requests and checks its side effects on
 * stored rows: an update keeps attribute ids for kinds already present, a delete removes a
 * statement's action only for some statement types, and a workflow update that leaves a timer
 * statement out removes that statement and its Scheduled_Timer rows. The helpers build request
 * JSON by string concatenation and read results straight from Persistence, so every test depends
 * on Fixture.setUp having reset those tables first.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.persistence.Persistence;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;

import static com.calvodex.sdpod.v3api.EntityOperation.*;
import static com.calvodex.sdpod.v3api.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FlowStatementListenerTest {
    private final Entity statements = Entity.getByName("flow_statement");

    @BeforeEach
    void setUp() {
        Fixture.setUp(true);
    }

    private Long statementWithAction(String type, Long actionID) {
        // The type name is quoted inside the JSON while the action id and flow are spliced in
        // bare, so both must be numbers.
        return row("Flow_Statement", "{\"name\":\"S\",\"type\":{\"name\":\"" + type + "\"},\"action\":{\"id\":" + actionID + "},\"module\":\"change\",\"workflow_id\":" + flow + "}");
    }

    private void delete(Long id) throws Exception {
        statements.getHandler().handleOperation(request(statements, DELETE, id, admin, "", "{}"));
    }

    private void update(Long id, String changes) throws Exception {
        statements.getHandler().handleOperation(request(statements, UPDATE, id, admin, "", "{\"flow_statement\":" + changes + "}"));
    }

    private static List<Object> attributeIds(Long id) {
        // Ids come back in the stored order of the attributes array, which the assertions below
        // index into.
        return values((JSONArray) Persistence.getRow("Flow_Statement", id).get("attributes"), "id");
    }

    @Test
    void updateKeepsTheIdsOfTheAttributeKindsItHadAndNewAttributesGetOne() throws Exception {
        Long id = statements.getHandler().handleOperation(request(statements, ADD, null, admin, "",
                "{\"flow_statement\":{\"name\":\"Check\",\"type\":{\"name\":\"if\"},\"attributes\":[{\"id\":41,\"name\":\"criteria\",\"value\":[]},{\"name\":\"roles\",\"value\":[]}]}}"))
                .getResultJSON().getJSONObject("flow_statement").getLong("id");
        // criteria keeps the id 41 given on add, roles is dropped, and mandatory_fields, new to
        // the statement, receives a generated id.
        update(id, "{\"attributes\":[{\"name\":\"criteria\",\"value\":[1]},{\"name\":\"mandatory_fields\",\"value\":[]}]}");
        List<Object> ids = attributeIds(id);
        assertEquals(41, ids.get(0));
        assertNotNull(ids.get(1));
        update(id, "{\"attributes\":[{\"name\":\"criteria\",\"value\":[2]},{\"name\":\"mandatory_fields\",\"value\":[\"title\"]}]}");
        update(id, "{\"name\":\"Renamed\"}");
        // Changing only values, then changing only the name, must leave both attribute ids exactly
        // as recorded after the first update.
        assertEquals(ids, attributeIds(id));
        // An unknown field on update is refused with code 4001.
        assertCode(4001, () -> update(id, "{\"colour\":\"red\"}"));
    }

    @Test
    void deletingAStatementDeletesItsNonReusableActionOnly() throws Exception {
        Long action = row("WF_Action", "{\"name\":\"Set status\"}");
        Long kept = row("WF_Action", "{\"name\":\"Shared\"}");
        // A field_update statement takes its action with it, while a state statement leaves its
        // action row in place.
        delete(statementWithAction("field_update", action));
        delete(statementWithAction("state", kept));
        assertNull(Persistence.getRow("WF_Action", action));
        assertNotNull(Persistence.getRow("WF_Action", kept));
        // The action id points at no row; the delete still removes the statement instead of
        // failing.
        Long failing = statementWithAction("webhook", 999999L);
        delete(failing);
        assertNull(Persistence.getRow("Flow_Statement", failing));
    }

    @Test
    void droppingATimerFromItsWorkflowClearsItsScheduledTimers() throws Exception {
        Long timer = statement(flow, "Wait a day", "timer", "[]");
        Long record = row("ChangeDetails", "{\"title\":\"T\"}");
        row("Scheduled_Timer", "{\"name\":\"Wait a day\",\"entity\":\"change\",\"record_id\":" + record + ",\"statement_id\":" + timer + "}");
        Long other = row("Scheduled_Timer", "{\"name\":\"Other\",\"entity\":\"change\",\"record_id\":" + record + ",\"statement_id\":" + planning + "}");
        Entity workflow = Entity.getByName("workflow");
        // The statements list omits the timer, so the update drops it from the workflow.
        workflow.getHandler().handleOperation(request(workflow, UPDATE, flow, admin, "",
                "{\"workflow\":{\"statements\":[" + start + "," + planning + "," + implementation + "," + review + "]}}"));
        assertNull(Persistence.getRow("Flow_Statement", timer));
        // Only the Scheduled_Timer row tied to the dropped timer goes; the one for planning
        // survives, and no ChangeHistory row is written.
        assertEquals(other, Persistence.get("Scheduled_Timer", null).get(0).get("id"));
        assertEquals(1, Persistence.get("Scheduled_Timer", null).size());
        assertTrue(Persistence.get("ChangeHistory", null).isEmpty());
    }
}
