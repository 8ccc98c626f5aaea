// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.scripting;

import java.util.Map;

import bsh.Interpreter;
import bsh.Primitive;
import org.webharvest.runtime.Scraper;

public class BeanShellScriptEngine extends ScriptEngine {

    private final Interpreter interpreter = new Interpreter();

    @Override
    public void setVariable(String name, Object value) {
        try {
            interpreter.set(name, value);
        } catch (Exception e) {
            throw new IllegalArgumentException("Can not set script variable " + name, e);
        }
    }

    @Override
    protected Object evaluate(String expression, Map<String, Object> variables, Scraper scraper) throws Exception {
        interpreter.set("scraper", scraper);
        for (Map.Entry<String, Object> variable : variables.entrySet()) {
            interpreter.set(variable.getKey(), variable.getValue());
        }
        return Primitive.unwrap(interpreter.eval(expression));
    }
}
