// Stands in for the host framework.
package com.zoho.mickey.ds;

import com.adventnet.ds.query.*;

import java.sql.*;
import java.util.stream.*;

public record Records(SelectQuery query, Connection connection) {

    public static Records query(SelectQuery query) {
        return new Records(query, null);
    }

    public Records connection(Connection connection) {
        return new Records(query, connection);
    }

    public Stream<Record> stream() throws SQLException {
        Stream.Builder<Record> records = Stream.builder();
        try (PreparedStatement statement = connection.prepareStatement(query.toSQL())) {
            if (query.getCriteria() != null) {
                statement.setObject(1, query.getCriteria().value());
            }
            ResultSet result = statement.executeQuery();
            while (result.next()) {
                Record record = new Record();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    record.put(result.getMetaData().getColumnLabel(i), result.getObject(i));
                }
                records.add(record);
            }
        }
        return records.build();
    }
}
