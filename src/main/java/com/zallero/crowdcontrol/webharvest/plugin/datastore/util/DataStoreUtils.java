package com.zallero.crowdcontrol.webharvest.plugin.datastore.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Names of the tables that hold data stores, and the queries that name them.
 */
public class DataStoreUtils {

    /**
     * Stands for the table of the data store a query runs on.
     */
    public static final String DATASTORE_PLACEHOLDER = "{datastore}";

    private static final String TABLE_PREFIX = "ds_";

    private DataStoreUtils() {}

    /**
     * The table of a data store: its name lower-cased, spaces as underscores, after a prefix.
     */
    public static String getDataStoreTableName(String dataStoreName) {
        // " My Store " gives "ds_my_store". Only spaces become underscores. A null name throws
        // NullPointerException.
        return TABLE_PREFIX + StringUtils.replace(dataStoreName.trim().toLowerCase(), " ", "_");
    }

    public static String replaceQueryPlaceholders(String query, String dataStoreName) {
        return StringUtils.replace(query, DATASTORE_PLACEHOLDER, getDataStoreTableName(dataStoreName));
    }
}
