/*
 * Describes an API entity: its names, table, optional history table, bean class, fields,
 * convenience operations, child collections and listeners. It also keeps a process-wide registry
 * of entities by name. The static block loads every definition from entities.json when the class
 * first loads, which is before any host registration, so a later register of the same name
 * replaces the built-in entity. Each getHandler call builds a new handler, which reads the
 * entity's fields, listeners and children to validate input, fire events and delete dropped
 * children.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.DynamicEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An entity of the API and the registry of all of them. The built-in entities come from
 * entities.json; modules are registered by the host.
 */
public class Entity {
    /**
     * Keyed by singular name. A ConcurrentHashMap lets threads register and look up entities at
     * the same time.
     */
    private static final Map<String, Entity> ENTITIES = new ConcurrentHashMap<>();

    protected final String name;
    protected final String pluralName;
    protected final String tableName;
    protected final String historyTable;
    private final String beanClass;
    private final List<EntityListener> listeners = new ArrayList<>();
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final List<String> operations = new ArrayList<>();
    private final Map<String, String> children = new LinkedHashMap<>();

    static {
        JSONObject definitions = readResource("/entities.json");
        // A missing or malformed file makes readResource throw IllegalStateException, which fails
        // class initialisation and so every later use of Entity.
        definitions.keySet().forEach(entityName -> register(new Entity(entityName, definitions.getJSONObject(entityName))));
    }

    public Entity(String name, JSONObject definition) {
        this.name = name;
        // plural, table and fields are required, since getString and getJSONObject throw
        // JSONException when they are absent; the other keys have defaults.
        this.pluralName = definition.getString("plural");
        this.tableName = definition.getString("table");
        this.historyTable = definition.optString("history_table", null);
        // Without a bean key, records are plain EntityBeanObject. The class name is resolved only
        // when newBean runs, so a wrong name fails there rather than here.
        this.beanClass = definition.optString("bean", EntityBeanObject.class.getName());
        JSONObject fieldDefinitions = definition.getJSONObject("fields");
        fieldDefinitions.keySet().forEach(field -> fields.put(field, new Field(this, field, fieldDefinitions.getJSONObject(field))));
        definition.optJSONArray("operations", new JSONArray()).forEach(op -> operations.add(op.toString()));
        JSONObject childDefinitions = definition.optJSONObject("children", new JSONObject());
        childDefinitions.keySet().forEach(field -> children.put(field, childDefinitions.getString(field)));
        try {
            for (Object listener : definition.optJSONArray("listeners", new JSONArray())) {
                // Each listener class needs an accessible no-argument constructor. One instance
                // per listener serves every event of this entity.
                listeners.add((EntityListener) Class.forName(listener.toString()).getDeclaredConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Listener of " + name + " cannot be created", e);
        }
    }

    public static JSONObject readResource(String path) {
        try (InputStream in = Entity.class.getResourceAsStream(path)) {
            return new JSONObject(new JSONTokener(in));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }

    public static Entity getByName(String name) {
        // A null name gives null, instead of the NullPointerException that ConcurrentHashMap.get
        // would throw.
        return name == null ? null : ENTITIES.get(name);
    }

    public static void register(Entity entity) {
        ENTITIES.put(entity.getName(), entity);
    }

    public static List<Entity> getAll() {
        // Returns a copy in no set order, so callers cannot change the registry through it.
        return new ArrayList<>(ENTITIES.values());
    }

    public String getName() {
        return name;
    }

    public String getPluralName() {
        return pluralName;
    }

    // For plural name "changes" the path is "/changes".
    public String getPath() {
        return "/" + pluralName;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isHistoryNeeded() {
        // History is on exactly when the definition names a history_table.
        return historyTable != null;
    }

    public String getHistoryTable() {
        return historyTable;
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    public List<EntityListener> getListeners() {
        return listeners;
    }

    // The convenience operations a record links to.
    public List<String> getOperations() {
        return operations;
    }

    // Collection fields whose elements are ids of child records, e.g. "statements" of a workflow.
    public Map<String, String> getChildren() {
        // Maps each collection field to the name of its child entity.
        return children;
    }

    public EntityBeanObject newBean() {
        try {
            // Creates a new instance on each call, so no two records share a bean.
            return (EntityBeanObject) Class.forName(beanClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Bean of " + name + " cannot be created", e);
        }
    }

    public DynamicEntityHandler getHandler() {
        // Creates a new handler on each call; a handler holds no state beyond its entity.
        return new DynamicEntityHandler(this);
    }
}
