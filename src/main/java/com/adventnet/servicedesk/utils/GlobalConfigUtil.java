/*
 * Reads one global setting from the GlobalConfig table, matching both PARAMETER and CATEGORY, and
 * returns its PARAMVALUE as an int through one shared instance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.List;

/**
 * Global settings, rows of GlobalConfig by PARAMETER and CATEGORY.
 */
public class GlobalConfigUtil {
    /**
     * Built eagerly when the class loads; the class keeps no state, so every caller shares this
     * one instance.
     */
    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    public static GlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    // Throws when no such setting exists.
    public int getGlobalConfigValueAsInt(String parameter, String category) throws SDPAPIException {
        List<Row> rows = Persistence.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, Criteria.EQUAL)));
        if (rows.isEmpty()) {
            throw new SDPAPIException("api.global.config.not.found", 4007);
        }
        // Only the first matching row is read. The value goes through String.valueOf, so a null
        // value becomes the text "null", and that or any non-numeric value ends in
        // NumberFormatException rather than SDPAPIException.
        return Integer.parseInt(String.valueOf(rows.get(0).get("PARAMVALUE")));
    }
}
