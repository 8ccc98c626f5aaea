/*
 * Web-Harvest plugin that evaluates its body to get an input image and hands the bytes to the
 * enclosing OcrPlugin, which it finds as the running processor of that type. An empty body fails
 * the argument check before anything is handed over. The body's variable is returned unchanged.
 */
package com.zallero.crowdcontrol.webharvest.plugin.ocr;

import com.dorsadex.utils.test.ContractUtils;

import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.Variable;

/**
 * OCR image pre-processor plugin allowing to fetch input image, atomically and lazily (just before it is needed for the
 * request).
 *
 */
public class OcrImagePlugin extends WebHarvestPlugin {
    public static final String OCR_IMAGE_PLUGIN = "ocr-image";

    static final String EMPTY_BODY_MSG =
        "body for <" + OCR_IMAGE_PLUGIN + "> expected to produce binary with the input image, but nothing was found";

    @Override
    public String getName() {
        return OCR_IMAGE_PLUGIN;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        OcrPlugin ocrPlugin = scraper.getRunningProcessorOfType(OcrPlugin.class);

        Variable inputImage = executeBody(scraper, context);
        ContractUtils.assertArgument(!inputImage.isEmpty(), EMPTY_BODY_MSG);

        // OcrPlugin only holds this image for now; any image it was holding before is uploaded at
        // this point, so the last image waits for the enclosing plugin's own run.
        ocrPlugin.submitImageLazily(inputImage.toBinary());
        return inputImage;
    }
}
