/*
 * Per-entity workflow settings plus the list of workflow types. Each type ties a module feature
 * name to the table that stores that type's records.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import java.util.ArrayList;
import java.util.List;

/**
 * An entity's workflow settings.
 */
public class WorkFlowConfig {
    /**
     * Starts empty and can only be filled through the list the getter returns.
     */
    private final List<String> applyForExtendedEntities = new ArrayList<>();

    // Entities beside the configured one that its workflows also apply to.
    public List<String> getApplyForExtendedEntities() {
        // Returns the live list, so anything a caller adds changes this config.
        return applyForExtendedEntities;
    }

    /**
     * A kind of workflow: the feature that turns it on in a module and the table of its records.
     */
    public enum WorkFlowType {
        FLOW_BUILDER("workflow", "Flow_Builder");

        private final String featureNameInMCP;
        private final String tableName;

        WorkFlowType(String featureNameInMCP, String tableName) {
            this.featureNameInMCP = featureNameInMCP;
            this.tableName = tableName;
        }

        public String getFeatureNameInMCP() {
            return featureNameInMCP;
        }

        public String getTableName() {
            return tableName;
        }

        // Null when no workflow type has that feature name.
        public static WorkFlowType getWFTypeByFeatureNameInMCP(String featureName) {
            for (WorkFlowType type : values()) {
                // Scans every type in turn. A null featureName never matches, because equals is
                // called on the stored name.
                if (type.featureNameInMCP.equals(featureName)) {
                    return type;
                }
            }
            return null;
        }
    }
}
