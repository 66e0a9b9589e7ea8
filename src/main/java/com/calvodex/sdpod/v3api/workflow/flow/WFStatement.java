/*
 * Models a workflow graph. Statements are nodes known by id, ports name where a statement is
 * entered or left, and connectors join one statement's port to another's. Connectors are mutable
 * and are filled in through setters after construction, while virtual connectors are built at run
 * time without an id. Each statement type records whether its action belongs to that statement
 * alone.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import org.json.JSONObject;

/**
 * A node of a workflow, and the connectors and ports that join the nodes.
 */
public class WFStatement {
    private final Long id;

    public WFStatement(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    /**
     * Statement types; those whose action is made for the one statement delete it with the statement.
     */
    public enum STATEMENT_TYPES {
        START(false), STATE(false), END(false), IF(false), SWITCH(false), WAIT_FOR(false),
        /**
         * Only the six action-carrying types, from TIMER onward, report true from
         * hasNonReusableAction.
         */
        TIMER(true), FIELD_UPDATE(true), NOTIFICATION(true), WEBHOOK(true), CUSTOM_FUNCTION(true), SDP_ACTION(true);

        private final boolean nonReusableAction;

        STATEMENT_TYPES(boolean nonReusableAction) {
            this.nonReusableAction = nonReusableAction;
        }

        public boolean hasNonReusableAction() {
            return nonReusableAction;
        }
    }

    /**
     * An exit or entry point of a statement, named e.g. "out" or "true".
     */
    public static class Port {
        private final String name;

        public Port(String name) {
            this.name = name;
        }

        // Null for a null JSON.
        public static Port constructPort(JSONObject json) {
            // getString throws when the name is missing, so any non-null port JSON must carry one.
            return json == null ? null : new Port(json.getString("name"));
        }

        public JSONObject toJSONObject() {
            return new JSONObject().put("name", name);
        }
    }

    /**
     * Joins a source statement's port to a target statement's port.
     */
    public static class Connector {
        private final Long id;
        /**
         * Source and target are unset until their setters run, so the getters may return null.
         */
        private WFStatement sourceStatement;
        private WFStatement targetStatement;
        private Port sourcePort;
        private Port targetPort;

        public Connector(Long id) {
            this.id = id;
        }

        // 0 for a connector without an id.
        public Long getId() {
            // A null id becomes 0L, so a VirtualConnector reports 0 and callers need no null
            // check.
            return id != null ? id : 0L;
        }

        public WFStatement getSourceStatement() {
            return sourceStatement;
        }

        public void setSourceStatement(WFStatement sourceStatement) {
            this.sourceStatement = sourceStatement;
        }

        public WFStatement getTargetStatement() {
            return targetStatement;
        }

        public void setTargetStatement(WFStatement targetStatement) {
            this.targetStatement = targetStatement;
        }

        public Port getSourcePort() {
            return sourcePort;
        }

        public void setSourcePort(Port sourcePort) {
            this.sourcePort = sourcePort;
        }

        public Port getTargetPort() {
            return targetPort;
        }

        public void setTargetPort(Port targetPort) {
            this.targetPort = targetPort;
        }
    }

    /**
     * A connector the engine makes while running, stored nowhere and so without an id.
     */
    public static class VirtualConnector extends Connector {

        public VirtualConnector() {
            // Passes a null id, which getId then reports as 0.
            super(null);
        }
    }
}
