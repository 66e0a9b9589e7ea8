/*
 * Wraps the list_info of a list request. A missing object becomes an empty one, so the reads below
 * never see null.
 */
package com.calvodex.sdpod.v3api;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info of a list request.
 */
public class ListInfo {
    private final JSONObject listInfoJSON;

    public ListInfo(JSONObject listInfoJSON) {
        this.listInfoJSON = listInfoJSON != null ? listInfoJSON : new JSONObject();
    }

    // The fields_required names, or null when the caller asked for none.
    public List<String> getRequiredFields() {
        JSONArray fields = listInfoJSON.optJSONArray("fields_required");
        // Each entry is turned into a string. An empty array gives an empty list, which makes list
        // results keep only their ids.
        return fields == null ? null : fields.toList().stream().map(Object::toString).collect(Collectors.toList());
    }

    public JSONObject toJSONObject() {
        return listInfoJSON;
    }
}
