/*
 * Signals an API failure that carries a numeric code and, for invalid-field errors, the names of
 * those fields; toJSONObject gives the failure body.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An API error: its code, the i18n key of its message and the fields it names.
 */
public class SDPAPIException extends Exception {
    private final int code;
    private final List<String> fields;

    /**
     * The message is built from the list, e.g. [a, b] gives "Invalid fields [a, b]".
     */
    public SDPAPIException(int code, List<String> fields) {
        super("Invalid fields " + fields);
        this.code = code;
        this.fields = fields;
    }

    public SDPAPIException(String i18nKey, int code) {
        super(i18nKey);
        this.code = code;
        // Other errors get an empty, mutable list, so getFields never returns null.
        this.fields = new ArrayList<>();
    }

    public int getCode() {
        return code;
    }

    public List<String> getFields() {
        return fields;
    }

    public JSONObject toJSONObject() {
        return new JSONObject().put("status_code", code).put("status", "failed").put("message", getMessage()).put("fields", fields);
    }
}
