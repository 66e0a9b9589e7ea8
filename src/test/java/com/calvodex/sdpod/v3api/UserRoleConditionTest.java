/*
 * Checks UserRoleCondition against a WorkFlowExecutionIO whose login user changes between
 * evaluations: with a flag it matches the login user's roles, and with a single list of org roles
 * it matches the user a record field names. One record, owned by the technician, is reused
 * throughout.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.condition.UserRoleCondition;

import java.util.List;

import static com.calvodex.sdpod.v3api.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class UserRoleConditionTest {

    @Test
    void passesForTheLoginUsersRolesOrAnOrgRolesUsersOfTheRecord() throws Exception {
        Fixture.setUp(true);
        Long approver = row("AaaRole", "{\"name\":\"Approver\"}");
        Long manager = row("AaaRole", "{\"name\":\"Manager\"}");
        Long both = row("AaaUser", "{\"name\":\"Both\",\"type\":\"technician\",\"roles\":[" + approver + "," + manager + "]}");
        Long one = row("AaaUser", "{\"name\":\"One\",\"type\":\"technician\",\"roles\":[" + approver + "]}");
        WorkFlowExecutionIO io = new WorkFlowExecutionIO();
        io.currentEntityName = "change";
        // Only the owner field matters here; it names the fixture technician.
        EntityDOHolder record = new EntityDOHolder(new JSONObject().put("owner", new JSONObject().put("id", technician)), new JSONObject());

        io.loginUserID = both;
        // With true every listed role is required, so a user holding only Approver fails; with
        // false one matching role is enough, even next to a role id that does not exist.
        assertTrue(new UserRoleCondition(List.of(approver, manager), true).evaluate(io, record));
        io.loginUserID = one;
        assertFalse(new UserRoleCondition(List.of(approver, manager), true).evaluate(io, record));
        assertTrue(new UserRoleCondition(List.of(approver, manager), false).evaluate(io, record));
        assertTrue(new UserRoleCondition(List.of(999999L, approver), false).evaluate(io, record));

        // An org role bound to the owner field passes for the record's owner and fails for anyone
        // else.
        Long owner = row("OrgRole", "{\"name\":\"Change Owner\",\"field\":\"owner\"}");
        io.loginUserID = technician;
        assertTrue(new UserRoleCondition(List.of(owner)).evaluate(io, record));
        io.loginUserID = requester;
        assertFalse(new UserRoleCondition(List.of(owner)).evaluate(io, record));
    }
}
