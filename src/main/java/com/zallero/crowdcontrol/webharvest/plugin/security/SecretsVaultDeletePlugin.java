/*
 * Deletes the secret store entry named by the alias attribute and returns the service's boolean
 * result wrapped in a NodeVariable.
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
 */
@MachinePlugin
public class SecretsVaultDeletePlugin extends SecretsVaultPlugin {

    private static final String PLUGIN_NAME = "secrets-vault-delete";

    private static final String ATTRIBUTE_ALIAS = "alias";

    @Override
    public Variable executePlugin(Scraper runtime, ScraperContext scraperContext) {
        // Throws PluginException for a blank alias, so deleteEntry is never reached with one.
        Map<String, String> params = getParams(runtime);
        String alias = params.get(ATTRIBUTE_ALIAS);
        // A false result is handed back to the script unchanged; nothing here raises an error for
        // it.
        final boolean success = getService(runtime).deleteEntry(alias);
        return new NodeVariable(success);
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    public String[] getValidAttributes() {
        return new String[]{ATTRIBUTE_ALIAS};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{ATTRIBUTE_ALIAS};
    }
}
