// Stands in for the host framework; comparator 0 is equal.
package com.adventnet.ds.query;

public record Criteria(Column column, Object value, int comparator) {

    public String toSQL() {
        return " WHERE " + column.name() + " = ?";
    }
}
