package com.calvodex.sdpod.v3api.rule;

/**
 * Holds the values that a rule or condition is evaluated against.
 */
public interface VariableHolder {
}
