/*
 * Builds a tree of fields from a JSON definition: each nested "fields" object becomes child Field
 * objects that share the same entity, at any depth. getMetaInfo gives the definition without those
 * children, and the handler adds filtered child metainfo back.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A field of an entity as its definition gives it: type, lookup entity, child fields and the rest
 * of its metainfo.
 */
public class Field {
    private final Entity entity;
    private final String name;
    private final JSONObject definition;
    private final Map<String, Field> childFields = new LinkedHashMap<>();

    public Field(Entity entity, String name, JSONObject definition) {
        this.entity = entity;
        this.name = name;
        this.definition = definition;
        JSONObject children = definition.optJSONObject("fields");
        if (children != null) {
            // The recursion follows the nesting, so grandchildren sit under their own parent
            // field.
            children.keySet().forEach(child -> childFields.put(child, new Field(entity, child, children.getJSONObject(child))));
        }
    }

    public String getName() {
        return name;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isCollection() {
        // False when multiple is absent.
        return definition.optBoolean("multiple");
    }

    public String getLookupEntity() {
        return definition.optString("lookup_entity", null);
    }

    public Map<String, Field> getChildFields() {
        return childFields;
    }

    // The field's metainfo without its child fields.
    public JSONObject getMetaInfo() {
        // The copy is made through the JSON text, so removing "fields" leaves the stored
        // definition intact.
        JSONObject metaInfo = new JSONObject(definition.toString());
        metaInfo.remove("fields");
        return metaInfo;
    }
}
