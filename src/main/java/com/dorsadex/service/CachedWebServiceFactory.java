/*
 * Keeps one process-wide cache of data store clients, keyed by connection properties. Callers
 * reach the cache through getInstance and get back the same client for the same key.
 */
package com.dorsadex.service;

import com.zallero.crowdcontrol.webharvest.web.DataStoreServiceClient;
import com.zallero.crowdcontrol.webharvest.web.IDataStoreServiceClient;
import com.zallero.crowdcontrol.webharvest.web.WebServiceConnectionProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients of the Control Tower's web services, one per connection properties.
 */
public final class CachedWebServiceFactory {

	private static final CachedWebServiceFactory INSTANCE = new CachedWebServiceFactory();

	private final Map<WebServiceConnectionProperties, IDataStoreServiceClient> dataStoreClients = new ConcurrentHashMap<>();

	private CachedWebServiceFactory() {
	}

	public static CachedWebServiceFactory getInstance() {
		return INSTANCE;
	}

	public IDataStoreServiceClient getOrCreateDataStoreClient(WebServiceConnectionProperties connectionProperties) {
		// The client is built only on the first request for a key. ConcurrentHashMap runs the
		// constructor atomically, so concurrent callers never build two clients for one key.
		return dataStoreClients.computeIfAbsent(connectionProperties, DataStoreServiceClient::new);
	}
}
