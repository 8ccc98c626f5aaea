// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.processors;

import org.webharvest.definition.IElementDef;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.variables.Variable;

public abstract class BaseProcessor {

    protected IElementDef elementDef;

    protected BaseProcessor() {
    }

    protected BaseProcessor(IElementDef elementDef) {
        this.elementDef = elementDef;
    }

    /**
     * Executes this processor as the scraper's running one.
     */
    public Variable run(Scraper scraper, ScraperContext context) {
        scraper.pushRunningProcessor(this);
        try {
            return execute(scraper, context);
        } finally {
            scraper.popRunningProcessor();
        }
    }

    public abstract Variable execute(Scraper scraper, ScraperContext context);
}
