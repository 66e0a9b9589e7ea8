/*
 * Callback pair invoked around each record write with the same kind of event; both may throw.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * Told by the entity handler before and after each write of its entity's records.
 */
public interface EntityListener {

    void beforeDBEvent(EntityEvent e) throws Exception;

    void afterDBEvent(EntityEvent e) throws Exception;
}
