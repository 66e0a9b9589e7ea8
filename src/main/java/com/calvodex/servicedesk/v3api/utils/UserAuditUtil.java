/*
 * Writes one UserAuditLog row for each convenience operation request, through a single shared
 * instance.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;

public class UserAuditUtil {
    private static final UserAuditUtil INSTANCE = new UserAuditUtil();

    public static UserAuditUtil getInstance() {
        return INSTANCE;
    }

    // Records who ran which convenience operation on which record; a request without one is not audited.
    public void addUserAuditLogEntryForAPIConvenienceOperation(APIRequest request) {
        // The name must not be null; an empty name means there is no convenience operation, and
        // nothing is written.
        if (request.convenienceOperationName.isEmpty()) {
            return;
        }
        Row auditRow = new Row("UserAuditLog");
        auditRow.set("user_id", request.userId);
        auditRow.set("entity", request.entity.getName());
        auditRow.set("record_id", request.id);
        auditRow.set("operation", request.convenienceOperationName);
        // The time is epoch milliseconds, taken at write time.
        auditRow.set("time", System.currentTimeMillis());
        Persistence.add(auditRow);
    }
}
