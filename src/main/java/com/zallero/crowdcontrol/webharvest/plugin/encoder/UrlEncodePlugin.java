package com.zallero.crowdcontrol.webharvest.plugin.encoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.CharEncoding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

/**
 * 'url-encode' plugin converts initial url to encoded one.
 */
public class UrlEncodePlugin extends WebHarvestPlugin {

    private static final Logger logger = LoggerFactory.getLogger(UrlEncodePlugin.class);

    private static final String URL = "url";
    private static final String HTTP = "http:";
    private static final String HTTPS = "https:";

    @Override
    public String getName() {
        return "url-encode";
    }

    @Override
    public Variable executePlugin(final Scraper scraper, final ScraperContext context) {
        logger.debug("'url-encode' plugin started executing...");
        final String url = evaluateAttribute(URL, scraper);
        return new NodeVariable(encode(url));
    }

    private String encode(final String url) {
        final StringBuilder resultBuilder = new StringBuilder();

        // String.split drops trailing empty strings, so a trailing '/' is lost: "a/b/" splits into
        // two pieces and comes back as "a/b".
        final String[] urlParts = url.split("/");

        final int lastUrlPartIndex = urlParts.length - 1;
        int currentUrlPartIndex = 0;
        for (final String urlPart : urlParts) {
            // The match is exact and case-sensitive, so "HTTP:" would be encoded to "HTTP%3A".
            if (!urlPart.equals(HTTP) && !urlPart.equals(HTTPS)) {
                try {
                    // URLEncoder uses form encoding, so a space becomes '+' and '?', '=' and '&'
                    // are escaped.
                    resultBuilder.append(URLEncoder.encode(urlPart, CharEncoding.UTF_8));
                } catch (final UnsupportedEncodingException e) {
                    logger.error(e.getLocalizedMessage() + ", and 'url-encode' will return initial string", e);
                    return url;
                }
            } else {
                resultBuilder.append(urlPart);
            }

            // The separator goes only between pieces, so n pieces are joined by n-1 slashes.
            if (currentUrlPartIndex != lastUrlPartIndex) {
                resultBuilder.append('/');
            }

            currentUrlPartIndex++;
        }

        return resultBuilder.toString();
    }

    public String[] getValidAttributes() {
        return new String[]{URL};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{URL};
    }

}
