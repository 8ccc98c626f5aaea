package com.zallero.crowdcontrol.webharvest.plugin.ocr;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * Attributes of the {@code <ocr>} element: those passed on to the OCR API as parameters, and
 * those that configure the plugin itself.
 */
public final class OcrAttributes {
    public static final String EXPORT_FORMAT_ATTR = "export-format";
    public static final String ORIGINAL_TEXT_ATTR = "original-text";
    public static final String DICTIONARY_ATTR = "dictionary";

    /**
     * The API's parameter name of each API parameter attribute.
     */
    public static final Map<String, String> ATTRS_TO_PARAMS = ImmutableMap.of(
            EXPORT_FORMAT_ATTR, "exportFormat",
            ORIGINAL_TEXT_ATTR, "originalText",
            DICTIONARY_ATTR, "dictionary");

    /**
     * Follows ATTRS_TO_PARAMS' key order, which ImmutableMap keeps as written: export-format,
     * original-text, dictionary.
     */
    public static final List<String> API_PARAM_ATTRS = ImmutableList.copyOf(ATTRS_TO_PARAMS.keySet());

    /**
     * These are not in ATTRS_TO_PARAMS, so they have no API parameter name.
     */
    public static final List<String> NON_PARAM_ATTRS = ImmutableList.of(
            "api-base-url",
            "completion-polling-timeout-seconds",
            "completion-polling-interval-seconds",
            "use-get-process-document-method");

    private OcrAttributes() {
    }
}
