// Stand-in for the maker's database layer (not served by any registry): in-memory tables of rows,
// each row keyed by its "id" column, which add() assigns when it is missing.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class Persistence {
    private static final Map<String, List<Row>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    public static synchronized Row add(Row row) {
        if (row.get("id") == null) {
            row.set("id", nextId());
        }
        TABLES.computeIfAbsent(row.getTableName(), table -> new ArrayList<>()).add(row);
        return row;
    }

    // A fresh id, unique across the tables.
    public static synchronized long nextId() {
        return NEXT_ID.getAndIncrement();
    }

    // Rows of the table matching the criteria; all rows when criteria is null.
    public static synchronized List<Row> get(String tableName, Criteria criteria) {
        return TABLES.getOrDefault(tableName, new ArrayList<>()).stream()
                .filter(row -> criteria == null || criteria.matches(row))
                .collect(Collectors.toList());
    }

    public static synchronized Row getRow(String tableName, Object id) {
        return get(tableName, null).stream()
                .filter(row -> String.valueOf(row.get("id")).equals(String.valueOf(id)))
                .findFirst().orElse(null);
    }

    // Replaces the row of the same table and id.
    public static synchronized void update(Row row) {
        List<Row> tableRows = TABLES.get(row.getTableName());
        Row old = getRow(row.getTableName(), row.get("id"));
        tableRows.set(tableRows.indexOf(old), row);
    }

    public static synchronized int delete(String tableName, Criteria criteria) {
        List<Row> matched = get(tableName, criteria);
        TABLES.getOrDefault(tableName, new ArrayList<>()).removeAll(matched);
        return matched.size();
    }

    public static synchronized void clear() {
        TABLES.clear();
    }
}
