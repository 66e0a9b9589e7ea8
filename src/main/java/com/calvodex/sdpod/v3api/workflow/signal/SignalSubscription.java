package com.calvodex.sdpod.v3api.workflow.signal;

/**
 * A workflow's wait for a signal.
 */
public class SignalSubscription {
}
