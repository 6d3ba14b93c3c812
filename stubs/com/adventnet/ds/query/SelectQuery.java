// Stands in for the host framework.
package com.adventnet.ds.query;

public class SelectQuery {

    private final Table table;

    private String columns;

    private Criteria criteria;

    SelectQuery(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        columns = columns == null ? column.name() : columns + ", " + column.name();
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String toSQL() {
        return "SELECT " + columns + " FROM " + table.name() + (criteria == null ? "" : criteria.toSQL());
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
