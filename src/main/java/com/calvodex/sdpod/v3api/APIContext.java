/*
 * Keeps the API request being served on each thread in a ThreadLocal, so code deep in a call can
 * reach the request and its user without being passed them. DynamicEntityHandler sets it and puts
 * the caller's request back afterwards.
 */
package com.calvodex.sdpod.v3api;

/**
 * The API request being handled on the current thread; the entity handler sets it.
 */
public class APIContext {
    private static final ThreadLocal<APIRequest> API_REQUEST = new ThreadLocal<>();

    public static APIRequest getAPIRequest() {
        return API_REQUEST.get();
    }

    /**
     * Setting null makes get return null, which is how an empty context is restored.
     */
    public static void setAPIRequest(APIRequest apiRequest) {
        API_REQUEST.set(apiRequest);
    }
}
