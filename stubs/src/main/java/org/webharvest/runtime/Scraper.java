// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import org.webharvest.definition.IElementDef;
import org.webharvest.definition.ScraperConfiguration;
import org.webharvest.runtime.processors.BaseProcessor;
import org.webharvest.runtime.processors.BodyProcessor;
import org.webharvest.runtime.scripting.ScriptEngine;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

/**
 * Runs a configuration: holds its context, its script engine and the stack of running
 * processors.
 */
public class Scraper {

    private final ScraperConfiguration configuration;
    private final ScraperContext context = new ScraperContext();
    private final ScriptEngine scriptEngine;
    private final Deque<BaseProcessor> runningProcessors = new ArrayDeque<>();

    public Scraper(ScraperConfiguration configuration) {
        this.configuration = configuration;
        this.scriptEngine = configuration.createScriptEngine();
        scriptEngine.bind(this);
    }

    public ScraperConfiguration getConfiguration() {
        return configuration;
    }

    public ScraperContext getContext() {
        return context;
    }

    public ScriptEngine getScriptEngine() {
        return scriptEngine;
    }

    public void addVariableToContext(String name, Object value) {
        context.setVar(name, CommonUtil.createVariable(value));
    }

    public void execute() {
        execute(configuration.getOperations());
    }

    /**
     * Runs the given operations in this scraper's context, giving their body result.
     */
    public Variable execute(IElementDef[] operations) {
        return BodyProcessor.executeDefs(operations, this, context);
    }

    public void pushRunningProcessor(BaseProcessor processor) {
        runningProcessors.push(processor);
    }

    public void popRunningProcessor() {
        runningProcessors.pop();
    }

    public BaseProcessor getRunningProcessor() {
        return runningProcessors.peek();
    }

    /**
     * The nearest running processor of exactly that class (not a subclass), null when none runs.
     */
    public <T extends BaseProcessor> T getRunningProcessorOfType(Class<T> type) {
        for (BaseProcessor processor : runningProcessors) {
            if (type == processor.getClass()) {
                return type.cast(processor);
            }
        }
        return null;
    }

    /**
     * The processor that runs the given one, null for the outermost.
     */
    public BaseProcessor getParentRunningProcessor(BaseProcessor processor) {
        Iterator<BaseProcessor> iterator = runningProcessors.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == processor) {
                return iterator.hasNext() ? iterator.next() : null;
            }
        }
        return null;
    }
}
