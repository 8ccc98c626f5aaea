// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.variables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.webharvest.utils.CommonUtil;

/**
 * Wraps one object; a wrapped collection lists its elements.
 */
public class NodeVariable extends Variable {

    private final Object data;

    public NodeVariable(Object data) {
        this.data = data;
    }

    @Override
    public Object getWrappedObject() {
        return data;
    }

    @Override
    public List toList() {
        List<Variable> result = new ArrayList<>();
        if (data instanceof Collection) {
            for (Object element : (Collection<?>) data) {
                result.add(CommonUtil.createVariable(element));
            }
        } else if (data != null) {
            result.add(this);
        }
        return result;
    }
}
