/*
 * Carries one API call through the handlers as a holder of public, mutable fields that the builder
 * fills in. A SubApiRequest marks a call made inside another one: it takes the parent's user and
 * flags itself as internal, and this is how child records are deleted during an update. Transient
 * values are a per-request map that lets layers pass data to each other.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One API call: the entity and operation, the record (and child record) it names, its input and
 * the user making it. Transient values carry per-request state between the layers.
 */
public class APIRequest {
    public Entity entity;
    public EntityOperation operation;
    // "" when the call names no convenience operation, else e.g. "_metainfo".
    public String convenienceOperationName = "";
    /**
     * Defaults to empty input, so handlers can call getInputJSON without a null check.
     */
    public InputData inputData = new InputData(new JSONObject());
    public Long userId;
    public boolean isInternalReq = false;
    /**
     * On a GET, a null id means a list request.
     */
    public Long id;
    // A child record (e.g. scheduled_timer) added or deleted through its parent record.
    public Entity childEntity;
    public Long childId;
    /**
     * A plain HashMap, not synchronized. Null keys and values are allowed.
     */
    private final Map<String, Object> transientValues = new HashMap<>();

    public APIRequest(Entity entity, EntityOperation operation) {
        this.entity = entity;
        this.operation = operation;
    }

    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }

    public boolean isSubRequest() {
        return false;
    }

    /**
     * A request made while handling another one, on behalf of the same user.
     */
    public static class SubApiRequest extends APIRequest {
        private final APIRequest parentRequest;

        public SubApiRequest(APIRequest parentRequest, Entity entity, EntityOperation operation) {
            super(entity, operation);
            this.parentRequest = parentRequest;
            // The user is copied once here, so a later change to the parent's userId is not seen
            // by this request.
            this.userId = parentRequest.userId;
            this.isInternalReq = true;
        }

        public APIRequest getParentRequest() {
            return parentRequest;
        }

        @Override
        public boolean isSubRequest() {
            return true;
        }
    }
}
