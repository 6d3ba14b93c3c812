// Stands in for the host framework.
package com.adventnet.ds.query;

public record Table(String name) {

    public static Table getTable(String name) {
        return new Table(name);
    }
}
