/*
 * Runs a demo end to end against the store. It registers a "change" module with module_id 10 and
 * the workflow feature, then adds an admin holding an SDAdmin role, a two-statement workflow
 * joined by one connector, and one change record. It then sends two requests through the module's
 * handler: a GET of the record and a PUT naming "_associate_workflow". The rows must exist before
 * the requests run, because the handler reads them by id.
 */
package com.calvodex.example;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Does the host's part: defines a "change" module with the workflow feature, an admin, a workflow
 * and a record, then asks the module's handler for the record and associates the workflow.
 */
public class ModuleExample {

    public static void main(String[] args) throws Exception {
        SDModule changes = new SDModule("change", new JSONObject()
                .put("plural", "changes").put("table", "ChangeDetails").put("history_table", "ChangeHistory")
                .put("module_id", 10).put("features", new JSONArray().put("workflow"))
                .put("fields", new JSONObject().put("title", new JSONObject().put("type", "string"))));
        // Registering first makes the module reachable through Entity.getByName. A built-in entity
        // with the same name would be replaced.
        Entity.register(changes);
        // The inner add runs first, so the role row exists and its id goes into the user's roles
        // array.
        Long admin = add(new JSONObject().put("name", "Admin").put("type", "technician").put("roles", new JSONArray().put(add(new JSONObject().put("name", "SDAdmin"), "AaaRole"))), "AaaUser");
        // MODULEID 10 matches the module_id given to the change module above.
        Long flow = add(new JSONObject().put("name", "Change Lifecycle").put("MODULEID", 10).put("is_active", true), "Flow_Builder");
        Long start = add(statement("Start", "start", flow), "Flow_Statement");
        Long planning = add(statement("Planning", "state", flow), "Flow_Statement");
        // The single connector links the start statement's "out" port to the planning statement's
        // "in" port, naming both statements by the ids just returned.
        Persistence.getRow("Flow_Builder", flow).set("connectors", new JSONArray().put(new JSONObject().put("id", 1)
                .put("source_statement_id", start).put("source_port", new JSONObject().put("name", "out"))
                .put("target_statement_id", planning).put("target_port", new JSONObject().put("name", "in"))));
        Long record = add(new JSONObject().put("title", "Upgrade the mail server"), "ChangeDetails");

        // An id, an empty convenience name and no child entity make the handler serve a
        // single-record GET.
        APIRequest get = request(changes, EntityOperation.GET, record, admin, "", new JSONObject());
        System.out.println("GET " + changes.getPath() + "/" + record + " : " + changes.getHandler().handleOperation(get).getResultJSON());
        APIRequest associate = request(changes, EntityOperation.UPDATE, record, admin, "_associate_workflow", new JSONObject().put("workflow", new JSONObject().put("id", flow)));
        System.out.println("PUT " + changes.getPath() + "/" + record + "/_associate_workflow : " + changes.getHandler().handleOperation(associate).getResultJSON());
    }

    /**
     * Gives the type as an object with a name, which is the shape FlowStatementBean.getType reads
     * and upper-cases into STATEMENT_TYPES.
     */
    private static JSONObject statement(String name, String type, Long flow) {
        return new JSONObject().put("name", name).put("type", new JSONObject().put("name", type)).put("module", "change").put("workflow_id", flow);
    }

    /**
     * Copies each JSON key into a column of the same name. The cast expects the store to return
     * the new id as a Long.
     */
    private static Long add(JSONObject values, String table) {
        Row row = new Row(table);
        values.keySet().forEach(column -> row.set(column, values.get(column)));
        return (Long) Persistence.add(row).get("id");
    }

    /**
     * Builds a top-level request rather than a sub-request, so isInternalReq keeps its default of
     * false.
     */
    private static APIRequest request(Entity entity, EntityOperation operation, Long id, Long userId, String convenienceOperationName, JSONObject input) {
        APIRequest request = new APIRequest(entity, operation);
        request.id = id;
        request.userId = userId;
        request.convenienceOperationName = convenienceOperationName;
        request.inputData = new InputData(input);
        return request;
    }
}
