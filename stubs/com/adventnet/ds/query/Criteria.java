// Stand-in for the maker's persistence library (not served by any registry): a condition on rows,
// column equal (comparator 0) to a value, optionally ANDed with other criteria.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Criteria {
    public static final int EQUAL = 0;

    private final Column column;
    private final Object value;
    private final int comparator;
    private final List<Criteria> andCriteria = new ArrayList<>();

    public Criteria(Column column, Object value, int comparator) {
        if (comparator != EQUAL) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    public Criteria and(Criteria other) {
        Criteria merged = new Criteria(column, value, comparator);
        merged.andCriteria.addAll(andCriteria);
        merged.andCriteria.add(other);
        return merged;
    }

    // Numbers compare by value whatever their boxed type.
    public boolean matches(Row row) {
        Object rowValue = row.get(column.getColumnName());
        boolean equal = rowValue instanceof Number && value instanceof Number
                ? ((Number) rowValue).longValue() == ((Number) value).longValue()
                : Objects.equals(rowValue, value);
        return equal && andCriteria.stream().allMatch(criteria -> criteria.matches(row));
    }
}
