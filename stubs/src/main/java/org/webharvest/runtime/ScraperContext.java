// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime;

import java.util.LinkedHashMap;

import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

/**
 * The variables of one run, by name: the host puts plain objects, elements set variables.
 */
public class ScraperContext extends LinkedHashMap<String, Object> {

    /**
     * The variable of that name, a plain object wrapped in a NodeVariable; null when there is none.
     */
    public Variable getVar(String name) {
        Object value = get(name);
        if (value == null || value instanceof Variable) {
            return (Variable) value;
        }
        return new NodeVariable(value);
    }

    public void setVar(String name, Variable variable) {
        put(name, variable);
    }
}
