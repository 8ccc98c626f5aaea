/*
 * A Runnable holding one transaction: when it runs, it discards the uncommitted work on the
 * transaction's connection and closes that connection. A SQLException is logged rather than
 * thrown.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.DataStoreTransaction;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs when the bot execution ends: rolls back what the transaction left uncommitted and closes its
 * connection.
 */
public class DataStoreTransactionClosingListener implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(DataStoreTransactionClosingListener.class);

    private final DataStoreTransaction transaction;

    public DataStoreTransactionClosingListener(DataStoreTransaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public void run() {
        Connection connection = transaction.getConnection();
        try {
            // A closed connection is left as it is. The rollback comes before the close because
            // JDBC leaves it to the driver what close does with uncommitted work.
            if (!connection.isClosed()) {
                connection.rollback();
                connection.close();
            }
        } catch (SQLException e) {
            // A failure is only logged, with the transaction id, so it does not propagate out of
            // run.
            logger.error("Can't close transaction {}", transaction.getId(), e);
        }
    }
}
