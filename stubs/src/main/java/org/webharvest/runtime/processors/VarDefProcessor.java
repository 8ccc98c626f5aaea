// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.processors;

import org.webharvest.definition.VarDefDef;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.Variable;

/**
 * Stores its body's result in the context under its name.
 */
public class VarDefProcessor extends BaseProcessor {

    public VarDefProcessor(VarDefDef varDef) {
        super(varDef);
    }

    @Override
    public Variable execute(Scraper scraper, ScraperContext context) {
        Variable value = BodyProcessor.executeDefs(elementDef.getOperationDefs(), scraper, context);
        context.setVar(((VarDefDef) elementDef).getName(), value);
        return EmptyVariable.INSTANCE;
    }
}
