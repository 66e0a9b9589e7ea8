/*
 * Carries one record write to listeners. The event type is fixed at construction, while the new
 * bean, old bean and request are public fields that any holder may replace.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * One write of a record: the record after it (null on delete), before it (null on add) and the
 * request making it.
 */
public class EntityEvent {
    public EntityBeanObject new_beanobj;
    public EntityBeanObject old_ro_beanobj;
    public APIRequest request;
    /**
     * Final and set only in the constructor, unlike the three public fields.
     */
    private final EventType type;

    public EntityEvent(EventType type, EntityBeanObject newBean, EntityBeanObject oldBean, APIRequest request) {
        this.type = type;
        this.new_beanobj = newBean;
        this.old_ro_beanobj = oldBean;
        this.request = request;
    }

    public EventType getType() {
        return type;
    }
}
