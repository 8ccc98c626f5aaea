// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.variables;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of variables; its text and bytes are those of its items joined.
 */
public class ListVariable extends Variable {

    private final List<Variable> list = new ArrayList<>();

    public void addVariable(Variable variable) {
        list.add(variable);
    }

    public Variable get(int index) {
        return list.get(index);
    }

    @Override
    public Object getWrappedObject() {
        return list;
    }

    @Override
    public List toList() {
        return new ArrayList<>(list);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Variable variable : list) {
            text.append(variable.toString());
        }
        return text.toString();
    }

    @Override
    public byte[] toBinary() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Variable variable : list) {
            bytes.writeBytes(variable.toBinary());
        }
        return bytes.toByteArray();
    }
}
