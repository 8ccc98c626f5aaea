package com.zallero.crowdcontrol.webharvest.plugin.ocr.impl;

import java.util.List;

import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Holds the one RestTemplate of the OCR clients. It writes the multipart bodies, reads result
 * downloads as byte arrays and the XML answers into OcrTaskResponse with JAXB; its converters are
 * named, so no other XML or JSON library found on the class path takes over.
 */
public final class OcrRestTemplateProvider {
    /**
     * Created once when the class loads. Every caller shares this RestTemplate, which can serve
     * concurrent requests once configured.
     */
    private static final OcrRestTemplateProvider INSTANCE = new OcrRestTemplateProvider();

    /**
     * Order matters: RestTemplate uses the first converter that handles a type, so byte[] and
     * String are read raw before JAXB.
     */
    private final RestTemplate ocrRestTemplate = new RestTemplate(List.of(
            new ByteArrayHttpMessageConverter(),
            new StringHttpMessageConverter(),
            new FormHttpMessageConverter(),
            new Jaxb2RootElementHttpMessageConverter()));

    private OcrRestTemplateProvider() {
    }

    public static OcrRestTemplateProvider getInstance() {
        return INSTANCE;
    }

    public RestTemplate getOcrRestTemplate() {
        return ocrRestTemplate;
    }
}
