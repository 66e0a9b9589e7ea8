/*
 * Base type for internal causes of an operation. Subclasses supply an i18n key, its parameters and
 * a string form, and they may extend the JSON form, which starts empty.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import org.json.JSONObject;

/**
 * Something inside the product, rather than a user, that caused an operation on a record.
 */
public abstract class EntityInternalEvent {

    public EntityInternalEvent() {
    }

    public EntityInternalEvent(JSONObject json) {
    }

    public abstract String getI18NKeyForOperationDescription();

    public abstract String getParamsForOperationDescription();

    public abstract String getEntityInternalEventAsString();

    public JSONObject toJSONObject() {
        return new JSONObject();
    }
}
