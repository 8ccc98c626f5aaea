/*
 * Combines the plain SQL operations inherited from DatabaseDataStoreService with a web-service
 * client that creates or updates a data store's schema. Queries go through the given DataSource.
 * Schema changes go only through the client, which a factory shared by every instance supplies
 * from the connection properties.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore.service;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.enums.DataStoreColumnType;
import com.zallero.crowdcontrol.webharvest.web.IDataStoreServiceClient;
import com.zallero.crowdcontrol.webharvest.web.WebServiceConnectionProperties;
import com.dorsadex.service.CachedWebServiceFactory;

import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extended DatabaseDataStoreService, that provides ability to create DataStore
 */
public class RemoteDataStoreService extends DatabaseDataStoreService implements IRemoteDataStoreService {

    private static final Logger logger = LoggerFactory.getLogger(RemoteDataStoreService.class);

    /**
     * Held statically, so every instance of this class asks the same factory for its client.
     */
    private static final CachedWebServiceFactory CLIENT_FACTORY = CachedWebServiceFactory.getInstance();

    private final IDataStoreServiceClient dataStoreServiceClient;

    public RemoteDataStoreService(final DataSource dataSource, final WebServiceConnectionProperties connectionProperties) {
        super(dataSource);
        // The client is fetched once per service and kept for its lifetime.
        this.dataStoreServiceClient = CLIENT_FACTORY.getOrCreateDataStoreClient(connectionProperties);
    }

    @Override
    public boolean createOrUpdate(final String dataStoreName, final Map<String, DataStoreColumnType> columns) {
        logger.debug("Create or update DataStore '{}'", dataStoreName);
        // The result is whatever the remote client reports; the DataSource is not used here.
        return dataStoreServiceClient.createOrUpdate(dataStoreName, columns);
    }
}
