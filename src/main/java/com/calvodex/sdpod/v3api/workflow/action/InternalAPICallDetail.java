/*
 * Runs an entity operation from inside the workflow by handing a prepared APIRequest straight to
 * the entity's own handler. The builder prepares the request (only deletes are offered), and
 * buildAndInvoke fills in the acting user and calls the handler. Every outcome, including thrown
 * exceptions, comes back as an InternalAPICallResult holding a success flag and JSON.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.WFLogger;

import org.json.JSONObject;

/**
 * An API call the workflow makes internally, through the entity's own handler.
 */
public class InternalAPICallDetail {
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(InternalAPICallDetail.class.getSimpleName());

    public static class InternalAPICallBuilder {
        private final APIRequest apiRequest;

        /**
         * Private, so requests can only come from the static factory methods.
         */
        private InternalAPICallBuilder(APIRequest apiRequest) {
            this.apiRequest = apiRequest;
        }

        public static InternalAPICallBuilder getBuilderForDeleteAPI(Entity entity, Long id) {
            APIRequest apiRequest = new APIRequest(entity, EntityOperation.DELETE);
            apiRequest.id = id;
            // Flags the request as internal; the flag travels with it to the handler.
            apiRequest.isInternalReq = true;
            return new InternalAPICallBuilder(apiRequest);
        }

        // Runs for the current request's user, or the system user outside a request.
        public InternalAPICallResult buildAndInvoke() {
            try {
                APIRequest callerRequest = APIContext.getAPIRequest();
                apiRequest.userId = callerRequest != null ? callerRequest.userId : ServiceDeskUtil.getInstance().getSystemUser();
                // Any exception from the handler lands in the catch below, so no Exception escapes
                // buildAndInvoke.
                return new InternalAPICallResult(true, apiRequest.entity.getHandler().handleOperation(apiRequest).getResultJSON());
            } catch (Exception e) {
                WF_LOGGER.logSevere("Internal API call failed.", e);
                // An SDPAPIException keeps its own JSON form. Any other exception becomes
                // {"status":"failed","message":...} carrying its message, which may be null.
                JSONObject responseStatus = e instanceof SDPAPIException ? ((SDPAPIException) e).toJSONObject() : new JSONObject().put("status", "failed").put("message", e.getMessage());
                // Failures wrap the status under response_status, for example
                // {"response_status":{"status":"failed",...}}.
                return new InternalAPICallResult(false, new JSONObject().put("response_status", responseStatus));
            }
        }
    }

    public static class InternalAPICallResult {
        private final boolean apiCallSuccessfull;
        private final JSONObject resultJSON;

        InternalAPICallResult(boolean apiCallSuccessfull, JSONObject resultJSON) {
            this.apiCallSuccessfull = apiCallSuccessfull;
            this.resultJSON = resultJSON;
        }

        public boolean isAPICallSuccessfull() {
            return apiCallSuccessfull;
        }

        public JSONObject getResultJSON() {
            return resultJSON;
        }
    }
}
