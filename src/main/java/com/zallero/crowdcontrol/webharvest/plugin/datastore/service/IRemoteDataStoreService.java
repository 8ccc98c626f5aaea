/*
 * Adds the ability to create or change a data store's column layout to the database operations.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore.service;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.enums.DataStoreColumnType;

import java.util.Map;

public interface IRemoteDataStoreService extends IDatabaseDataStoreService {

    boolean createOrUpdate(String datastoreName, Map<String, DataStoreColumnType> columns);
}
