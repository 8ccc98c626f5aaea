/*
 * A scraper plugin that reads a date from its body and rewrites it in an output format. It
 * evaluates the output-format, input-formats and on-error attributes, then evaluates the body to
 * get the date text. input-formats is parsed as an MVEL expression that yields the list of
 * accepted patterns. Any exception during reformatting is logged, and the on-error value is
 * returned in place of the date.
 */
package com.zallero.crowdcontrol.webharvest.plugin.date;

import com.dorsadex.utils.ct.date.DateTimeUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.mvel2.MVEL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

public class DateFormatPlugin extends WebHarvestPlugin {

    private static final Logger logger = LoggerFactory.getLogger(DateFormatPlugin.class);

    private static final String PLUGIN_NAME = "date-format";
    private static final String OUTPUT_FORMAT = "output-format";
    private static final String INPUT_FORMATS = "input-formats";
    private static final String ON_ERROR = "on-error";

    private static final String DEFAULT_OUTPUT_FORMAT = "MM/dd/yyyy";

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    public String[] getValidAttributes() {
        return new String[]{OUTPUT_FORMAT, INPUT_FORMATS, ON_ERROR};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{OUTPUT_FORMAT};
    }

    @Override
    public Variable executePlugin(final Scraper scraper, final ScraperContext context) {
        logger.debug("Executing date format plugin...");

        // Although output-format is required, a null result falls back to MM/dd/yyyy.
        final String outputFormatString = CommonUtil.nvl(evaluateAttribute(OUTPUT_FORMAT, scraper), DEFAULT_OUTPUT_FORMAT);
        final String inputFormatsString = evaluateAttribute(INPUT_FORMATS, scraper);
        final String onError = evaluateAttribute(ON_ERROR, scraper);

        logger.debug("Output format :{}, input date formats : {}", outputFormatString, inputFormatsString);

        final Variable inputDate = executeBody(scraper, context);
        final String inputDateString = inputDate.toString().trim();
        // For blank input the formats list stays null and the MVEL expression is not evaluated, so
        // a malformed input-formats value causes no error then.
        List<String> supportedDateFormats = null;
        if (StringUtils.isNotEmpty(inputDateString)) {
            // The attribute must be an MVEL list expression, such as ['yyyy-MM-dd', 'dd.MM.yyyy'].
            supportedDateFormats = (List<String>) MVEL.eval(inputFormatsString, List.class);
        }

        // Set to the on-error value beforehand, so that value is returned if reformatting throws.
        // It is null when on-error is not given.
        String reformattedDate = onError;
        try {
            reformattedDate = DateTimeUtils.reformatDate(inputDateString, supportedDateFormats, outputFormatString);
        } catch (final Exception e) {
            logger.error("Can not format date " + inputDateString, e);
        }

        return new NodeVariable(reformattedDate);
    }

}
