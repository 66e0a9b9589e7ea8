/*
 * Reads a workflow node's attributes, action, owning module and type; the type comes back as a
 * WFStatement.STATEMENT_TYPES constant.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A flow_statement record: a node of a workflow, with its type, attributes and action.
 */
public class FlowStatementBean extends EntityBeanObject {

    public JSONArray getAttributes() {
        return optJSONArray("attributes");
    }

    public WFStatement.STATEMENT_TYPES getType() {
        // Throws when type or its name is missing, or when the upper-cased name matches no
        // constant. For example, the name "state" is looked up as STATE.
        return WFStatement.STATEMENT_TYPES.valueOf(getJSONObject("type").getString("name").toUpperCase());
    }

    public JSONObject getAction() {
        return optJSONObject("action");
    }

    public String getModuleName() {
        return optString("module", null);
    }
}
