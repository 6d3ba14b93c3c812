// Stands in for the host framework.
package com.adventnet.ds.query;

public class DeleteQueryImpl extends DeleteQuery {

    public DeleteQueryImpl(String tableName) {
        super(tableName);
    }
}
