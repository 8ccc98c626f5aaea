// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.processors.plugins;

import java.util.LinkedHashMap;
import java.util.Map;

import org.webharvest.runtime.variables.NodeVariable;

/**
 * One row of a table: wraps a map of column name to value, in column order.
 */
public class DbRowVariable extends NodeVariable {

    public DbRowVariable(DbColumnDescription[] columnDescriptions, Object[] rowData) {
        super(toMap(columnDescriptions, rowData));
    }

    private static Map<String, Object> toMap(DbColumnDescription[] columnDescriptions, Object[] rowData) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < columnDescriptions.length; i++) {
            row.put(columnDescriptions[i].getName(), rowData[i]);
        }
        return row;
    }
}
