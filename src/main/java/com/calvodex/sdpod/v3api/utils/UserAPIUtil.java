/*
 * One shared instance serves user lookups in persistence. A role id is resolved to its name by
 * reading the matching AaaRole row.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.SDPAPIException;

public class UserAPIUtil {
    private static final UserAPIUtil INSTANCE = new UserAPIUtil();

    public static UserAPIUtil getInstance() {
        return INSTANCE;
    }

    // Name of the role row; throws for an unknown role.
    public String getRoleName(Long roleId) throws SDPAPIException {
        Row role = Persistence.getRow("AaaRole", roleId);
        if (role == null) {
            // An unknown id reaches the caller as this exception with code 4007, never as a null
            // name.
            throw new SDPAPIException("api.role.not.found", 4007);
        }
        return (String) role.get("name");
    }
}
