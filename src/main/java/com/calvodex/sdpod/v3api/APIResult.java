/*
 * Pairs a JSON answer with an optional HTTP status; when none is given, the status is chosen from
 * the operation.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The JSON answer of an API call and its HTTP status.
 */
public class APIResult {
    private final JSONObject resultJSON;
    private final Integer httpStatusCode;

    public APIResult(JSONObject resultJSON) {
        this(resultJSON, null);
    }

    /**
     * A null status leaves the choice to getFinalHttpStatusCode.
     */
    public APIResult(JSONObject resultJSON, Integer httpStatusCode) {
        this.resultJSON = resultJSON;
        this.httpStatusCode = httpStatusCode;
    }

    public JSONObject getResultJSON() {
        return resultJSON;
    }

    // Without a set status an ADD answers 201 and any other operation 200.
    public int getFinalHttpStatusCode(EntityOperation operation) {
        if (httpStatusCode != null) {
            return httpStatusCode;
        }
        return operation == EntityOperation.ADD ? 201 : 200;
    }
}
