package com.calvodex.sdpod.v3api.message;

/**
 * Messages returned with a record's response; the workflow layer only holds one.
 */
public class EntityMessages {
}
