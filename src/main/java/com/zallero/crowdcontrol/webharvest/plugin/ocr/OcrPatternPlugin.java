/*
 * Web-Harvest plugin that evaluates its body as a pattern binary and stores it on the enclosing
 * running OcrPlugin, which sends it together with the image. An empty body fails the argument
 * check, and the body's variable is returned unchanged.
 */
package com.zallero.crowdcontrol.webharvest.plugin.ocr;

import com.dorsadex.utils.test.ContractUtils;

import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.Variable;

public class OcrPatternPlugin extends WebHarvestPlugin {
    public static final String OCR_PATTERN_PLUGIN = "ocr-pattern";

    static final String EMPTY_BODY_MSG =
            "body for <" + OCR_PATTERN_PLUGIN + "> expected to produce binary with a pattern, but nothing was found";

    @Override
    public String getName() {
        return OCR_PATTERN_PLUGIN;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        OcrPlugin ocrPlugin = scraper.getRunningProcessorOfType(OcrPlugin.class);

        Variable content = executeBody(scraper, context);
        ContractUtils.assertArgument(!content.isEmpty(), EMPTY_BODY_MSG);

        // A later pattern element replaces an earlier one, because the field is simply
        // overwritten.
        ocrPlugin.setPattern(content.toBinary());
        return content;
    }
}
