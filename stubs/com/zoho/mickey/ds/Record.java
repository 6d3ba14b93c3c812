// Stands in for the host framework.
package com.zoho.mickey.ds;

import java.util.*;

public class Record extends HashMap<String, Object> {

    public String getString(String columnName) {
        return (String) get(columnName);
    }
}
