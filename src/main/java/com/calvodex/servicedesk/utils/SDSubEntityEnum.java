/*
 * Maps each sub-entity constant to the module field that holds it; the field may differ from the
 * constant, as tasks does for TASK.
 */
package com.calvodex.servicedesk.utils;

/**
 * Sub-entities a module can hold, by the field that names them in the module.
 */
public enum SDSubEntityEnum {
    SCHEDULED_TIMER("scheduled_timer"),
    TASK("tasks");

    private final String fieldName;

    SDSubEntityEnum(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
