/*
 * Reads "time-in-seconds" as an integer, asks BotTaskResultDataBuilder.release for result data
 * built from it, and stores only that data's release date in the context as "releaseDate". It
 * returns an EmptyVariable, so the release result itself is not passed on.
 */
package com.zallero.crowdcontrol.webharvest.plugin.export;

import com.dorsadex.spa.bot.bep.BotTaskResultDataBuilder;
import com.dorsadex.spa.bot.bep.output.v1.BotTaskResultData;

import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.Variable;

public class ReleasePlugin extends WebHarvestPlugin {

    /**
     * Passed to evaluateAttributeAsInteger as its fallback value when the attribute does not give
     * an integer.
     */
    private static final int DEFAULT_RELEASE_INTERVAL_IN_SECONDS = 60;

    private static final String PLUGIN_NAME = "release";
    private static final String ATTRIBUTE_SECONDS = "time-in-seconds";

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    public String[] getValidAttributes() {
        return new String[] {ATTRIBUTE_SECONDS};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[] {ATTRIBUTE_SECONDS};
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        int seconds = evaluateAttributeAsInteger(ATTRIBUTE_SECONDS, DEFAULT_RELEASE_INTERVAL_IN_SECONDS, scraper);
        BotTaskResultData release = BotTaskResultDataBuilder.release(seconds);
        // Only the release date is exposed to later steps; the BotTaskResultData object is not
        // stored.
        scraper.addVariableToContext("releaseDate", release.getReleaseDate());
        return new EmptyVariable();
    }

}
