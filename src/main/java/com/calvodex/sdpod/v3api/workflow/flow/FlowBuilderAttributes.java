/*
 * Maps the JSON name of a flow statement attribute to its enum kind.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import org.json.JSONObject;

/**
 * The kinds of attribute a flow statement carries.
 */
public class FlowBuilderAttributes {

    public enum FLOW_STATEMENT_ATTRIBUTES {
        CRITERIA, MANDATORY_FIELDS, ROLES, DURATION;

        // The kind named by the attribute's "name", e.g. {"name":"mandatory_fields"}.
        public static FLOW_STATEMENT_ATTRIBUTES getValueFromJSON(JSONObject attribute) {
            // The name is upper-cased before valueOf, so "duration" and "Duration" both give
            // DURATION; an unknown name throws IllegalArgumentException.
            return valueOf(attribute.getString("name").toUpperCase());
        }
    }
}
