// Stand-in for the maker's persistence library (not served by any registry): one row of a table,
// its values by column name.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    // A null value clears the column.
    public void set(String columnName, Object value) {
        if (value == null) {
            values.remove(columnName);
        } else {
            values.put(columnName, value);
        }
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
