/*
 * Saves a new entry in the secret store from the alias, key and value attributes and returns the
 * service's boolean result in a NodeVariable. All three are required, and getParams rejects any
 * blank one before saveEntry runs.
 */
package com.zallero.crowdcontrol.webharvest.plugin.security;

import com.zallero.crowdcontrol.webharvest.plugin.MachinePlugin;

import java.util.Map;

import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

/**
 * Represent secrets vault web harvest plugin
 * Saving key - value data into secret store
 */
@MachinePlugin
public class SecretsVaultPutPlugin extends SecretsVaultPlugin {

    private static final String PLUGIN_NAME = "secrets-vault-put";

    private static final String ATTRIBUTE_ALIAS = "alias";
    private static final String ATTRIBUTE_KEY = "key";
    private static final String ATTRIBUTE_VALUE = "value";

    @Override
    public Variable executePlugin(Scraper runtime, ScraperContext scraperContext) {
        Map<String, String> params = getParams(runtime);
        String alias = params.get(ATTRIBUTE_ALIAS);
        String key = params.get(ATTRIBUTE_KEY);
        String value = params.get(ATTRIBUTE_VALUE);
        // The result is not checked here; a false from saveEntry reaches the script as is.
        final boolean success = getService(runtime).saveEntry(alias, key, value);
        return new NodeVariable(success);
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    public String[] getValidAttributes() {
        return new String[]{ATTRIBUTE_ALIAS, ATTRIBUTE_KEY, ATTRIBUTE_VALUE};
    }

    @Override
    public String[] getRequiredAttributes() {
        // Listing all three as required is what makes getParams read them; an attribute left out
        // here would come back null from the params map.
        return new String[]{ATTRIBUTE_ALIAS, ATTRIBUTE_KEY, ATTRIBUTE_VALUE};
    }
}
