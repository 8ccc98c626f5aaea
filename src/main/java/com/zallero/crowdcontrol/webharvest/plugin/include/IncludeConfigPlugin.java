/*
 * Runs another Web-Harvest configuration inside the current scraper, choosing it by the code
 * attribute. The configuration text is looked up in a map held by the context variable
 * includedConfigs. That text is parsed and given the running scraper's script engine
 * configuration. Its operations are then executed by the same Scraper, so they read and change the
 * current context's variables.
 */
package com.zallero.crowdcontrol.webharvest.plugin.include;

import com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil;

import java.util.Map;

import org.webharvest.definition.ScraperConfiguration;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.Variable;

/**
 * Plugin to execute included web-harvest configs.
 *
 */
public class IncludeConfigPlugin extends WebHarvestPlugin {

    public static final String PLUGIN_NAME = "include-config";
    public static final String ATTRIBUTE_CODE = "code";

    /**
     * All current contexts variables are inherited by included configs
     */
    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext ctx) {
        final String configName = evaluateAttribute(ATTRIBUTE_CODE, scraper);
        // The includedConfigs variable must be set in the context before this plugin runs, holding
        // a map from config code to configuration text.
        final Map<String, String> includedConfigs = (Map) getFromContext(ctx, "includedConfigs");

        String configBody = includedConfigs.get(configName);
        // An unknown code stops the run with an IllegalArgumentException that names the code,
        // instead of running nothing.
        if (configBody == null) {
            throw new IllegalArgumentException("Included config '" + configName + "' was not found in context");
        }

        ScraperConfiguration includedConfig = WebHarvestUtil.createScraperConfigurationFromContent(configBody);
        // This copies the script engine setup from the running configuration, so scripts in the
        // included config are evaluated the same way as in the caller.
        includedConfig.setScriptEngineConfiguration(scraper.getConfiguration().getScriptEngineConfiguration());
        return scraper.execute(includedConfig.getOperations());
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public String[] getValidAttributes() {
        return new String[]{ATTRIBUTE_CODE};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{ATTRIBUTE_CODE};
    }

    /**
     * Unwraps the context variable to the Java object it holds.
     */
    private Object getFromContext(ScraperContext context, String key) {
        return context.getVar(key).getWrappedObject();
    }
}
