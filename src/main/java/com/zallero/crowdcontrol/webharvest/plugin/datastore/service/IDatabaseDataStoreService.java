/*
 * Declares the query, update and insert operations a data store offers, plus the query classifiers
 * and the quoting strategy used for SQL text.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore.service;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.audit.DataStoreAuditContext;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.DataStoreRow;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.DbRowDTO;
import com.dorsadex.utils.database.QuotingStrategy;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

public interface IDatabaseDataStoreService {

    /**
     * Each operation has two overloads: one runs on a Connection the caller supplies, and the
     * other leaves the choice of connection to the implementation.
     */
    List<DbRowDTO> executeSelectQuery(int maxRows, String query) throws SQLException;

    List<DbRowDTO> executeSelectQuery(int maxRows, String sqlQuery, Connection connection) throws SQLException;

    boolean executeQuery(String query) throws SQLException;

    boolean executeQuery(String query, Connection connection) throws SQLException;

    /**
     * The update and insert calls take the data store name and an audit context. The audit context
     * lets the change be recorded against that store.
     */
    int executeUpdateQuery(String query, String dataStoreName, DataStoreAuditContext auditContext) throws SQLException;

    int executeUpdateQuery(String query, String dataStoreName, Connection connection,
                           DataStoreAuditContext auditContext) throws SQLException;

    /**
     * Returns the generated key as a Long. A ParseException comes from turning row values into
     * column values.
     */
    Long insertRow(String dataStoreName, DataStoreRow row, DataStoreAuditContext auditContext) throws SQLException, ParseException;

    Long insertRow(String dataStoreName, DataStoreRow row, Connection connection,
                   DataStoreAuditContext auditContext) throws SQLException, ParseException;

    /**
     * These three checks classify a raw SQL string so callers can pick the right execute method.
     */
    boolean isSelectQuery(final String query);

    boolean isUpdateQuery(final String query);

    boolean isDeleteQuery(final String query);

    QuotingStrategy getQuotingStrategy();
}
