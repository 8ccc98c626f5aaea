/*
 * Web-Harvest plugin registered as similarity-score that compares two strings with a
 * string-distance scorer chosen by class name and returns the numeric score as the plugin result.
 * Both inputs are wrapped so the scorer reads only ASCII letters and digits after Unicode
 * decomposition. Accents, punctuation and whitespace therefore do not affect the score, while
 * letter case is kept.
 */
package com.zallero.crowdcontrol.webharvest.plugin.text;

import com.wcohen.ss.AbstractStringDistance;
import com.wcohen.ss.ScaledLevenstein;
import com.wcohen.ss.api.StringWrapper;

import java.text.Normalizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

public class StringSimilarityPlugin extends WebHarvestPlugin {
    private static final Logger logger = LoggerFactory.getLogger(StringSimilarityPlugin.class);

    private static final String PLUGIN_NAME = "similarity-score";

    private static final String DISTANCE_ATTRIBUTE = "distance";
    private static final String CONTENT1_ATTRIBUTE = "content1";
    private static final String CONTENT2_ATTRIBUTE = "content2";

    @Override
    public String[] getValidAttributes()
    {
        return new String[]{DISTANCE_ATTRIBUTE, CONTENT1_ATTRIBUTE, CONTENT2_ATTRIBUTE};
    }

    @Override
    public String[] getRequiredAttributes()
    {
        // No attribute is required; each one has a fallback in executePlugin.
        return new String[0];
    }

    @Override
    public String getName()
    {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext scraperContext) {
        // A missing distance falls back to ScaledLevenstein, and missing content becomes the empty
        // string, so two absent contents are compared as two empty strings.
        String scorer = CommonUtil.nvl(evaluateAttribute(DISTANCE_ATTRIBUTE, scraper), ScaledLevenstein.class.getName());
        String content1 = CommonUtil.nvl(evaluateAttribute(CONTENT1_ATTRIBUTE, scraper), "");
        String content2 = CommonUtil.nvl(evaluateAttribute(CONTENT2_ATTRIBUTE, scraper), "");
        Double score = 0.0;
        try {
            // The named class needs an accessible no-argument constructor and must extend
            // AbstractStringDistance. A wrong name or type, like any scoring error, is logged and
            // rethrown as PluginException.
            AbstractStringDistance distance = (AbstractStringDistance) Class.forName(scorer).newInstance();
            score = distance.score(new AlphaNumericStringWrapper(content1), new AlphaNumericStringWrapper(content2));
        } catch (Exception e) {
            logger.error("Can not process the content", e);
            throw new PluginException(e);
        }
        return new NodeVariable(score);
    }

    /*
    Wraps a string and exposes only its ASCII letters and digits
    (after NFD normalization) to the distance scorer.
     */
    static class AlphaNumericStringWrapper implements StringWrapper {

        private String original = "";
        private String alphaNumeric = "";


        public AlphaNumericStringWrapper(String input) {
            original = input;
            String normalized = Normalizer.normalize(input, Normalizer.Form.NFD);
            // NFD splits an accented letter into its base letter plus a combining mark, which the
            // filter then drops; for example Café-12 becomes Cafe12.
            alphaNumeric = normalized.replaceAll("[^A-Za-z0-9]", "");

        }

        @Override
        public String unwrap() {
            // Returns the unfiltered input, so a scorer that calls unwrap sees the original text
            // rather than the filtered characters.
            return original;
        }

        @Override
        public char charAt(int i) {
            return alphaNumeric.charAt(i);
        }

        @Override
        public int length() {
            return alphaNumeric.length();
        }
    }
}
