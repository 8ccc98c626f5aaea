/*
 * Builds remote data store services whose connection pool comes from the shared database factory
 * and whose schema client comes from the given web service properties.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore.service;

import com.zallero.crowdcontrol.webharvest.web.WebServiceConnectionProperties;
import com.dorsadex.utils.security.DatabaseProperties;

import javax.sql.DataSource;

public class RemoteDataStoreServiceFactory {

    private static final DatabaseDataStoreServiceFactory DATABASE_SERVICE_FACTORY = DatabaseDataStoreServiceFactory.getInstance();

    public IRemoteDataStoreService createRemoteDataStoreService(final DatabaseProperties databaseProperties,
                                                                final WebServiceConnectionProperties webServiceCredentials) {
        // Because the pool comes from the shared cache, this service and plain database services
        // for the same username and URL use one pool.
        final DataSource dataSource = DATABASE_SERVICE_FACTORY.getDataSource(databaseProperties);
        return new RemoteDataStoreService(dataSource, webServiceCredentials);
    }
}
