// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.processors;

import java.util.Map;

import org.webharvest.definition.WebHarvestPluginDef;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.templaters.BaseTemplater;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

/**
 * Base of every plug-in element: its name, attribute and sub-element lists, and the evaluation
 * of its templated attributes and body.
 */
public abstract class WebHarvestPlugin extends BaseProcessor {

    public abstract String getName();

    public String[] getValidAttributes() {
        return new String[0];
    }

    public String[] getRequiredAttributes() {
        return new String[0];
    }

    public String[] getValidSubprocessors() {
        return null;
    }

    public String[] getRequiredSubprocessors() {
        return null;
    }

    public Class[] getDependantProcessors() {
        return null;
    }

    public String[] getAttributeValueSuggestions(String attributeName) {
        return null;
    }

    public abstract Variable executePlugin(Scraper scraper, ScraperContext context);

    @Override
    public Variable execute(Scraper scraper, ScraperContext context) {
        return executePlugin(scraper, context);
    }

    public void setDef(WebHarvestPluginDef def) {
        this.elementDef = def;
    }

    public WebHarvestPluginDef getElementDef() {
        return (WebHarvestPluginDef) elementDef;
    }

    public Map<String, String> getAttributes() {
        return getElementDef().getAttributes();
    }

    protected Variable executeBody(Scraper scraper, ScraperContext context) {
        return new BodyProcessor(elementDef).execute(scraper, context);
    }

    /**
     * The raw attribute templated; null when the element does not have it.
     */
    protected String evaluateAttribute(String attributeName, Scraper scraper) {
        return BaseTemplater.execute(getAttributes().get(attributeName), scraper.getScriptEngine(), elementDef);
    }

    protected int evaluateAttributeAsInteger(String attributeName, int defaultValue, Scraper scraper) {
        try {
            return Integer.parseInt(evaluateAttribute(attributeName, scraper).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    protected double evaluateAttributeAsDouble(String attributeName, double defaultValue, Scraper scraper) {
        try {
            return Double.parseDouble(evaluateAttribute(attributeName, scraper).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    protected boolean evaluateAttributeAsBoolean(String attributeName, boolean defaultValue, Scraper scraper) {
        return CommonUtil.getBooleanValue(evaluateAttribute(attributeName, scraper), defaultValue);
    }
}
