// Stands in for the host framework.
package com.adventnet.persistence;

import java.util.*;

public record Row(String tableName, Map<String, Object> values) {

    public Row(String tableName) {
        this(tableName, new LinkedHashMap<>());
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }
}
