/*
 * Decides whether the workflow's login user meets a role rule: role names resolved from the user
 * role IDs go to ServiceDeskUtil, which checks the user against them, needing all or any of them
 * according to shouldHaveAll. If that check fails, the user passes by appearing in the user IDs
 * resolved for any org role. Each constructor fills one list and leaves the other empty, and the
 * condition always reports itself read-only.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class UserRoleCondition implements WorkFlowCondition{

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(UserRoleCondition.class.getSimpleName());

    protected List<Long> userRoles = new ArrayList<>();

    protected List<Long> orgRoles = new ArrayList<>();

    protected boolean shouldHaveAll = false;

    /**
     * orgRoles keeps its empty default, so the org-role loop in evaluate does nothing for this
     * instance.
     */
    public UserRoleCondition(final List<Long> userRoles, final boolean shouldHaveAll) {
        this.userRoles = userRoles;
        this.shouldHaveAll = shouldHaveAll;
    }

    /**
     * shouldHaveAll stays false and userRoles stays empty, so only the org-role loop decides.
     */
    public UserRoleCondition(List<Long> orgRoles) {
        this.orgRoles = orgRoles;
    }

    @Override
    public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
        if (!userRoles.isEmpty()){
            List<String> userRoleNames = userRoles.stream()
                    .map(role -> {
                        try {
                            return UserAPIUtil.getInstance().getRoleName(role);
                        } catch (Exception e){
                            WF_LOGGER.logSevere("Exception while fetching role name.", e);
                            // A failed lookup leaves null in the list, and that null is passed on
                            // in the array of role names.
                            return null;
                        }
                    })
                    .collect(Collectors.toList());
            // A false result does not end the check; control falls through to the org roles.
            if (ServiceDeskUtil.getInstance()
                    .isUserContainsRole(userRoleNames.toArray(new String[0]), workFlowExecutionIO.loginUserID, shouldHaveAll)){
                return true;
            }
        }
        for (final Long orgRole: orgRoles) {
            // bindings must be an EntityDOHolder or this cast throws ClassCastException.
            final List<Long> userIDs = WorkFlowRuleUtil.getInstance(workFlowExecutionIO.currentEntityName).get().getUserIdsForOrgRole(orgRole, (EntityDOHolder) bindings, workFlowExecutionIO);
            // The first org role whose resolved users include the login user ends the check with
            // true.
            if (userIDs.contains(workFlowExecutionIO.loginUserID)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public WorkFlowCondition markAsReadOnly(boolean readonly) {
        return this;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public List<Long> getUserRoles() {
        return userRoles;
    }

    public List<Long> getOrgRoles() {
        return orgRoles;
    }

    public boolean isShouldHaveAll() {
        return shouldHaveAll;
    }

    @Override
    public String toString(){
        return toJSONObject().toString();
    }

}
