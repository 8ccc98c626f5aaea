/*
 * Adds one HTTP header to the enclosing HttpExtendedPlugin. The header name comes from the
 * required name attribute, and the header value is the string form of the executed body. The
 * plugin returns the shared empty variable, so it adds nothing to the surrounding output. An
 * HttpException is thrown when no HttpExtendedPlugin is running above it.
 */
package com.zallero.crowdcontrol.webharvest.plugin.httpextended;

import org.webharvest.exception.HttpException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.Variable;

/**
 * <p>Plugin to add HTTP header fields to the enclosing http-extended plugin.
 *    It may only be used inside of http-extended plugin.</p>
 */
public class HttpHeaderExtendedPlugin extends WebHarvestPlugin {

    private static final String PLUGIN_NAME = "http-header-extended";
    private static final String NAME_ATTRIBUTE = "name";

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public String[] getValidAttributes() {
        return new String[] {NAME_ATTRIBUTE};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[] {NAME_ATTRIBUTE};
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        String name = evaluateAttribute(NAME_ATTRIBUTE, scraper);
        // The attribute and the body are evaluated before the parent lookup, so the body's side
        // effects happen even when the exception below is thrown.
        Variable value = executeBody(scraper, context);

        HttpExtendedPlugin parentPlugin = scraper.getRunningProcessorOfType(HttpExtendedPlugin.class);
        if (parentPlugin != null) {
            parentPlugin.addHttpHeader(name, value.toString());
            return EmptyVariable.INSTANCE;
        } else {
            throw new HttpException("Usage of " + PLUGIN_NAME + " plugin is not allowed outside of http-extended plugin!");
        }
    }
}
