// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.scripting;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.TopLevel;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.webharvest.runtime.Scraper;

public class JavascriptScriptEngine extends ScriptEngine {

    private final Scriptable scope;

    public JavascriptScriptEngine() {
        Context context = Context.enter();
        try {
            scope = context.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    @Override
    public void setVariable(String name, Object value) {
        Context.enter();
        try {
            ScriptableObject.putProperty(scope, name, Context.javaToJS(inScope(value), scope));
        } finally {
            Context.exit();
        }
    }

    /** Gives an array built without a scope, and the arrays nested in it, this scope's Array prototype. */
    private Object inScope(Object value) {
        if (value instanceof NativeArray && ((NativeArray) value).getPrototype() == null) {
            ScriptRuntime.setBuiltinProtoAndParent((NativeArray) value, scope, TopLevel.Builtins.Array);
            for (Object item : ((NativeArray) value).toArray()) {
                inScope(item);
            }
        }
        return value;
    }

    @Override
    protected Object evaluate(String expression, Map<String, Object> variables, Scraper scraper) {
        Context context = Context.enter();
        try {
            ScriptableObject.putProperty(scope, "scraper", Context.javaToJS(scraper, scope));
            for (Map.Entry<String, Object> variable : variables.entrySet()) {
                ScriptableObject.putProperty(scope, variable.getKey(), Context.javaToJS(inScope(variable.getValue()), scope));
            }
            Object result = context.evaluateString(scope, expression, "script", 1, null);
            if (result instanceof Undefined) {
                return null;
            }
            if (result instanceof Wrapper) {
                return ((Wrapper) result).unwrap();
            }
            return result instanceof CharSequence ? result.toString() : result;
        } finally {
            Context.exit();
        }
    }
}
