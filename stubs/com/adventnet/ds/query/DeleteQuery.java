// Stands in for the host framework.
package com.adventnet.ds.query;

public class DeleteQuery {

    private final String tableName;

    private Criteria criteria;

    DeleteQuery(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String getTableName() {
        return tableName;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
