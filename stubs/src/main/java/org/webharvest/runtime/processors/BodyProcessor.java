// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.processors;

import org.webharvest.definition.IElementDef;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.ListVariable;
import org.webharvest.runtime.variables.Variable;

/**
 * Runs the body of an element: one element gives its result, several a list, none the empty
 * variable.
 */
public class BodyProcessor extends BaseProcessor {

    public BodyProcessor(IElementDef elementDef) {
        super(elementDef);
    }

    @Override
    public Variable execute(Scraper scraper, ScraperContext context) {
        return executeDefs(elementDef.getOperationDefs(), scraper, context);
    }

    public static Variable executeDefs(IElementDef[] defs, Scraper scraper, ScraperContext context) {
        if (defs.length == 0) {
            return EmptyVariable.INSTANCE;
        }
        if (defs.length == 1) {
            return ProcessorResolver.createProcessor(defs[0], scraper.getConfiguration(), scraper).run(scraper, context);
        }
        ListVariable result = new ListVariable();
        for (IElementDef def : defs) {
            result.addVariable(ProcessorResolver.createProcessor(def, scraper.getConfiguration(), scraper).run(scraper, context));
        }
        return result;
    }
}
