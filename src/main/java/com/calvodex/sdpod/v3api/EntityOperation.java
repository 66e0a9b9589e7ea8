/*
 * Lists the four base operations the handler dispatches on; a GET without an id serves a list.
 */
package com.calvodex.sdpod.v3api;

public enum EntityOperation {
    GET, ADD, UPDATE, DELETE
}
