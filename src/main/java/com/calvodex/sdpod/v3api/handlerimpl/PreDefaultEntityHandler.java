/*
 * Defines what every entity handler must do, which is to turn one API request into its result. It
 * also names the built-in operations that all entities answer.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;

/**
 * Root of the entity handlers: one API request in, its result out.
 */
public abstract class PreDefaultEntityHandler {

    // Operations every entity serves, named in a request as "_" + the lower-cased name.
    public enum DefaultOperations {
        METAINFO, HISTORY, ALLOWED_VALUES;

        public String getOperationName() {
            // For example, ALLOWED_VALUES gives "_allowed_values".
            return "_" + name().toLowerCase();
        }
    }

    public abstract APIResult handleOperation(APIRequest apiRequest) throws Exception;
}
