// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.scripting;

import java.util.Map;

import org.webharvest.exception.BaseException;
import org.webharvest.runtime.Scraper;

/**
 * Runs script text. A script sees the running scraper as {@code scraper} and every context
 * variable as stored, besides the variables set on the engine.
 */
public abstract class ScriptEngine {

    private Scraper scraper;

    public void bind(Scraper scraper) {
        this.scraper = scraper;
    }

    public abstract void setVariable(String name, Object value);

    public Object eval(String expression) {
        return eval(expression, null);
    }

    /**
     * @param source the element the expression comes from, named in the error when it fails
     */
    public Object eval(String expression, Object source) {
        try {
            return evaluate(expression, scraper == null ? Map.of() : scraper.getContext(), scraper);
        } catch (Exception e) {
            throw new BaseException("Error evaluating script" + (source == null ? "" : " in " + source)
                    + ": " + e.getMessage(), e);
        }
    }

    protected abstract Object evaluate(String expression, Map<String, Object> variables, Scraper scraper) throws Exception;
}
