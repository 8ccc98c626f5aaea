/*
 * Builds DatabaseDataStoreService objects on top of Hikari connection pools that one process-wide
 * instance shares between callers. getDataSource looks a pool up in a Guava cache keyed by
 * username and URL, and the cache calls createDataSource only when no pool exists yet for that
 * key. Later requests with the same username and URL get the same pool back, even if their
 * password, pool size or connection properties differ. The cache closes a pool when it evicts it.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.dorsadex.utils.security.DatabaseProperties;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

public class DatabaseDataStoreServiceFactory {

    /**
     * volatile makes a thread that reads a non-null value here also see the fully built factory,
     * which double-checked locking in getInstance depends on.
     */
    private static volatile DatabaseDataStoreServiceFactory instance;

    private static final int CACHE_SIZE = 1000;
    private static final int CACHE_EXPIRES_HOURS = 10;

    /**
     * Pools unused for 10 hours or beyond 1000 entries are evicted, and eviction closes the pool.
     */
    private final Cache<String, DataSource> dataSourceCache = CacheBuilder.newBuilder().maximumSize(CACHE_SIZE)
            .expireAfterAccess(CACHE_EXPIRES_HOURS, TimeUnit.HOURS)
            .<String, DataSource>removalListener(removal -> ((HikariDataSource) removal.getValue()).close())
            .build();

    /**
     * The volatile field is read once into a local variable on the fast path, and the lock is
     * taken only while no instance exists, so at most one factory is built.
     */
    public static DatabaseDataStoreServiceFactory getInstance() {
        DatabaseDataStoreServiceFactory localInstance = instance;
        if (localInstance == null) {
            synchronized (DatabaseDataStoreServiceFactory.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DatabaseDataStoreServiceFactory();
                }
            }
        }
        return localInstance;
    }

    public DatabaseDataStoreService createDatabaseDataStoreService(final DatabaseProperties databaseProperties) {
        return new DatabaseDataStoreService(getDataSource(databaseProperties));
    }

    public DataSource getDataSource(final DatabaseProperties databaseProperties) {
        // For username "u" and URL "U" the key is "u@U", so a second call differing only in
        // password or max connections reuses the first pool with its settings.
        final String dsKey = databaseProperties.getUsername() + "@" + databaseProperties.getUrl();
        try {
            // Guava runs the loader once for a missing key, even if several threads ask for it at
            // the same time; the other threads wait for that result.
            return dataSourceCache.get(dsKey, () -> createDataSource(databaseProperties));
        } catch (ExecutionException e) {
            // A checked failure from the loader arrives wrapped in ExecutionException and is
            // rethrown unchecked, so callers need no throws clause.
            throw new UncheckedExecutionException(e);
        }
    }

    private DataSource createDataSource(final DatabaseProperties databaseProperties) {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(databaseProperties.getUrl());
        config.setUsername(databaseProperties.getUsername());
        config.setPassword(databaseProperties.getPassword());
        // A minimum idle count of zero lets the pool drop all idle connections when nothing uses
        // it.
        config.setMinimumIdle(0);
        config.setMaximumPoolSize(databaseProperties.getMaxConnections());
        config.addDataSourceProperty("disableStatementPooling", "false");
        config.addDataSourceProperty("statementPoolingCacheSize", "250");
        config.setPoolName("DataStore connection pool");
        config.setRegisterMbeans(true);
        // The caller's connection properties are applied after the two statement-pooling
        // properties set above.
        config.setDataSourceProperties(databaseProperties.getConnectionProperties());
        return new HikariDataSource(config);
    }
}
