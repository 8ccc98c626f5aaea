/*
 * Runs a validator on the text produced by the plugin's body and returns the outcome as a
 * ValidationResult. On each execution it resolves the validator attribute to a class name, then
 * loads and instantiates that class. It then evaluates the body and passes the body's text to the
 * validator. When the var-def attribute is set, it also stores the result in the scraper context
 * under that name. Any exception on this path is logged and rethrown as a PluginException.
 */
package com.zallero.crowdcontrol.webharvest.plugin.validation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

/**
 * WebHarvest plugin to validate variable data. Variable to validate should be inside body.
 *
 */

public class ValidationPlugin extends WebHarvestPlugin {

    private static final Logger logger = LoggerFactory.getLogger(ValidationPlugin.class);
    /**
     * Tag name under which scripts invoke this plugin, returned by getName.
     */
    public static final String VALIDATOR_PLUGIN_NAME = "validate";
    public static final String ATTRIBUTE_VALIDATOR_NAME = "validator";
    public static final String ATTRIBUTE_VARIABLE_NAME = "var-def";

    @Override
    public String getName() {
        return VALIDATOR_PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {

        try {
            // The validator class is resolved and instantiated before the body runs, so a bad
            // class name fails without evaluating the body.
            IWebHarvestValidator validator = getWebHarvestValidator(scraper);
            String variableName = evaluateAttribute(ATTRIBUTE_VARIABLE_NAME, scraper);
            Variable body = executeBody(scraper, context);
            // The validator receives the body's text as it is; the text is data and is not run
            // through the templater.
            String value = body.toString();
            ValidationResult result = validator.validate(value);
            // var-def is optional, since only the validator attribute is required; a null name
            // skips storing, and the result is still returned.
            if (variableName != null) {
                scraper.addVariableToContext(variableName, result);
            }
            return new NodeVariable(result);

        } catch (Exception e) {
            logger.error("Error occurred during ValidationPlugin execution", e);
            throw new PluginException(e);
        }
    }

    private IWebHarvestValidator getWebHarvestValidator(Scraper scraper)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        String validatorName = evaluateAttribute(ATTRIBUTE_VALIDATOR_NAME, scraper);
        // The attribute must give a fully qualified class name with an accessible no-argument
        // constructor. A class that does not implement IWebHarvestValidator fails with
        // ClassCastException at the cast, which executePlugin wraps in a PluginException.
        Class validatorClass = Class.forName(validatorName);
        return (IWebHarvestValidator) validatorClass.newInstance();
    }

    @Override
    public String[] getValidAttributes() {
        return new String[]{ATTRIBUTE_VALIDATOR_NAME, ATTRIBUTE_VARIABLE_NAME};
    }

    @Override
    public String[] getRequiredAttributes() {
        // Only validator is mandatory; var-def stays optional.
        return new String[]{ATTRIBUTE_VALIDATOR_NAME};
    }
}
