// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.variables;

import java.util.ArrayList;
import java.util.List;

public class EmptyVariable extends Variable {

    public static final EmptyVariable INSTANCE = new EmptyVariable();

    @Override
    public Object getWrappedObject() {
        return "";
    }

    @Override
    public List toList() {
        return new ArrayList<>();
    }
}
