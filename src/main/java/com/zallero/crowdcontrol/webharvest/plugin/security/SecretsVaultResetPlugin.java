/*
 * Resets the secret store entry named by the alias attribute and returns the service's boolean
 * result in a NodeVariable; a blank alias fails in getParams before resetEntry is called.
 */
package com.zallero.crowdcontrol.webharvest.plugin.security;

import com.zallero.crowdcontrol.webharvest.plugin.MachinePlugin;

import java.util.Map;

import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

/**
 * Represent secrets vault web harvest plugin.
 * Resets the entry with the given alias
 */
@MachinePlugin
public class SecretsVaultResetPlugin extends SecretsVaultPlugin {

    private static final String PLUGIN_NAME = "secrets-vault-reset";

    private static final String ATTRIBUTE_ALIAS = "alias";

    @Override
    public Variable executePlugin(Scraper runtime, ScraperContext scraperContext) {
        Map<String, String> params = getParams(runtime);
        String alias = params.get(ATTRIBUTE_ALIAS);
        // A false from resetEntry reaches the script unchanged; no exception is raised for it
        // here.
        final boolean success = getService(runtime).resetEntry(alias);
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
        // The alias must be listed here because getParams reads only required attributes.
        return new String[]{ATTRIBUTE_ALIAS};
    }
}
