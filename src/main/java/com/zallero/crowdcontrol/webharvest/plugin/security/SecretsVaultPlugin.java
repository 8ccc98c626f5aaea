/*
 * Shared base for the secrets-vault plugins: it supplies the secure store service and the checked
 * attribute values each subclass passes to one service call. Subclasses call getParams first, so a
 * blank attribute stops the plugin before the service is used.
 */
package com.zallero.crowdcontrol.webharvest.plugin.security;

import com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil;
import com.dorsadex.bot.service.ISecureStoreService;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.utils.CommonUtil;

/**
 * Represent secrets vault web harvest plugin
 */
public abstract class SecretsVaultPlugin extends WebHarvestPlugin {

    /**
     * Returns ISecureStoreService instance from context
     */
    protected ISecureStoreService getService(Scraper runtime) {
        // Looked up under the context property _secureStoreService on every call; the plugin keeps
        // no reference to it.
        ScraperContext context = runtime.getContext();
        return WebHarvestUtil.getTypedPropertyValue(context, "_secureStoreService");
    }

    /**
     * Extracts parameters from attributes map.
     *
     * @throws PluginException if one of required parameters is empty
     */
    protected Map<String, String> getParams(Scraper runtime) {
        // Only attributes from getRequiredAttributes are read, in that array's order; the first
        // blank one (null, empty or whitespace) throws PluginException, e.g. Please provide value
        // for attribute 'key'.
        Map<String, String> params = new HashMap<>();
        Stream.of(getRequiredAttributes())
                .forEach(attributeName -> {
                    String value = CommonUtil.nvl(evaluateAttribute(attributeName, runtime), null);
                    checkAttribute(value, attributeName);
                    params.put(attributeName, value);
                });
        return params;
    }

    private void checkAttribute(String value, String attributeName) {
        if (StringUtils.isBlank(value)) {
            throw new PluginException("Please provide value for attribute '" + attributeName + "'");
        }
    }
}
