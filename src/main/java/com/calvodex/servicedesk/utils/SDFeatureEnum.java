/*
 * Names module features; name().toLowerCase() gives the key a module stores, such as workflow.
 */
package com.calvodex.servicedesk.utils;

/**
 * Features a module can turn on; a module names each by its lower-cased name.
 */
public enum SDFeatureEnum {
    WORKFLOW
}
