package com.zallero.crowdcontrol.webharvest.plugin.ocr.impl;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Parameters of the OCR API.
 */
public final class OcrParams {
    /**
     * processImage parameters that may be long texts, so they go as text file parts rather than
     * form fields.
     */
    public static final Set<String> MULTIPART_FOR_PROCESS_IMAGE = ImmutableSet.of("originalText", "dictionary");

    /**
     * The names in these sets are API parameter names, like the values of ATTRS_TO_PARAMS.
     */
    private OcrParams() {
    }
}
