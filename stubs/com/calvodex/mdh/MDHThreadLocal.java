// Stand-in for the hosting platform's multi-portal context (not served by any registry): the
// portal id of the current thread: the settings' portal.id until the host sets another.
package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class MDHThreadLocal {
    private static final ThreadLocal<Long> HELPDESK = ThreadLocal.withInitial(() -> Long.valueOf(ServiceDeskUtil.SETTINGS.getProperty("portal.id")));

    public static Long getHelpdesk() {
        return HELPDESK.get();
    }

    public static void setHelpdesk(Long portalId) {
        HELPDESK.set(portalId);
    }
}
