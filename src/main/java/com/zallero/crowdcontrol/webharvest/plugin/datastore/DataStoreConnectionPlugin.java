/*
 * Resolves database connection settings for the datastore plugins and keeps open transactions,
 * keyed by id, in the scraper context, so processors running in the same context share them.
 * Connection properties come from three sources, in order: a "dataStoreProperties" context
 * variable, then this element's url, username and password attributes, then a connection plugin
 * located through DataStoreConnectionUtil. addDataStoreTransaction and removeTransaction keep a
 * context flag in step with the transaction map: adding turns the flag on, and removing the last
 * entry turns it off. createOrGetExistingTransaction either reuses a transaction by id, or takes
 * the one from the nearest enclosing transaction processor, or opens a new non-autocommit
 * connection whose closing is left to an execution-finish listener.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.DataStoreTransaction;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.exception.DataStoreProcessingException;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.service.DatabaseDataStoreServiceFactory;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.util.DataStoreConnectionUtil;
import com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil;
import com.dorsadex.utils.security.DatabaseProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.BaseProcessor;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

/*
 * Extension of WebHarvest.
 */
public class DataStoreConnectionPlugin extends WebHarvestPlugin {

    /**
     * Context variable names and attribute names shared with subclasses; the two PARAM_ names key
     * the shared transaction map and the on/off flag inside the ScraperContext.
     */
    public static final String PLUGIN_NAME = "datastore-connection";
    protected static final String PARAM_DATASTORE_TRANSACTIONS = "databaseTransactions";
    protected static final String PARAM_TRANSACTION_ENABLED = "transactionEnabled";
    protected static final String TRANSACTION_ID = "transaction-id";
    /**
     * The factory is fetched once per plugin instance through getInstance and turns resolved
     * DatabaseProperties into a DataSource in getDataSource.
     */
    private final DatabaseDataStoreServiceFactory dataStoreServiceFactory = DatabaseDataStoreServiceFactory.getInstance();

