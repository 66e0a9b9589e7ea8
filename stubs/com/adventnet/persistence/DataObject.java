// Stand-in for the maker's persistence library (not served by any registry): rows grouped by table.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject {
    private final Map<String, List<Row>> rows = new LinkedHashMap<>();

    public void addRow(Row row) {
        rows.computeIfAbsent(row.getTableName(), table -> new ArrayList<>()).add(row);
    }

    // The first row of the table, or null when it has none.
    public Row getRow(String tableName) {
        List<Row> tableRows = rows.get(tableName);
        return tableRows == null || tableRows.isEmpty() ? null : tableRows.get(0);
    }
}
