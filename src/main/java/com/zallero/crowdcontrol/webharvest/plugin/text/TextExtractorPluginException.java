/*
 * Runtime exception thrown when text extraction fails, carrying a message and the underlying
 * cause.
 */
package com.zallero.crowdcontrol.webharvest.plugin.text;

import org.webharvest.exception.BaseException;

public class TextExtractorPluginException extends BaseException {
    public TextExtractorPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
