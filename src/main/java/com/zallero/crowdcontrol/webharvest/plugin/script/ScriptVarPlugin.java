/*
 * Runs its body, stores the result as a script engine variable named by the name attribute, and
 * returns either the body result or the value of an optional return expression. The body's
 * operations run in order through ProcessorUtils.executeBodyStrictly, which keeps only the last
 * result; extractWrappedObject turns that Variable into a plain value before setVariable.
 */
package com.zallero.crowdcontrol.webharvest.plugin.script;

import com.zallero.crowdcontrol.webharvest.plugin.MachinePlugin;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeArray;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.scripting.JavascriptScriptEngine;
import org.webharvest.runtime.scripting.ScriptEngine;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.ListVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

@MachinePlugin
public class ScriptVarPlugin extends WebHarvestPlugin {

    public static final String SCRIPT_VAR = "script-var";

    public static final String NAME_ATTR = "name";
    
    public static final String RETURN_ATTR = "return";

    @Override
    public String getName() {
        return SCRIPT_VAR;
    }

    public String[] getValidAttributes() {
        return new String[]{NAME_ATTR, RETURN_ATTR};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{NAME_ATTR};
    }

    @Override
    public Variable executePlugin(Scraper runtime, ScraperContext scraperContext) {
        String name = evaluateAttribute(NAME_ATTR, runtime);
        Variable body = ProcessorUtils.executeBodyStrictly(runtime, scraperContext, elementDef.getOperationDefs());
        ScriptEngine scriptEngine = runtime.getScriptEngine();
        Object value = extractWrappedObject(body, scriptEngine);
        scriptEngine.setVariable(name, value);
        // Presence of the return attribute decides the result; without it the raw body Variable is
        // returned, not the converted value.
        if (getAttributes().containsKey(RETURN_ATTR)) {
        	String returnExpression = evaluateAttribute(RETURN_ATTR, runtime);
        	return CommonUtil.createVariable(scriptEngine.eval(returnExpression, null));
        }
        return body;
    }

    /**
     * Null or empty results become null; lists are converted element by element and recursively,
     * so nested lists stay nested; any other variable yields its wrapped object.
     */
    private static Object extractWrappedObject(Variable variable, ScriptEngine scriptEngine) {
        if (variable == null || variable instanceof EmptyVariable) {
            return null;
        } else if (variable instanceof ListVariable) {
            List<Variable> variables = ((ListVariable) variable).toList();
            List<Object> result = new ArrayList<>();
            for (Variable v : variables) {
                result.add(extractWrappedObject(v, scriptEngine));
            }
            return toNativeList(scriptEngine, result);
        }
        return variable.getWrappedObject();
    }

    /**
     * Return the list as is for java engines, or as NativeArray for JS engines
     */
    static List<Object> toNativeList(ScriptEngine scriptEngine, List<Object> source) {
        // For the JavaScript engine the elements are copied into a NativeArray so scripts see a JS
        // array; other engines get the same list object.
        return scriptEngine instanceof JavascriptScriptEngine
                ? (List<Object>) new NativeArray(source.toArray())
                : source;
    }
}
