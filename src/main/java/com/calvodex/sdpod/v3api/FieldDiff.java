/*
 * Records one column that changed in an update. The handler collects these to validate the changed
 * names and to fill the diff array of the history row.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * One changed field of a record: its name and its old and new values.
 */
public class FieldDiff {
    private final String fieldOrColName;
    private final Object oldValue;
    private final Object newValue;

    public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
        this.fieldOrColName = fieldOrColName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldOrColName() {
        return fieldOrColName;
    }

    public JSONObject toJSONObject() {
        // A null old or new value is left out of the JSON, because JSONObject.put with a null
        // value removes the key.
        return new JSONObject().put("field", fieldOrColName).put("old_value", oldValue).put("new_value", newValue);
    }
}
