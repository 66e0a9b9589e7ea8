/*
 * Holds the kinds of record a custom module can keep, as one nested enum.
 */
package com.calvodex.common.util;

public class CustomModuleConstants {

    // What a custom module's records are: transactions (e.g. changes) or configuration data.
    public enum CustomEntityType {
        TRANSACTION, CONFIGURATION
    }
}
