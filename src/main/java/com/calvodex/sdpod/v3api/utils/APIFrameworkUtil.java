/*
 * Combines two query criteria with AND, treating null as no restriction; when both are null the
 * result is null.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;

public class APIFrameworkUtil {

    // AND of the two; either may be null.
    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        if (first == null) {
            return second;
        }
        return second == null ? first : first.and(second);
    }
}
