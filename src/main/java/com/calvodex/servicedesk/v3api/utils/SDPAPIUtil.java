/*
 * Looks up text by key in the ApplicationResources bundle, which is loaded once when the class
 * initializes.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.ResourceBundle;

public class SDPAPIUtil {
    private static final ResourceBundle STRINGS = ResourceBundle.getBundle("ApplicationResources");

    // Null for a key the bundle lacks.
    public static String getI18NString(String key) {
        return STRINGS.containsKey(key) ? STRINGS.getString(key) : null;
    }
}
