/*
 * Kinds of record write that an EntityEvent reports.
 */
package com.calvodex.sdpod.v3api.listener;

public enum EventType {
    ADD, UPDATE, DELETE
}
