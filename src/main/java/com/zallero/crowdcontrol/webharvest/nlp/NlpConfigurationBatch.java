/*
 * Ordered container of named configurations; the constructor copies the given entries into its own
 * map, while getConfigs hands out that map directly.
 */
package com.zallero.crowdcontrol.webharvest.nlp;

import java.util.LinkedHashMap;
import java.util.Map;

public class NlpConfigurationBatch {

    private Map<String, NlpConfiguration> configs = new LinkedHashMap<>();

    public NlpConfigurationBatch(Map<String, NlpConfiguration> configs) {
        this.configs.putAll(configs);
    }

    public Map<String, NlpConfiguration> getConfigs() {
        return configs;
    }
}
