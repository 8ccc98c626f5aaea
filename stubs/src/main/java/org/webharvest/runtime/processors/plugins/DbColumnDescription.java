// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.processors.plugins;

/**
 * Name and java.sql.Types code of one column of a row.
 */
public class DbColumnDescription {

    private final String name;
    private final int type;

    public DbColumnDescription(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }
}
