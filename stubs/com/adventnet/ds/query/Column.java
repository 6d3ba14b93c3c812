// Stands in for the host framework.
package com.adventnet.ds.query;

public record Column(String tableName, String name) {
}
