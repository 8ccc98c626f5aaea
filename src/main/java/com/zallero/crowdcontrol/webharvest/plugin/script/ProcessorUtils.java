package com.zallero.crowdcontrol.webharvest.plugin.script;

import org.webharvest.definition.IElementDef;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.BaseProcessor;
import org.webharvest.runtime.processors.ProcessorResolver;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.Variable;

/**
 * Helper class containing utility methods for processors
 */
class ProcessorUtils {

    private ProcessorUtils() {
    }

    /**
     * Runs the given operations one after another.
     *
     * @param runtime          Scraper
     * @param scraperContext   scraping context
     * @param operationDefs    Operations to run
     * @return Result of last executed statement
     */
    public static Variable executeBodyStrictly(Scraper runtime, ScraperContext scraperContext, IElementDef[] operationDefs) {
        // With no operations the result is the shared empty variable, never null.
        Variable result = EmptyVariable.INSTANCE;
        for (IElementDef def : operationDefs) {
            // A fresh processor is built for every definition on each call, and only the last
            // result is kept.
            BaseProcessor processor = ProcessorResolver.createProcessor(def, runtime.getConfiguration(), runtime);
            result = processor.run(runtime, scraperContext);
        }
        return result;
    }

}
