/*
 * Answers questions about service desk users from AaaUser rows: their type, the names of their
 * roles and the system user. It also gives the scheme and web URL, loaded once from the
 * sdp.properties classpath resource. The checks that take no user id read the user of the request
 * that APIContext holds for the current thread, so they work only while a handler is serving a
 * request. Role ids stored on a user are turned into names through UserAPIUtil before they are
 * compared.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.json.JSONArray;

/**
 * The service desk's users and roles (rows of AaaUser and AaaRole) and its address (sdp.properties).
 */
public class ServiceDeskUtil {
    /**
     * Filled by the static block when the class loads. The field is public and mutable, so any
     * later change is seen by getScheme and getSDWebUrl.
     */
    public static final Properties SETTINGS = new Properties();
    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

    static {
        // A missing resource gives a null stream. Properties.load then fails with
        // NullPointerException, not the IOException caught below, and in either case class
        // initialisation fails.
        try (InputStream in = ServiceDeskUtil.class.getResourceAsStream("/sdp.properties")) {
            SETTINGS.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    // Whether the current request's user is a technician.
    public boolean isTechnician() {
        // The type is compared ignoring case. When no request is set on this thread, getAPIRequest
        // returns null and reading userId throws NullPointerException.
        return "technician".equalsIgnoreCase(getUserType(APIContext.getAPIRequest().userId));
    }

    public Long getSystemUser() throws SDPAPIException {
        List<Row> systemUsers = Persistence.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "is_system"), true, Criteria.EQUAL));
        if (systemUsers.isEmpty()) {
            throw new SDPAPIException("api.system.user.not.found", 4007);
        }
        // When several rows are flagged is_system, the first one returned wins.
        return ((Number) systemUsers.get(0).get("id")).longValue();
    }

    public String getScheme() {
        return SETTINGS.getProperty("scheme");
    }

    public String getSDWebUrl() {
        return SETTINGS.getProperty("web.url");
    }

    // "requester" or "technician"; null for an unknown user.
    public String getUserType(Long userId) {
        Row user = Persistence.getRow("AaaUser", userId);
        return user == null ? null : (String) user.get("type");
    }

    // Whether the user holds all of the named roles, or any of them.
    public boolean isUserContainsRole(String[] roleNames, Long userId, boolean shouldHaveAll) throws SDPAPIException {
        Row user = Persistence.getRow("AaaUser", userId);
        // A missing user, or one with no roles, counts as holding no roles.
        JSONArray roleIds = user == null || user.get("roles") == null ? new JSONArray() : (JSONArray) user.get("roles");
        List<String> userRoleNames = new ArrayList<>();
        for (Object roleId : roleIds) {
            userRoleNames.add(UserAPIUtil.getInstance().getRoleName(((Number) roleId).longValue()));
        }
        List<String> names = Arrays.stream(roleNames).collect(Collectors.toList());
        // With shouldHaveAll, an empty roleNames array is always satisfied; without it, an empty
        // array never is. Example: a user with [SDAdmin] asked about [SDAdmin, Tech] gives false
        // for all and true for any.
        return shouldHaveAll ? userRoleNames.containsAll(names) : names.stream().anyMatch(userRoleNames::contains);
    }

    public boolean isUserContainsRoleInAPIContext(String roleName) throws SDPAPIException {
        // Requires all of one role, so the answer is simply whether the current request's user
        // holds roleName.
        return isUserContainsRole(new String[]{roleName}, APIContext.getAPIRequest().userId, true);
    }
}
