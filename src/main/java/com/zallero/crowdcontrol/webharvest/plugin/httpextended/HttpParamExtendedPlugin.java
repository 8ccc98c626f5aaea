/*
 * Adds one request parameter, or a file part, to the enclosing HttpExtendedPlugin. The attributes
 * give the name, a file flag, a file name and a content type. The executed body is passed on as a
 * Variable rather than a string, so the parent decides how to read it, which matters for file
 * content. Outside http-extended the call ends in an HttpException, after the attributes and the
 * body have already been evaluated.
 */
package com.zallero.crowdcontrol.webharvest.plugin.httpextended;

import org.webharvest.exception.HttpException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

/**
 * <p>Plugin to add HTTP parameters, including file parts, to the enclosing http-extended plugin.
 *    It may only be used inside of http-extended plugin.</p>
 */
public class HttpParamExtendedPlugin extends WebHarvestPlugin {

    private static final String NAME_ATTRIBUTE = "name";
    private static final String IS_FILE_ATTRIBUTE = "isfile";
    private static final String CONTENT_TYPE_ATTRIBUTE = "contenttype";
    private static final String FILENAME_ATTRIBUTE = "filename";

    private static final String PLUGIN_NAME = "http-param-extended";

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        String name = evaluateAttribute(NAME_ATTRIBUTE, scraper);
        String isFileStr = evaluateAttribute(IS_FILE_ATTRIBUTE, scraper);
        // When the isfile attribute is absent, the fallback false given here applies, so the value
        // is sent as an ordinary parameter.
        boolean isFile = CommonUtil.getBooleanValue(isFileStr, false);
        // The file name and the content type are optional and may be null; they are forwarded
        // unchanged, and the parent decides what to do with nulls.
        String fileName = evaluateAttribute(FILENAME_ATTRIBUTE, scraper);
        String contentType = evaluateAttribute(CONTENT_TYPE_ATTRIBUTE, scraper);
        Variable value = executeBody(scraper, context);

        HttpExtendedPlugin parentPlugin = scraper.getRunningProcessorOfType(HttpExtendedPlugin.class);
        if (parentPlugin != null) {
            // The raw body Variable is handed over, not value.toString().
            parentPlugin.addHttpParam(name, isFile, fileName, contentType, value);
            return EmptyVariable.INSTANCE;
        } else {
            throw new HttpException("Usage of " + PLUGIN_NAME + " plugin is not allowed outside of http-extended plugin!");
        }
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public String[] getValidAttributes() {
        return new String[] {NAME_ATTRIBUTE, IS_FILE_ATTRIBUTE, CONTENT_TYPE_ATTRIBUTE, FILENAME_ATTRIBUTE};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[] {NAME_ATTRIBUTE};
    }
}
