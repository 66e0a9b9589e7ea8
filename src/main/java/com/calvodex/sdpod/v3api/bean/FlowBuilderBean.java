/*
 * Gives a workflow record a typed name getter, which returns null when the record has no name.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A workflow record.
 */
public class FlowBuilderBean extends EntityBeanObject {

    public String getName() {
        return optString("name", null);
    }
}