    private static final String URL = "url";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        // The element's result is simply its body's output; the connection attributes are read
        // only when other methods ask for them.
        return executeBody(scraper, context);
    }

    @Override
    public String[] getValidAttributes() {
        // Only these four attributes are accepted here; subclasses override this to add or replace
        // names.
        return new String[]{URL, USERNAME, PASSWORD, TRANSACTION_ID};
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    protected String getConnectionUrl(Scraper scraper) {
        return evaluateAttribute(URL, scraper);
    }

    protected String getUsername(Scraper scraper) {
        return evaluateAttribute(USERNAME, scraper);
    }

    protected String getPassword(Scraper scraper) {
        return evaluateAttribute(PASSWORD, scraper);
    }
    
    /**
     * Returns null when the url attribute is blank, which tells getDataStoreProperties to fall
     * back. Username and password are read only when a url is present and may themselves be null.
     */
    public DatabaseProperties getDatabaseProperties(Scraper scraper) {
        DatabaseProperties configuration = null;
        String url = getConnectionUrl(scraper);
        if (StringUtils.isNotBlank(url)) {
            String username = getUsername(scraper);
            String password = getPassword(scraper);
            configuration = new DatabaseProperties(username, password, url);
        }
        return configuration;
    }
    
    /**
     * The context variable takes precedence, and this element's attributes come next. The located
     * connection plugin is tried only when both are empty. The context variable must wrap a
     * DatabaseProperties, or the cast fails. A DataStoreProcessingException is thrown only when no
     * connection plugin is found; if one is found but has no url, null is returned.
     */
    public DatabaseProperties getDataStoreProperties(Scraper scraper) {
        DatabaseProperties dataStoreProperties = null;
        Variable nodeVariable = scraper.getContext().getVar("dataStoreProperties");
        if (nodeVariable != null) {
            dataStoreProperties = (DatabaseProperties) nodeVariable.getWrappedObject();
        }
        if (dataStoreProperties == null) {
            dataStoreProperties = getDatabaseProperties(scraper);
            if (dataStoreProperties == null) {
                DataStoreConnectionPlugin dataStoreConnectionPlugin = DataStoreConnectionUtil.getDataStoreConnectionPlugin(scraper);
                if (dataStoreConnectionPlugin == null) {
                    throw new DataStoreProcessingException("DataStore connection is not defined");
                }
                dataStoreProperties = dataStoreConnectionPlugin.getDatabaseProperties(scraper);
            }
        }
        return dataStoreProperties;
    }

    protected DataSource getDataSource(Scraper scraper) {
        DatabaseProperties databaseProperties = getDataStoreProperties(scraper);
        // Each call resolves the properties again, so a change to the context variable between
        // calls is picked up.
        return dataStoreServiceFactory.getDataSource(databaseProperties);
    }

    /**
     * Creates the map lazily and stores it in the context on first use. Later calls get the same
     * mutable map back, so put and remove calls elsewhere change the shared state without calling
     * setVar again.
     */
    protected Map<String, DataStoreTransaction> getDataStoreTransactions(Scraper scraper) {
        ScraperContext context = scraper.getContext();
        NodeVariable var = (NodeVariable) context.getVar(PARAM_DATASTORE_TRANSACTIONS);
        Map<String, DataStoreTransaction> result;
        if (var != null) {
            result = (Map<String, DataStoreTransaction>) var.getWrappedObject();
        } else {
            result = new HashMap<>();
            context.setVar(PARAM_DATASTORE_TRANSACTIONS, new NodeVariable(result));
        }
        return result;
    }

    protected void removeTransaction(Scraper scraper, DataStoreTransaction transaction) {
        if (transaction != null) {
            removeTransaction(scraper, transaction.getId());
        }
    }

    /**
     * Removing an id that is not present is harmless, but if the map is then empty the flag is
     * still switched off.
     */
    protected void removeTransaction(Scraper scraper, String transactionId) {
        Map<String, DataStoreTransaction> transactions = getDataStoreTransactions(scraper);
        transactions.remove(transactionId);
        if (transactions.isEmpty()) {
            // When no transactions are left, setting the OFF flag.
            setTransactionEnabled(scraper, false);
        }
    }

    /**
     * The transaction's id is the map key, so adding a second transaction with the same id
     * replaces the first.
     */
    protected void addDataStoreTransaction(DataStoreTransaction transaction, Scraper scraper) {
        Map<String, DataStoreTransaction> transactions = getDataStoreTransactions(scraper);
        transactions.put(transaction.getId(), transaction);
        // When at least one transaction is defined, setting the ON flag.
        setTransactionEnabled(scraper, true);
    }

    protected void setTransactionEnabled(Scraper scraper, boolean enabled) {
        scraper.getContext().setVar(PARAM_TRANSACTION_ENABLED, new NodeVariable(enabled));
    }

    /**
     * A stored true short-circuits. Otherwise a non-blank transaction-id attribute on this element
     * counts as enabled, even before a transaction with that id exists. For example, with the flag
     * off and transaction-id="t1", this returns true.
     */
    protected boolean isTransactionEnabled(Scraper scraper) {
        Variable var = scraper.getContext().getVar(PARAM_TRANSACTION_ENABLED);
        boolean transactionEnabled = false;
        if (var != null) {
            // Return a current variable state.
            transactionEnabled = (Boolean) var.getWrappedObject();
        }
        if (!transactionEnabled) {
            // Try to find active transaction using transaction attribute.
            transactionEnabled = isTransactionSet(scraper);
        }
        return transactionEnabled;
    }

    protected DataStoreTransaction getDataStoreTransaction(Scraper scraper, String transactionId) {
        Map<String, DataStoreTransaction> transactions = getDataStoreTransactions(scraper);
        return transactions.get(transactionId);
    }

    /**
     * Returns null when there is no enclosing transaction processor, or when that processor's
     * transaction has already been removed from the map.
     */
    protected DataStoreTransaction getCurrentDataStoreTransaction(Scraper scraper) {
        DataStoreTransactionPlugin dataStoreTransactionPlugin = getClosestDataStoreTransactionPlugin(scraper);
        if (dataStoreTransactionPlugin != null) {
            String transactionId = dataStoreTransactionPlugin.getTransactionId();
            Map<String, DataStoreTransaction> transactions = getDataStoreTransactions(scraper);
            return transactions.get(transactionId);
        }
        return null;
    }

    protected DataStoreTransactionPlugin getClosestDataStoreTransactionPlugin(Scraper scraper) {
        BaseProcessor runningProcessor = scraper.getRunningProcessor();
        return getTransactionPluginRecursively(scraper, runningProcessor);
    }

    protected String getTransactionId(Scraper scraper) {
        return evaluateAttribute(TRANSACTION_ID, scraper);
    }

    protected boolean isTransactionSet(Scraper scraper) {
        String transactionId = evaluateAttribute(TRANSACTION_ID, scraper);
        return StringUtils.isNotBlank(transactionId);
    }

    /**
     * Three cases apply. With no transaction-id attribute, it uses the nearest enclosing
     * transaction, which may be null. With an id already in the map, it reuses that transaction.
     * With an unknown id, it opens a new one. This method never commits.
     */
    protected DataStoreTransaction createOrGetExistingTransaction(Scraper scraper) throws SQLException {
        String transactionId = getTransactionId(scraper);
        DataStoreTransaction dataStoreTransaction;
        if (transactionId == null) {
            dataStoreTransaction = getCurrentDataStoreTransaction(scraper);
        } else {
            dataStoreTransaction = getDataStoreTransaction(scraper, transactionId);
            if (dataStoreTransaction == null) {
                // Execute outside of transaction. Create a new transaction.
                DataSource dataSource = getDataSource(scraper);
                Connection connection = dataSource.getConnection();
                // Autocommit is turned off so that statements run on this connection stay
                // uncommitted until a commit. The listener is registered before the transaction is
                // stored so that the connection is closed when execution finishes.
                connection.setAutoCommit(false);
                dataStoreTransaction = new DataStoreTransaction(connection, transactionId);
                DataStoreTransactionClosingListener listener = new DataStoreTransactionClosingListener(dataStoreTransaction);
                WebHarvestUtil.addExecutionFinishListener(scraper.getContext(), listener);
                addDataStoreTransaction(dataStoreTransaction, scraper);
                // Turning transaction flag ON.
                setTransactionEnabled(scraper, true);
            }
        }
        return dataStoreTransaction;
    }

    /**
     * Checks the parent first, so the starting processor itself is never tested. The recursion
     * ends when a transaction processor is found or getParentRunningProcessor returns null.
     */
    private DataStoreTransactionPlugin getTransactionPluginRecursively(Scraper scraper, BaseProcessor runningProcessor) {
        if (runningProcessor == null) {
            return null;
        }
        BaseProcessor parentProcessor = scraper.getParentRunningProcessor(runningProcessor);
        if (parentProcessor instanceof DataStoreTransactionPlugin) {
            return (DataStoreTransactionPlugin) parentProcessor;
        } else {
            return getTransactionPluginRecursively(scraper, parentProcessor);
        }
    }
}
