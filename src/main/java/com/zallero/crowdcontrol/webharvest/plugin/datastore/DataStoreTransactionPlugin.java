package com.zallero.crowdcontrol.webharvest.plugin.datastore;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.DataStoreTransaction;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.exception.DataStoreProcessingException;
import com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.variables.Variable;

/*
 * Extension of WebHarvest.
 */
public class DataStoreTransactionPlugin extends DataStoreConnectionPlugin {

    public static final String PLUGIN_NAME = "datastore-transaction";
    private static final Logger logger = LoggerFactory.getLogger(DataStoreTransactionPlugin.class);
    private static final String ID = "id";
    private static final String ISOLATION = "isolation";
    
    /**
     * Set on each execution. Nested plugins read it through getCurrentDataStoreTransaction to find
     * this element's transaction.
     */
    private String transactionId;

    /**
     * DataStore transaction plugin. The plugin is used to group all DataStore
     * operations into a single transaction. After all operations are executed
     * and plugin execution is completed successfully - the commit operation is
     * called for this transaction.
     *
     * @return - plugin execution result.
     */
    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        // Resolved outside the try block, so a missing connection definition throws before any
        // connection is opened.
        DataSource dataSource = getDataSource(scraper);
        Connection connection = null;
        DataStoreTransaction dataStoreTransaction = null;
        try {
            connection = dataSource.getConnection();
            try {
                // The isolation level is applied before auto-commit is turned off. An unknown
                // isolation name throws IllegalArgumentException, which is caught below so the
                // connection is closed.
                specifyTransactionIsolation(connection, scraper);
                // Turn off autocommit mode.
                connection.setAutoCommit(false);
            } catch (SQLException | RuntimeException e) {
                // The closing listener is not registered yet, so the connection is closed here.
                connection.close();
                throw e;
            }
            // Create and initialize new transaction.
            transactionId = getIdAttribute(scraper);
            dataStoreTransaction = new DataStoreTransaction(connection, transactionId);
            DataStoreTransactionClosingListener listener = new DataStoreTransactionClosingListener(dataStoreTransaction);
            // Adding execution finish listener to close connection when main task execution is finished.
            WebHarvestUtil.addExecutionFinishListener(scraper.getContext(), listener);
            // Store transaction.
            if (transactionId == null) {
                // Using automatically generated id, instead of blank.
                transactionId = dataStoreTransaction.getId();
            }
            addDataStoreTransaction(dataStoreTransaction, scraper);
            // Execute the body of plugin to incorporate all grouped operations in a single transaction.
            Variable result = executeBody(scraper, context);
            // Check if transaction was not closed inside plugin body.
            dataStoreTransaction = getDataStoreTransaction(scraper, transactionId);
            if (dataStoreTransaction != null) {
                // Transaction is still opened, so commit it.
                connection = dataStoreTransaction.getConnection();
                connection.commit();
            }
            return result;
        } catch (SQLException e) {
            logger.error("Can't create database connection", e);
            throw new DataStoreProcessingException("Can't create transaction");
        } finally {
            // This runs on success and failure alike. A null transaction, because the connection
            // failed or the body removed it, is ignored. Emptying the map switches the enabled
            // flag off.
            removeTransaction(scraper, dataStoreTransaction);
        }
    }

    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public String[] getValidAttributes() {
        // This replaces the inherited list instead of extending it, so url, username, password and
        // transaction-id are not listed.
        return new String[]{ID, ISOLATION};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{};
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    private String getIdAttribute(Scraper scraper) {
        return evaluateAttribute(ID, scraper);
    }

    /**
     * The name must match a constant exactly, for example "READ_COMMITTED". A blank value returns
     * null and keeps the connection's default level.
     */
    private Integer getIsolationLevel(Scraper scraper) {
        Integer level = null;
        String isolation = evaluateAttribute(ISOLATION, scraper);
        if (StringUtils.isNotBlank(isolation)) {
            level = TransactionIsolation.valueOf(isolation).getLevel();
        }
        return level;
    }

    private void specifyTransactionIsolation(Connection connection, Scraper scraper) throws SQLException {
        Integer isolationLevel = getIsolationLevel(scraper);
        if (isolationLevel != null) {
            connection.setTransactionIsolation(isolationLevel);
        }
    }

    /**
     * Maps the accepted isolation names to JDBC Connection level constants.
     */
    enum TransactionIsolation {

        SERIALIZABLE(Connection.TRANSACTION_SERIALIZABLE),
        REPEATABLE_READ(Connection.TRANSACTION_REPEATABLE_READ),
        READ_COMMITTED(Connection.TRANSACTION_READ_COMMITTED),
        READ_UNCOMMITTED(Connection.TRANSACTION_READ_UNCOMMITTED);
        private final int level;

        private TransactionIsolation(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }
}
