package com.zallero.crowdcontrol.webharvest.plugin.ocr.impl;

import org.webharvest.exception.BaseException;

/**
 * Thrown when the OCR service answers unexpectedly or its task fails or does not complete in time.
 */
public class OcrException extends BaseException {
    public OcrException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that led to this one as its cause.
     */
    public OcrException(String message, Throwable cause) {
        super(message, cause);
    }
}
