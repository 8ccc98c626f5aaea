/*
 * Expands a JSON meta configuration into every combination of its listed parameter values and
 * names each combination. The input maps a base name to a map of parameter names, each with a list
 * of candidate values. generateConfigurations takes one parameter per recursive call and
 * multiplies the growing list of partial combinations by that parameter's values. Each finished
 * combination receives the default algorithm if it has none and is keyed as the base name, the
 * algorithm and an MD5-based hash joined by dots. The resulting batch can be written back out as
 * pretty-printed JSON under a category.
 */
package com.zallero.crowdcontrol.webharvest.nlp;

import com.google.gson.GsonBuilder;
import com.dorsadex.utils.gson.GsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Parses meta configurations
 */
public class MetaConfigurationParser {

    private MetaConfigurationParser() {
        // static class
    }

    private static final String FIELD_ALGORITHM = "algorithm";
    private static final String SEPARATOR = ".";

    /**
     * Base names are expanded in parsed order, but the combinations for one base name come from a
     * HashMap, so their order within the batch is not fixed; a key produced twice keeps the later
     * configuration.
     */
    public static NlpConfigurationBatch parse(String configStr, String defaultAlgorithm) {
        Map<String, Map<String, List<Object> /*meta values*/>> config =
                GsonUtils.GSON.fromJson(configStr, GsonUtils.TYPE_MAP_STRING_MAP_STRING_LIST);
        Map<String, NlpConfiguration> configBatch = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, List<Object>>> entry : config.entrySet()) {
            Map<String, NlpConfiguration> permutations =
                    generateConfigurations(entry.getValue(), entry.getKey(), defaultAlgorithm, new ArrayList<>());
            configBatch.putAll(permutations);
        }
        return new NlpConfigurationBatch(configBatch);
    }

    private static Map<String, NlpConfiguration> generateConfigurations(Map<String, List<Object>> meta,
                                                                        String baseName, String defaultAlgorithm,
                                                                        List<Map<String, Object>> buffer) {
        // Reads the first key and later the first value without checks, so every parameter map
        // needs at least one key and every value list at least one value. After the first call the
        // map is a HashMap copy, so parameters are consumed in hash order.
        String stepKey = (String) meta.keySet().toArray()[0];
        List<Object> stepValues = meta.get(stepKey);
        Map<String, List<Object>> copy = new HashMap<>(meta);
        copy.remove(stepKey);

        // Snapshots the combinations before this parameter is applied; every extra value is added
        // to clones of this snapshot, not to the already updated buffer.
        List<Map<String, Object>> resultCopy = new ArrayList<>();
        for (Map<String, Object> mapEntry : buffer) {
            // The cast to HashMap holds because appendValue creates every buffered map as a
            // HashMap; a shallow clone is enough because only top-level keys are ever added.
            Map<String, Object> mapClone = (Map<String, Object>) ((HashMap) mapEntry).clone();
            resultCopy.add(mapClone);
        }
        // Modify existing values
        appendValue(buffer, stepKey, stepValues.get(0));
        // For example, buffer [{a=1}, {a=2}] with b=[x, y]: the first value turns the buffer into
        // {a=1, b=x} and {a=2, b=x}, then clones of the snapshot get b=y, giving four
        // combinations.
        for (int i = 1; i < stepValues.size(); i++) {
            List<Map<String, Object>> newMultiplication = new ArrayList<>();
            for (Map<String, Object> copyItem : resultCopy) {
                newMultiplication.add((Map<String, Object>) ((HashMap) copyItem).clone());
            }
            appendValue(newMultiplication, stepKey, stepValues.get(i));
            buffer.addAll(newMultiplication);
        }
        // Once no parameters remain, every buffered combination becomes one configuration.
        if (copy.isEmpty()) {
            Map<String, NlpConfiguration> result = new HashMap<>();
            for (Map<String, Object> bufferItem : buffer) {
                Object algorithm = bufferItem.get(FIELD_ALGORITHM);
                // The default algorithm is also written into the parameters, so it takes part in
                // the hash and appears in the output.
                if (algorithm == null) {
                    algorithm = defaultAlgorithm;
                    bufferItem.put(FIELD_ALGORITHM, algorithm);
                }
                // Keys take the form baseName.algorithm.hash; the hash covers every parameter
                // value, so different combinations get different keys unless their hashes collide.
                result.put(baseName + SEPARATOR + algorithm + SEPARATOR + buildHash(bufferItem),
                        new NlpConfiguration(bufferItem));
            }
            return result;
        } else {
            // Do recursion
            return generateConfigurations(copy, baseName, defaultAlgorithm, buffer);
        }
    }

    /**
     * Sets the key to the value on every map in the list, mutating the maps in place; an empty
     * list instead gets one new HashMap holding just that pair, which is how the first parameter
     * seeds the combinations.
     */
    private static void appendValue(List<Map<String, Object>> result, String key, Object value) {
        if (!result.isEmpty()) {
            for (Map<String, Object> m : result) {
                m.put(key, value);
            }
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put(key, value);
            result.add(map);
        }
    }

    /**
     * Hashes each key and each value's toString separately with MD5, concatenates the hex digests
     * in the map's iteration order, then hashes that string; a null value throws at toString.
     */
    private static String buildHash(Map<String, Object> map) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entrySetItem : map.entrySet()) {
            builder.append(DigestUtils.md5Hex(entrySetItem.getKey())).append(
                    DigestUtils.md5Hex(entrySetItem.getValue().toString()));
        }
        return DigestUtils.md5Hex(builder.toString());
    }

    /**
     * Generate JSON object configuration for stringify
     * @param category configuration category
     * @param configurationBatch configuration batch
     * @return pretty-printed JSON configuration
     */
    public static String stringifyConfigurationBatchToJson(String category,
                                                           NlpConfigurationBatch configurationBatch) {
        // Builds a separate pretty-printing Gson and serializes each configuration through its
        // params map.
        ConfigurationData configurationData = new ConfigurationData(category, configurationBatch.getConfigs());
        return new GsonBuilder().setPrettyPrinting().create().toJson(configurationData, ConfigurationData.class);
    }

    /**
     * Output shape for serialization: a category plus a map from configuration name to parameter
     * map, copied into an ordered map so entries keep the batch's order.
     */
    private static class ConfigurationData {

        private String category;
        private Map<String, Map<String, Object>> configurations;

        private ConfigurationData(String category, Map<String, NlpConfiguration> configurations) {
            this.category = category;
            this.configurations = new LinkedHashMap<>();
            for (Map.Entry<String, NlpConfiguration> config : configurations.entrySet()) {
                this.configurations.put(config.getKey(), config.getValue().getParams());
            }
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public Map<String, Map<String, Object>> getConfigurations() {
            return configurations;
        }

        public void setConfigurations(Map<String, Map<String, Object>> configurations) {
            this.configurations = configurations;
        }
    }
}
