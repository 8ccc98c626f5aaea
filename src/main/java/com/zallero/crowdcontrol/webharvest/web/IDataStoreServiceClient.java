package com.zallero.crowdcontrol.webharvest.web;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.enums.DataStoreColumnType;

import java.util.Map;

/**
 * The Control Tower's data store API.
 */
public interface IDataStoreServiceClient {

	/**
	 * Creates the data store with these columns, or adds those it lacks; true when the Control
	 * Tower reports success.
	 */
	boolean createOrUpdate(String dataStoreName, Map<String, DataStoreColumnType> columns);
}
