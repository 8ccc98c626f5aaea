/*
 * Web-Harvest plugin registered as to-text that runs its body, takes the result as bytes and
 * extracts plain text from it through TikaUtils. Three optional attributes name classes for the
 * parser, the SAX content handler and the boilerplate extractor. Each non-blank name is loaded by
 * reflection and passed on, and blank ones are passed as null. A failure during body execution or
 * extraction surfaces as TextExtractorPluginException.
 */
package com.zallero.crowdcontrol.webharvest.plugin.text;

import com.dorsadex.utils.text.TikaUtils;

import de.l3s.boilerpipe.extractors.ExtractorBase;

import org.apache.commons.lang3.StringUtils;
import org.apache.tika.parser.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;
import org.xml.sax.ContentHandler;

public class TextExtractorPlugin extends WebHarvestPlugin {

    private static final Logger logger = LoggerFactory.getLogger(TextExtractorPlugin.class);

    private static final String PLUGIN_NAME = "to-text";

    private static final String PARSER_ATTRIBUTE = "parser";
    private static final String CONTENT_HANDLER_ATTRIBUTE = "handler";
    private static final String EXTRACTOR_ATTRIBUTE = "extractor";

    @Override
    public String[] getValidAttributes()
    {
        return new String[]{PARSER_ATTRIBUTE, CONTENT_HANDLER_ATTRIBUTE, EXTRACTOR_ATTRIBUTE};
    }

    @Override
    public String[] getRequiredAttributes()
    {
        return new String[0];
    }

    @Override
    public String getName()
    {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext scraperContext) {
        String parser = evaluateAttribute(PARSER_ATTRIBUTE, scraper);
        Class<? extends Parser> parserClass = null;
        String contentHandler = evaluateAttribute(CONTENT_HANDLER_ATTRIBUTE, scraper);
        Class<? extends ContentHandler> contentHandlerClass = null;
        String extractorBase = evaluateAttribute(EXTRACTOR_ATTRIBUTE, scraper);
        Class<? extends ExtractorBase> extractorBaseClass = null;
        try {
            // The class lookups share one try block. An unknown name therefore logs a warning and
            // leaves that class, and any looked up after it, null, and extraction still goes
            // ahead.
            if (StringUtils.isNotBlank(parser)) {
                // The cast is unchecked, so a class of the wrong type is not rejected here and
                // fails only where it is used.
                parserClass = (Class<? extends Parser>) Class.forName(parser);
            }
            if (StringUtils.isNotBlank(contentHandler)) {
                contentHandlerClass = (Class<? extends ContentHandler>) Class.forName(contentHandler);
            }
            if (StringUtils.isNotBlank(extractorBase)) {
                extractorBaseClass = (Class<? extends ExtractorBase>) Class.forName(extractorBase);
            }
        } catch (ClassNotFoundException e) {
            logger.warn("Can not process supplied attributes. See stack trace for details.", e);
        }

        try{
            logger.info("Processing content with  {} parser and {} extractor", parser, extractorBase);
            // The body runs only after the attributes are read, and its output is handed over as
            // bytes whatever its variable type.
            Variable result = executeBody(scraper, scraperContext);

            String text = TikaUtils.extractText(result.toBinary(), parserClass, contentHandlerClass, extractorBaseClass);
            return new NodeVariable(text);
        } catch (Exception e) {
            logger.error("Error during text extraction.", e.getMessage());
            // The original exception is kept as the cause.
            throw new TextExtractorPluginException("Error during text extraction.", e);
        }
    }
}
