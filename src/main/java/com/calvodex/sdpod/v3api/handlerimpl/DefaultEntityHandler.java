/*
 * Adds logging of failed operations on top of PreDefaultEntityHandler; handlers call handleError
 * and then rethrow.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.workflow.WFLogger;

/**
 * Handler base with the generic error handling.
 */
public abstract class DefaultEntityHandler extends PreDefaultEntityHandler {
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(DefaultEntityHandler.class.getSimpleName());

    // Logs the failure; the caller still gets the exception.
    protected void handleError(APIRequest apiRequest, Exception exception) {
        // The operation and convenience name are joined with no space between them, e.g. UPDATE
        // with "_history" logs "UPDATE_history".
        WF_LOGGER.logSevere("Operation " + apiRequest.operation + apiRequest.convenienceOperationName + " failed on " + apiRequest.entity.getName(), exception);
    }
}
