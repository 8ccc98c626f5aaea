/*
 * Commits the data store transaction named by the required transaction-id attribute, then removes
 * it from the scraper on success and on failure alike. Transaction lookup and removal are
 * inherited from DataStoreConnectionPlugin; this class only adds the commit and the translation of
 * SQL errors.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.DataStoreTransaction;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.exception.DataStoreProcessingException;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.Variable;

public class CommitTransactionPlugin extends DataStoreConnectionPlugin {

  public static final String PLUGIN_NAME = "commit-transaction";

  private static final Logger logger = LoggerFactory.getLogger(CommitTransactionPlugin.class);

  @Override
  public Variable executePlugin(Scraper scraper, ScraperContext context) {
    Connection connection = null;
    DataStoreTransaction dataStoreTransaction = null;
    String transactionId = getTransactionId(scraper);
    try {
      dataStoreTransaction = getDataStoreTransaction(scraper, transactionId);
      connection = dataStoreTransaction.getConnection();
      connection.commit();
      return new EmptyVariable();
    } catch (SQLException e) {
      String message = "Can't commit transaction";
      logger.error(message, e);
      throw new DataStoreProcessingException(message);
    } finally {
      // Runs after a commit, a failed commit or a failed lookup; after a failed lookup the
      // transaction passed here is still null.
      removeTransaction(scraper, dataStoreTransaction);
    }
  }

  @Override
  public String[] getValidAttributes() {
    return new String[]{"transaction-id"};
  }

  @Override
  public String[] getRequiredAttributes() {
    return new String[]{"transaction-id"};
  }

  @Override
  public String getName() {
    return PLUGIN_NAME;
  }

}
