/*
 * Builds a module entity from its definition JSON, merged with the module.json defaults before
 * Entity sees it. The module id, features, sub-entities and custom entity type come from the
 * unmerged definition. Feature flags live in one mutable set shared by isFeatureEnabled and
 * setFeatureEnabled, so a toggle affects this object only.
 */
package com.calvodex.servicedesk.v3api.entity;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultModuleHandler;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A module of the service desk: an entity with a module id, features and sub-entities. Every
 * module also has the fields and operations of module.json, and DefaultModuleHandler handles it.
 */
public class SDModule extends Entity {
    private final Long moduleId;
    /**
     * Exact, case-sensitive names; SDFeatureEnum constants are stored lower-cased.
     */
    private final Set<String> features = new HashSet<>();
    /**
     * Keyed by field name in definition order; a repeated name keeps the last entry.
     */
    private final Map<String, SubEntity> subEntities = new LinkedHashMap<>();
    private final CustomModuleConstants.CustomEntityType customEntityType;

    public SDModule(String name, JSONObject definition) {
        super(name, withModuleDefaults(definition));
        this.moduleId = definition.getLong("module_id");
        // The features array is required, so a definition without it throws.
        definition.getJSONArray("features").forEach(feature -> features.add(feature.toString()));
        definition.optJSONArray("sub_entities", new JSONArray()).forEach(sub -> subEntities.put(sub.toString(), new SubEntity(sub.toString())));
        // Defaults to TRANSACTION; an unknown name throws from valueOf.
        this.customEntityType = CustomModuleConstants.CustomEntityType.valueOf(definition.optString("custom_entity_type", "TRANSACTION"));
    }

    private static JSONObject withModuleDefaults(JSONObject definition) {
        JSONObject moduleDefaults = readResource("/module.json");
        // Copies the definition through text, so the caller's object stays untouched.
        // module.json's operations replace the definition's, and its fields are laid over the
        // definition's fields, winning on a shared name; this needs the definition to have fields.
        JSONObject merged = new JSONObject(definition.toString()).put("operations", moduleDefaults.getJSONArray("operations"));
        JSONObject moduleFields = moduleDefaults.getJSONObject("fields");
        moduleFields.keySet().forEach(field -> merged.getJSONObject("fields").put(field, moduleFields.get(field)));
        return merged;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public boolean isFeatureEnabled(String featureName) {
        return features.contains(featureName);
    }

    public void setFeatureEnabled(String featureName, boolean enabled) {
        if (enabled) {
            features.add(featureName);
        } else {
            features.remove(featureName);
        }
    }

    public Map<String, SubEntity> getSubEntities() {
        return subEntities;
    }

    public CustomModuleConstants.CustomEntityType getCustomEntityType() {
        return customEntityType;
    }

    @Override
    public DefaultModuleHandler getHandler() {
        // Each call creates a new handler bound to this module.
        return new DefaultModuleHandler(this);
    }
}
