// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.variables;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A value produced by an element of a bot config; text is UTF-8 both ways.
 */
public abstract class Variable {

    public abstract Object getWrappedObject();

    public abstract List toList();

    @Override
    public String toString() {
        Object value = getWrappedObject();
        if (value == null) {
            return "";
        }
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
    }

    public byte[] toBinary() {
        Object value = getWrappedObject();
        return value instanceof byte[] ? (byte[]) value : toString().getBytes(StandardCharsets.UTF_8);
    }

    public boolean isEmpty() {
        return toBinary().length == 0;
    }
}
