/*
 * Holds the two polling settings, in seconds, that OcrPlugin passes to OcrClient.waitCompletion:
 * the overall timeout and the pause before each status poll. The constructor takes the timeout
 * first, then the interval.
 */
package com.zallero.crowdcontrol.webharvest.plugin.ocr.impl;

public class OcrPluginConfig {
    private int completionPollingTimeoutSeconds;
    private int completionPollingIntervalSeconds;

    public OcrPluginConfig(int completionPollingTimeoutSeconds, int completionPollingIntervalSeconds) {
        this.completionPollingTimeoutSeconds = completionPollingTimeoutSeconds;
        this.completionPollingIntervalSeconds = completionPollingIntervalSeconds;
    }

    public int getCompletionPollingTimeoutSeconds() {
        return completionPollingTimeoutSeconds;
    }

    public int getCompletionPollingIntervalSeconds() {
        return completionPollingIntervalSeconds;
    }
}
