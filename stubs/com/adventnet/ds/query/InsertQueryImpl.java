// Stands in for the host framework.
package com.adventnet.ds.query;

import com.adventnet.persistence.*;

import java.util.*;

public record InsertQueryImpl(String tableName, int rowCount, Condition condition, List<Row> rows) {

    public enum Condition {
        ON_DUPLICATE_PK_IGNORE
    }

    public InsertQueryImpl(String tableName, int rowCount, Condition condition) {
        this(tableName, rowCount, condition, new ArrayList<>());
    }

    public void addRow(Row row) {
        rows.add(row);
    }
}
