package com.calvodex.sdpod.v3api.workflow.signal;

/**
 * A signal one record's workflow sends for others to wait on.
 */
public class Signal {
}
