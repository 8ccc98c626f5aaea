/*
 * Fetches the secret store entry for the alias attribute and caches a copy in a map kept in the
 * scraper context under secureEntryMap. The plugin yields an EmptyVariable, so the entry is
 * reachable only through that shared map, which later calls reuse.
 */
package com.zallero.crowdcontrol.webharvest.plugin.security;

import com.zallero.crowdcontrol.webharvest.plugin.MachinePlugin;
import com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil;
import com.dorsadex.bot.service.SecureEntryDTO;

import java.util.HashMap;
import java.util.Map;

import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.Variable;

@MachinePlugin
public class SecretsVaultGetPlugin extends SecretsVaultPlugin {

    private static final String PLUGIN_NAME = "secrets-vault-get";

    private static final String ATTRIBUTE_ALIAS = "alias";

    private static final String CONTEXT_PARAM_SECURE_ENTRY_MAP = "secureEntryMap";

    @Override
    public Variable executePlugin(Scraper runtime, ScraperContext scraperContext) {
        Map<String, String> params = getParams(runtime);
        String alias = params.get(ATTRIBUTE_ALIAS);
        SecureEntryDTO secureEntry = getSecureEntry(runtime, alias);

        Map<String, SecureEntryDTO> secureEntryMap = getSecureEntryMapFromContext(runtime);
        // Keyed by the alias the returned entry reports, not the requested one; fetching the same
        // alias again replaces the earlier entry.
        secureEntryMap.put(secureEntry.getAlias(), secureEntry);

        return new EmptyVariable();
    }

    private SecureEntryDTO getSecureEntry(Scraper runtime, String alias) {
        SecureEntryDTO dto = getService(runtime).getEntry(alias);
        // A new DTO is built from the service's alias, key, value and last update date, so the map
        // holds this object rather than the one the service returned.
        return new SecureEntryDTO(dto.getAlias(), dto.getKey(), dto.getValue(), dto.getLastUpdateDate());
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

    private Map<String, SecureEntryDTO> getSecureEntryMapFromContext(Scraper runtime) {
        Object wrappedObject = WebHarvestUtil.getWrappedObjFromContext(runtime, CONTEXT_PARAM_SECURE_ENTRY_MAP);
        final Map<String, SecureEntryDTO> secureEntryMap;
        // The first call creates the map and registers it in the context; later calls get that map
        // back and add to it.
        if (wrappedObject == null) {
            secureEntryMap = new HashMap<>();
            runtime.addVariableToContext(CONTEXT_PARAM_SECURE_ENTRY_MAP, secureEntryMap);
        } else {
            secureEntryMap = (Map<String, SecureEntryDTO>) wrappedObject;
        }
        return secureEntryMap;
    }
}
