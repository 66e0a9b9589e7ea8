/*
 * Holds one sub-entity's field name, built by SDModule from each entry of the definition's
 * sub_entities.
 */
package com.calvodex.servicedesk.v3api.entity;

/**
 * A sub-entity a module holds, by its field name.
 */
public class SubEntity {
    private final String fieldName;

    public SubEntity(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
