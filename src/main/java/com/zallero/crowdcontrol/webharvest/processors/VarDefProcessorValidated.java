/*
 * Extends the standard var-def processor so that it logs a warning when the variable being defined
 * has a name matching a reserved constant. The warning goes through the logger stored in the
 * scraper context under "log". The variable is then defined as usual.
 */
package com.zallero.crowdcontrol.webharvest.processors;

import com.zallero.crowdcontrol.webharvest.WebHarvestConstants;

import org.slf4j.Logger;
import org.webharvest.definition.VarDefDef;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.VarDefProcessor;
import org.webharvest.runtime.variables.Variable;

public class VarDefProcessorValidated extends VarDefProcessor {

    private String variableName;

    private static final String RESERVED_VARIABLE_NAME_WARNING = "You use reserved variable name(s) '{}' in your script <var-def>. " +
            "That can cause unpredictable behaviour (including crashes) and will be forbidden in future versions. " +
            "Please consider renaming the variable.";

    public VarDefProcessorValidated(VarDefDef varDef) {
        super(varDef);
        // The name is captured once at construction and checked on every execution.
        variableName = varDef.getName();
    }

    @Override
    public Variable execute(Scraper scraper, ScraperContext context) {
        if (WebHarvestConstants.matchConstant(variableName)) {
            // The context entry "log" must hold an slf4j Logger, or this cast fails.
            Logger logger = (Logger) scraper.getContext().get("log");
            logger.warn(RESERVED_VARIABLE_NAME_WARNING, variableName);
        }

        return super.execute(scraper, context);
    }
}
