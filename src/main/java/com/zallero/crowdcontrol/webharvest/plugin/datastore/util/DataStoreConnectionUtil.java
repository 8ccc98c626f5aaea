/*
 * Finds the data store connection plugin that is currently running in a scraper.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore.util;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.DataStoreConnectionPlugin;

import org.webharvest.runtime.Scraper;

public class DataStoreConnectionUtil {

    private DataStoreConnectionUtil() {}

    public static DataStoreConnectionPlugin getDataStoreConnectionPlugin(final Scraper scraper) {
        // The scraper searches its running processors for one of this type.
        return scraper.getRunningProcessorOfType(DataStoreConnectionPlugin.class);
    }
}
