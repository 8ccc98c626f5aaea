/*
 * Parses one or more pipe-separated numbers through NumberParseUtils. Each number may be rounded
 * to a whole value, chosen by rounding (none, round, floor or ceil). It is then formatted with a
 * DecimalFormat pattern, #.## by default. A failure is logged and handed to the inherited on-error
 * policy.
 */
package com.zallero.crowdcontrol.webharvest.plugin.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

public class NumberConverterPlugin extends AbstractConverterPlugin {
    private static final Logger logger = LoggerFactory.getLogger(NumberConverterPlugin.class);
    
    private static final String PLUGIN_NAME = "convert-number";
    
    private static final String ATTR_ROUNDING = "rounding";
    
    private static final String DEFAULT_FORMAT = "#.##";
    
    private static final String ROUNDING_NONE = "none";
    private static final String ROUNDING_ROUND = "round";
    private static final String ROUNDING_FLOOR = "floor";
    private static final String ROUNDING_CEIL = "ceil";

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public String[] getValidAttributes() {
        String[] validAttributes = super.getValidAttributes();
        
        return ArrayUtils.addAll(validAttributes, ATTR_ROUNDING);
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[0];
    }
    
    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        String outputNumberFormat = CommonUtil.nvl(evaluateAttribute(OUTPUT_FORMAT, scraper), DEFAULT_FORMAT);
        String roundingAttr = evaluateAttribute(ATTR_ROUNDING, scraper);
        // A blank or missing rounding means none. An unrecognized value is not rejected and ends
        // up as half-up rounding through getRoundingMode.
        final String rounding = StringUtils.isBlank(roundingAttr) ? ROUNDING_NONE : roundingAttr;
        
        Variable inputVar = executeBody(scraper, context);
        
        String outputValue;
        try {
        	outputValue = new AbstractMultiValueConverter() {
				@Override
				protected String convertSingleValue(String value) {
					 return convertNumber(value, rounding, outputNumberFormat);
				}
			}.convert(inputVar);
                   
        } catch (Exception exc) {
            logger.error("Cannot convert '" + inputVar.toString() + "' to number.", exc);
            return handleErrorValue(scraper, inputVar, exc);
        }
        
        return new NodeVariable(outputValue);
    }
    
    private String convertNumber(String number, String rounding, String outputNumberFormat) {
        Number outputNumber = NumberParseUtils.parseNumber(number);
        outputNumber = rounding(outputNumber, rounding);
        
        // Extra fraction digits are rounded by DecimalFormat's own half-even mode, so 3.14159
        // prints as 3.14 under #.##.
        DecimalFormat format = new DecimalFormat(outputNumberFormat);
        return format.format(outputNumber);
    }

    /**
     * Only Double, Float and BigDecimal values are rounded. Any other Number type passes through
     * unchanged.
     */
    private Number rounding(Number number, String rounding) {
        if (rounding.equals(ROUNDING_NONE)) {
            return number;
        }
        BigDecimal bdNumber = null;
        if (number instanceof Double) {
            // new BigDecimal(double) takes the exact binary value, so 2.5 stays exactly 2.5 before
            // rounding.
            bdNumber = new BigDecimal(((Double) number).doubleValue());
        }
        if (number instanceof Float) {
            bdNumber = new BigDecimal(((Float) number).floatValue());
        }
        if (number instanceof BigDecimal) {
            bdNumber = (BigDecimal) number;
        }
        if (bdNumber != null) {
            // With scale 0, -2.5 becomes -3 with floor, -2 with ceil and -3 with round, because
            // half-up rounds away from zero.
            return bdNumber.setScale(0, getRoundingMode(rounding));
        }
        return number;
    }

    /**
     * ceil maps to CEILING and floor to FLOOR. round and any other text map to HALF_UP.
     */
    private RoundingMode getRoundingMode(String rounding) {
        if (rounding.equals(ROUNDING_CEIL)) {
            return RoundingMode.CEILING;
        }

        if (rounding.equals(ROUNDING_FLOOR)) {
            return RoundingMode.FLOOR;
        }

        if (rounding.equals(ROUNDING_ROUND)) {
            return RoundingMode.HALF_UP;
        }

        return RoundingMode.HALF_UP;
    }
    
}
