/*
 * Converts one or more pipe-separated percentage answers through PercentConverter. For example,
 * "45 percent|30%" becomes two values, each with "%" appended. If any piece fails, the whole input
 * is logged and the on-error policy decides the result.
 */
package com.zallero.crowdcontrol.webharvest.plugin.convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

public class PercentConverterPlugin extends AbstractConverterPlugin {
    private static final String PLUGIN_NAME = "convert-percent";

    private static final Logger logger = LoggerFactory.getLogger(PercentConverterPlugin.class);

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext scraperContext) {
        Variable inputVar = executeBody(scraper, scraperContext);

        String outputValue;
        try {
            outputValue = new AbstractMultiValueConverter() {
                @Override
                protected String convertSingleValue(String value) {
                    // A blank piece throws here. That includes an empty input, which splits into
                    // one empty string, and the middle of "5%||6%".
                    return PercentConverter.convertAnswer(value);
                }
            }.convert(inputVar);
        } catch (Exception e) {
            logger.error("Cannot convert '" + inputVar.toString() + "' to percentage.", e);
            return handleErrorValue(scraper, inputVar, e);
        }
        
        return new NodeVariable(outputValue);
    }
}
