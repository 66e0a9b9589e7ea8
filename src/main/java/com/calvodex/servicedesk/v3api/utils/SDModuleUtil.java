/*
 * Finds modules among the registered entities: by name through Entity.getByName, and by id by
 * scanning Entity.getAll.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.entity.SDModule;

public class SDModuleUtil {

    // Null when the name is not a module's.
    public static SDModule getModuleDetails(String moduleName) {
        Entity entity = Entity.getByName(moduleName);
        return entity instanceof SDModule ? (SDModule) entity : null;
    }

    // Null when no module has that id.
    public static SDModule getModuleDetails(Long moduleId) {
        // A null id matches nothing, and when two modules share an id, the first in getAll's order
        // wins.
        return (SDModule) Entity.getAll().stream()
                .filter(entity -> entity instanceof SDModule && ((SDModule) entity).getModuleId().equals(moduleId))
                .findFirst().orElse(null);
    }
}
