// Stand-in for the maker's persistence library (not served by any registry): a table and the
// criteria that its selected rows match.
package com.adventnet.ds.query;

public class SelectQuery {
    private final String tableName;
    private Criteria criteria;

    public SelectQuery(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }
}
