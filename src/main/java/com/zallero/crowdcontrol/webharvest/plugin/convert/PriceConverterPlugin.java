/*
 * Formats a single price string, not split on pipes, through PriceParseUtils. It uses an output
 * pattern (C#.## unless output-format is set) and a default currency (USD unless default-currency
 * is set). Any exception, including one from evaluating these attributes inside the try, is logged
 * with the trimmed input and sent to the on-error policy.
 */
package com.zallero.crowdcontrol.webharvest.plugin.convert;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

public class PriceConverterPlugin extends AbstractConverterPlugin {
    private static final Logger logger = LoggerFactory.getLogger(PriceConverterPlugin.class);
    
    private static final String PLUGIN_NAME = "convert-price";
    
    private static final String DEFAULT_CURRENCY = "default-currency";
    
    private static final String DEFAULT_FORMAT = "C#.##";
    private static final String USD = "USD";

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public String[] getValidAttributes() {
        String[] validAttributes = super.getValidAttributes();
        
        return ArrayUtils.addAll(validAttributes, DEFAULT_CURRENCY);
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[0];
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        Variable inputPrice = executeBody(scraper, context);
        // Only this copy is trimmed. The error path passes the untrimmed body variable, so
        // ORIGINAL_VALUE returns the input with its surrounding whitespace.
        String inputPriceString = inputPrice.toString().trim(); 
        
        try {
            String outputPriceFormat = CommonUtil.nvl(evaluateAttribute(OUTPUT_FORMAT, scraper), DEFAULT_FORMAT);
            String defaultCurrency = CommonUtil.nvl(evaluateAttribute(DEFAULT_CURRENCY, scraper), USD);
            
            String formattedPrice = PriceParseUtils.parsePrice(inputPriceString, outputPriceFormat, defaultCurrency);
            return new NodeVariable(formattedPrice); 
        } catch (Exception e) {
            logger.error("Cannot convert '" + inputPriceString + "' to price.", e);
            return handleErrorValue(scraper, inputPrice, e);
        }
    }
}
