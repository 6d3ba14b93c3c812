// Stands in for the host framework.
package com.adventnet.persistence;

import com.adventnet.db.api.*;
import com.adventnet.ds.query.*;

import java.sql.*;

public final class DataAccess {

    private static final String DUPLICATE_KEY = "23505";

    public static void add(InsertQueryImpl query) throws DataAccessException {
        for (Row row : query.rows()) {
            execute("INSERT INTO " + row.tableName() + " SET " + String.join(" = ?, ", row.values().keySet()) + " = ?", query.condition() != null, row.values().values().toArray());
        }
    }

    public static void delete(DeleteQuery query) throws DataAccessException {
        delete(query.getTableName(), query.getCriteria());
    }

    public static void delete(String tableName, Criteria criteria) throws DataAccessException {
        execute("DELETE FROM " + tableName + criteria.toSQL(), false, criteria.value());
    }

    private static void execute(String sql, boolean ignoreDuplicate, Object... values) throws DataAccessException {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        } catch (SQLException exception) {
            if (!ignoreDuplicate || !DUPLICATE_KEY.equals(exception.getSQLState())) {
                throw new DataAccessException(exception);
            }
        }
    }
}
