/*
 * Runs one SQL statement, built from the element body, against a named data store and returns the
 * outcome as a WebHarvest variable. The query is produced by running the body, applying
 * templating, and replacing placeholders with the store name. The remote service classifies the
 * statement. Selects return a list of rows, and updates or deletes return the affected-row count
 * together with an audit context. Any other statement is executed and yields an empty variable.
 * Each path uses the transaction's connection when transactions are enabled and one resolves, and
 * the service's own connection otherwise.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.audit.DataStoreAuditContext;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.DataStoreTransaction;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.DbColumnDescriptionDTO;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.DbRowDTO;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.exception.DataStoreProcessingException;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.service.IRemoteDataStoreService;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.util.DataStoreUtils;
import com.dorsadex.utils.security.DatabaseProperties;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.plugins.DbColumnDescription;
import org.webharvest.runtime.processors.plugins.DbRowVariable;
import org.webharvest.runtime.templaters.BaseTemplater;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.ListVariable;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

public class DataStorePlugin extends AbstractDataStorePlugin {

    private static final Logger logger = LoggerFactory.getLogger(DataStorePlugin.class);

    public static final String PROCESSOR_NAME = "datastore";
    public static final String NAME = "name";
    /**
     * MAX defaults to -1 when absent, and the value is passed unchanged to the service.
     */
    private static final String MAX = "max";    

    @Override
    public String getName() {
        return PROCESSOR_NAME;
    }

    @Override
    public String[] getValidAttributes() {
        String[] validAttributes = super.getValidAttributes();
        // Extends the inherited attribute list rather than replacing it.
        return ArrayUtils.addAll(validAttributes, new String[] {NAME, MAX});
    }

    @Override
    public String[] getRequiredAttributes() {
        // Only presence is enforced here; getDataStoreName also rejects blank values.
        return new String[] {NAME};
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        // The body is executed while the query is being built, before max is read and before any
        // database work starts.
        String query = getQuery(scraper, context);
        int maxRows = getMaxRows(scraper);
        return executeQuery(scraper, maxRows, query, context);
    }
    
    private Variable executeQuery(Scraper scraper, int maxRows, String query, ScraperContext context) {
        DatabaseProperties databaseProperties = getDataStoreProperties(scraper);
        IRemoteDataStoreService remoteDataStoreService = getRemoteDataStoreService(databaseProperties, scraper);
        String dataStoreName = getDataStoreName(scraper);
        logger.trace("Query execution on DS '{}', query '{}'", dataStoreName, query);
        // The flag is read before createOrGetExistingTransaction runs. This still works for a new
        // id: with transaction-id="t1" and the flag off, isTransactionEnabled returns true from
        // the attribute, then t1 is created, and the statement runs on t1's connection.
        boolean transactionEnabled = isTransactionEnabled(scraper);
        try {
            DataStoreTransaction transaction = createOrGetExistingTransaction(scraper);
            if (remoteDataStoreService.isSelectQuery(query)) {
                return executeSelectQuery(maxRows, query, remoteDataStoreService, transactionEnabled, transaction);
            } else if (remoteDataStoreService.isUpdateQuery(query) || remoteDataStoreService.isDeleteQuery(query)) {
                DataStoreAuditContext auditContext = createAuditContext(context);
                return executeUpdateQuery(query, dataStoreName, remoteDataStoreService, transactionEnabled, transaction, auditContext);
            } else {
                executeQuery(query, remoteDataStoreService, transactionEnabled, transaction);
            }
        } catch (SQLException e) {
            throw new DataStoreProcessingException(
                "Failed to execute query: " + query, e);
        }
        // Reached only by the generic branch, since the other branches return directly.
        return new EmptyVariable();
    }

    private Variable executeSelectQuery(int maxRows, String query, IRemoteDataStoreService remoteDataStoreService,
        boolean transactionEnabled, DataStoreTransaction transaction) throws SQLException {
        List<DbRowDTO> selectResult;
        // Both checks are needed because the flag can be on while no transaction resolves, for
        // example when there is no transaction-id and no enclosing transaction processor. In that
        // case the service's own connection is used.
        if (transactionEnabled && (transaction != null)) {
            selectResult = remoteDataStoreService.executeSelectQuery(maxRows, query, transaction.getConnection());
        } else {
            selectResult = remoteDataStoreService.executeSelectQuery(maxRows, query);
        }
        return convertResult(selectResult);
    }

    private Variable executeUpdateQuery(String query, String dataStoreName,
        IRemoteDataStoreService remoteDataStoreService, boolean transactionEnabled, DataStoreTransaction transaction,
        DataStoreAuditContext auditContext) throws SQLException {
        int numberAffectedRows;
        if (transactionEnabled && (transaction != null)) {
            numberAffectedRows = remoteDataStoreService.executeUpdateQuery(query, dataStoreName, transaction.getConnection(), auditContext);
        } else {
            numberAffectedRows = remoteDataStoreService.executeUpdateQuery(query, dataStoreName, auditContext);
        }
        return new NodeVariable(numberAffectedRows);
    }

    private void executeQuery(String query, IRemoteDataStoreService remoteDataStoreService, boolean transactionEnabled,
        DataStoreTransaction transaction) throws SQLException {
        boolean success;
        if (transactionEnabled && (transaction != null)) {
            success = remoteDataStoreService.executeQuery(query, transaction.getConnection());
        } else {
            success = remoteDataStoreService.executeQuery(query);
        }
        // A false result from the service becomes an exception, so this path never signals failure
        // through a return value.
        if (!success) {
            throw new DataStoreProcessingException("Failed to execute query" + query);
        }
    }

    private String getDataStoreName(Scraper scraper) {
        String name = evaluateAttribute(NAME, scraper);
        if (StringUtils.isBlank(name)) {
            throw new PluginException("Data Store name is blank!");
        }
        // Trimmed, so placeholder replacement and logging see the name without surrounding spaces.
        return name.trim();
    }

    private int getMaxRows(Scraper scraper) {
        return evaluateAttributeAsInteger(MAX, -1, scraper);
    }
    
    private String getQuery(Scraper scraper, ScraperContext context) {
        // The body's text is templated with the scraper's script engine, and then DataStoreUtils
        // substitutes placeholders that depend on the store name.
        Variable body = executeBody(scraper, context);        
        String bodyWithParams =
            BaseTemplater.execute(body.toString(), scraper.getScriptEngine(), this.elementDef);
        
        String dataStoreName = getDataStoreName(scraper);
        return DataStoreUtils.replaceQueryPlaceholders(bodyWithParams, dataStoreName);
    }
    
    /**
     * Copies each row's column names and types into WebHarvest's DbColumnDescription and passes
     * the row data through. An empty row list gives an empty ListVariable.
     */
    private ListVariable convertResult(List<DbRowDTO> rows) {
        // converting result into format expected by original DataStore plugin from WebHarvest
        ListVariable queryResult = new ListVariable();
        for (DbRowDTO row: rows) {
            DbColumnDescriptionDTO[] columnDescriptionsDTOs = row.getColumnDescriptions();
            DbColumnDescription[] columnDescriptions = new DbColumnDescription[columnDescriptionsDTOs.length];
            for (int i = 0; i < columnDescriptionsDTOs.length; i++) {
                DbColumnDescriptionDTO columnDescriptionsDTO = columnDescriptionsDTOs[i];
                columnDescriptions[i] = new DbColumnDescription(columnDescriptionsDTO.getName(), columnDescriptionsDTO.getType());
            }
            queryResult.addVariable(new DbRowVariable(columnDescriptions, row.getRowData()));
        }
        return queryResult;
    }
}
