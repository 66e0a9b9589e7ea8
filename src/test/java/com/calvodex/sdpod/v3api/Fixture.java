/*
 * Rebuilds the test world. setUp clears Persistence, registers a change module with id 10, creates
 * four users and one flow with four statements and three connectors, and keeps their generated ids
 * in static fields. Tests must call setUp first, because every helper reads these statics. request
 * and call build requests for the change module and return its handler's answer; values, ids and
 * assertCode help check the results.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.function.Executable;

/**
 * What the host holds for the tests: a "change" module, its users and a workflow
 * start -> planning -> implementation, review -> planning.
 */
public class Fixture {
    public static SDModule change;
    /**
     * Row ids of the users, set by setUp; only admin holds the SDAdmin role.
     */
    public static Long admin, technician, requester, system;
    /**
     * Row ids of the flow and its statements, set by setUp.
     */
    public static Long flow, start, planning, implementation, review;

    /**
     * workflowOn decides whether the module lists the workflow feature that includeFieldInMetaInfo
     * checks.
     */
    public static void setUp(boolean workflowOn) {
        // Clearing first makes every run start from empty tables, so ids and counts never carry
        // over between tests.
        Persistence.clear();
        // module_id 10 matches the flow row's MODULEID below; impacts is the multi-select field
        // and owner a user lookup.
        change = new SDModule("change", new JSONObject().put("plural", "changes").put("table", "ChangeDetails").put("history_table", "ChangeHistory")
                .put("module_id", 10).put("features", new JSONArray(workflowOn ? "[\"workflow\"]" : "[]")).put("sub_entities", new JSONArray("[\"scheduled_timer\"]"))
                .put("fields", new JSONObject("{\"title\":{\"type\":\"string\"},\"status\":{\"type\":\"lookup\",\"lookup_entity\":\"status\",\"href\":\"/api/v3/statuses\"},"
                        + "\"owner\":{\"type\":\"lookup\",\"lookup_entity\":\"user\",\"href\":\"/api/v3/users\"},\"impacts\":{\"type\":\"string\",\"multiple\":true}}")));
        Entity.register(change);
        // The role row is created inside the JSON text, and its id is concatenated into the roles
        // array.
        admin = row("AaaUser", "{\"name\":\"Admin\",\"type\":\"technician\",\"roles\":[" + row("AaaRole", "{\"name\":\"SDAdmin\"}") + "]}");
        technician = row("AaaUser", "{\"name\":\"Tech\",\"type\":\"technician\"}");
        requester = row("AaaUser", "{\"name\":\"Req\",\"type\":\"requester\"}");
        system = row("AaaUser", "{\"name\":\"System\",\"type\":\"requester\",\"is_system\":true}");
        // is_active is true, so the flow passes the is_active filter that
        // modifyAllowedValuesCriteriaForWorkFlow builds.
        flow = row("Flow_Builder", "{\"name\":\"Change Lifecycle\",\"MODULEID\":10,\"is_active\":true}");
        start = statement(flow, "Start", "start", "[]");
        planning = statement(flow, "Planning", "state", "[]");
        // Only Implementation carries attributes: a mandatory_fields entry naming title and owner,
        // the shape that getMandatoryFieldsAPI and checkFieldUsage read.
        implementation = statement(flow, "Implementation", "state", "[{\"id\":1,\"name\":\"mandatory_fields\",\"value\":[\"title\",\"owner\"]}]");
        review = statement(flow, "Review", "state", "[]");
        // Connectors are set after all statements exist because they need their ids. Planning then
        // has one outgoing connector, to Implementation, and incoming ones from Start and Review,
        // while nothing leads into Review.
        Persistence.getRow("Flow_Builder", flow).set("connectors", new JSONArray().put(connector(start, planning))
                .put(connector(planning, implementation)).put(connector(review, planning)));
    }

    public static Long statement(Long flowID, String name, String type, String attributes) {
        // The module and workflow_id columns are the ones the flow-statement queries filter on;
        // type is an object with a name, such as {"name": "state"}.
        return row("Flow_Statement", new JSONObject().put("name", name).put("type", new JSONObject().put("name", type))
                .put("attributes", new JSONArray(attributes)).put("module", "change").put("workflow_id", flowID).toString());
    }

    private static JSONObject connector(Long source, Long target) {
        // The id combines both ends, so source 2 and target 3 give 203; ids stay unique while
        // statement ids are below 100.
        return new JSONObject().put("id", source * 100 + target).put("source_statement_id", source).put("source_port", new JSONObject().put("name", "out"))
                .put("target_statement_id", target).put("target_port", new JSONObject().put("name", "in"));
    }

    public static Long row(String table, String json) {
        // Every key of the JSON becomes a column, and the id returned is the one on the row
        // Persistence.add gives back, read as a Number.
        JSONObject values = new JSONObject(json);
        Row row = new Row(table);
        values.keySet().forEach(column -> row.set(column, values.get(column)));
        return ((Number) Persistence.add(row).get("id")).longValue();
    }

    public static APIRequest request(Entity entity, EntityOperation operation, Long id, Long userId, String convenienceOperationName, String input) {
        APIRequest request = new APIRequest(entity, operation);
        request.id = id;
        request.userId = userId;
        request.convenienceOperationName = convenienceOperationName;
        // input must be JSON object text, for example {} for no input.
        request.inputData = new InputData(new JSONObject(input));
        return request;
    }

    // The answer of the change module's handler.
    public static JSONObject call(EntityOperation operation, Long id, Long userId, String convenienceOperationName, String input) throws Exception {
        // Runs the request through a fresh change-module handler and returns the result's JSON.
        return change.getHandler().handleOperation(request(change, operation, id, userId, convenienceOperationName, input)).getResultJSON();
    }

    // The value under the key in each object of the array.
    public static List<Object> values(JSONArray array, String key) {
        // Each element must be an object, and a missing key gives null; for example, [{"id":1},
        // {"name":"x"}] with id gives [1, null].
        return array.toList().stream().map(element -> ((Map<?, ?>) element).get(key)).collect(Collectors.toList());
    }

    public static List<Long> ids(String table) {
        // Reads every row of the table, with no criteria, and returns the ids as longs.
        return Persistence.get(table, null).stream().map(row -> ((Number) row.get("id")).longValue()).collect(Collectors.toList());
    }

    public static void assertCode(int code, Executable executable) {
        // Fails unless the executable throws an SDPAPIException with exactly that code, such as
        // 4000 for a record without a workflow.
        assertEquals(code, assertThrows(SDPAPIException.class, executable).getCode());
    }
}
