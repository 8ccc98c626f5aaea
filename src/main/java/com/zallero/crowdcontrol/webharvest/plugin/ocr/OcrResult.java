package com.zallero.crowdcontrol.webharvest.plugin.ocr;

import com.zallero.crowdcontrol.webharvest.plugin.ocr.impl.OcrTask;

import java.util.Map;

/**
 * Result of {@code <ocr>}: the completed task and the downloaded result of each export format,
 * in the order the formats were requested.
 */
public class OcrResult extends OcrTask {
    /**
     * Keyed by export format. The map must keep insertion order for the results to follow the
     * requested order.
     */
    private Map<String, byte[]> results;

    public Map<String, byte[]> getResults() {
        return results;
    }

    public void setResults(Map<String, byte[]> results) {
        this.results = results;
    }
}
