// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.utils;

import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

public final class CommonUtil {

    private CommonUtil() {
    }

    public static String nvl(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * true, yes, on and 1 give true; false, no, off and 0 give false; anything else the default.
     */
    public static boolean getBooleanValue(String value, boolean defaultValue) {
        if (value != null) {
            switch (value.trim().toLowerCase()) {
                case "true": case "yes": case "on": case "1":
                    return true;
                case "false": case "no": case "off": case "0":
                    return false;
                default:
            }
        }
        return defaultValue;
    }

    public static Variable createVariable(Object value) {
        if (value == null) {
            return EmptyVariable.INSTANCE;
        }
        return value instanceof Variable ? (Variable) value : new NodeVariable(value);
    }
}
