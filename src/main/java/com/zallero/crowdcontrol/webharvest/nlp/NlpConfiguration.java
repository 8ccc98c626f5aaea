package com.zallero.crowdcontrol.webharvest.nlp;

import java.util.Map;

/**
 * One NLP configuration: parameter name to value, the algorithm included.
 */
public class NlpConfiguration {

    private final Map<String, Object> params;

    public NlpConfiguration(Map<String, Object> params) {
        // Keeps the caller's map itself, so later changes to it show through getParams.
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
