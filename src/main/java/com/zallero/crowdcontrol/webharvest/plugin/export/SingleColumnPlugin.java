/*
 * Records one key/value answer in the enclosing ExportPlugin, which is found as the running
 * processor of that type. The key is the name attribute, or an empty string when it evaluates to
 * null. The value is the value attribute, or the executed body's text when that attribute is
 * absent. The same value is also returned as a NodeVariable, so the tag can be used inline.
 */
package com.zallero.crowdcontrol.webharvest.plugin.export;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

/**
 * Plugin used to store result variable
 *
 */
public class SingleColumnPlugin extends WebHarvestPlugin {

    private static final Logger logger = LoggerFactory.getLogger(SingleColumnPlugin.class);

    private static final String NAME = "name";
    private static final String VALUE = "value";
    
    @Override
    public String getName() {
        return "single-column";
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        logger.trace("Start executing single-column plugin...");

        ExportPlugin parentPlugin = scraper.getRunningProcessorOfType(ExportPlugin.class);

        String key = CommonUtil.nvl(evaluateAttribute(NAME, scraper), "");
        String value = evaluateAttribute(VALUE, scraper);
        // The body runs only in this branch, so any side effects in the body happen only when no
        // value attribute is given.
        if (value == null) {
            value = obtainInlineValue(scraper, context);
        }

        logger.trace("Single-column plugin is ready to put data in aws hit question: key = '{}' and value = '{}'", key, value);
        // The third argument is passed as the literal false, and so it is the same for every
        // answer this plugin adds.
        parentPlugin.addAnswer(key, value, false);

        return new NodeVariable(value);
    }

    private String obtainInlineValue(Scraper scraper, ScraperContext context) {
        return executeBody(scraper, context).toString();
    }

    @Override
    public String[] getValidAttributes() {
        return new String[] {NAME, VALUE};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[] {NAME};
    }
}
