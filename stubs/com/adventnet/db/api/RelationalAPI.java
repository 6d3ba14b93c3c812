// Stands in for the host framework: H2 at system property db.url, creating missing tables.
package com.adventnet.db.api;

import java.sql.*;

public final class RelationalAPI {

    public static RelationalAPI getInstance() {
        return new RelationalAPI();
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:mem:dr;DB_CLOSE_DELAY=-1") + ";NON_KEYWORDS=KEY,VALUE;"
                + "INIT=CREATE TABLE IF NOT EXISTS FOSNodeDetails (IP VARCHAR PRIMARY KEY, BUILDNUMBER BIGINT)\\;RUNSCRIPT FROM 'classpath:/dr-schema.sql'");
    }
}
