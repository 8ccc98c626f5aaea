/*
 * Creates or updates a named data store on the remote service. executePlugin validates the trimmed
 * name and then runs its body, where each nested datastore-column plugin finds this running
 * processor and calls addColumn. Only after that is the filled column map sent to createOrUpdate.
 * An invalid name or a false result raises a CreateDataStorePluginException.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.enums.DataStoreColumnType;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.exception.CreateDataStorePluginException;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.service.IRemoteDataStoreService;
import com.dorsadex.utils.datastore.DataStoreUtils;
import com.dorsadex.utils.security.DatabaseProperties;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.Variable;

public class CreateDataStorePlugin extends AbstractDataStorePlugin {

  public static final String ATTRIBUTE_NAME = "name";

  public static final String PLUGIN_NAME = "create-datastore";

  private static final Map<Integer, String> ERROR_MESSAGE_MAP;

  // keys are the result codes of DataStoreUtils.validateDataStoreName
  static {
    ERROR_MESSAGE_MAP = new HashMap<>();
    ERROR_MESSAGE_MAP.put(1, "Name cannot be empty.");
    ERROR_MESSAGE_MAP.put(2, "Name cannot be longer than 100 symbols.");
    ERROR_MESSAGE_MAP.put(3, "Name should contain only alphanumeric, underscore and space symbols.");
  }

  /**
   * Ordered by first declaration; declaring a name again replaces its type but keeps its position.
   */
  private final Map<String, DataStoreColumnType> columns = new LinkedHashMap<>();

  @Override
  public String getName() {
    return PLUGIN_NAME;
  }

  @Override
  public String[] getValidAttributes() {
    String[] validAttributes = super.getValidAttributes();
    // The inherited data store attributes plus name.
    return ArrayUtils.addAll(validAttributes, ATTRIBUTE_NAME);
  }

  @Override
  public String[] getRequiredAttributes() {
    return new String[]{ATTRIBUTE_NAME};
  }

  @Override
  public String[] getRequiredSubprocessors() {
    // Column definitions come from datastore-column children in the body.
    return new String[]{DataStoreColumnPlugin.PLUGIN_NAME};
  }

  @Override
  public Class[] getDependantProcessors() {
    return new Class[]{DataStoreColumnPlugin.class};
  }

  @Override
  public Variable executePlugin(Scraper scraper, ScraperContext context) {
    String dataStoreName = getDataStoreName(scraper);

    int validationResultCode = DataStoreUtils.validateDataStoreName(dataStoreName);
    // Zero means valid; nonzero codes are reported with the matching text from ERROR_MESSAGE_MAP.
    if (!(validationResultCode == 0)) {
      throw new CreateDataStorePluginException(String.format("Invalid DataStore name '%s'. %s", dataStoreName, ERROR_MESSAGE_MAP.get(validationResultCode)));
    }

    // The body's result is ignored; it runs for its side effect of filling columns, so it must
    // come before createOrUpdate.
    executeBody(scraper, context);

    DatabaseProperties databaseProperties = getDataStoreProperties(scraper);
    IRemoteDataStoreService remoteDataStoreService = getRemoteDataStoreService(databaseProperties, scraper);
    // The name and the whole column map go to the remote service in one call.
    boolean success = remoteDataStoreService.createOrUpdate(dataStoreName, columns);
    if(!success) {
      throw new CreateDataStorePluginException(String.format("Failed to create Data Store '%s'", dataStoreName));
    }
    return new EmptyVariable();
  }

  /**
   * Called by DataStoreColumnPlugin while this plugin's body runs.
   */
  public void addColumn(String columnName, DataStoreColumnType columnType) {
    columns.put(columnName, columnType);
  }

  private String getDataStoreName(Scraper scraper) {
    String dataStoreName = evaluateAttribute(ATTRIBUTE_NAME, scraper);
    if(StringUtils.isBlank(dataStoreName)) {
      throw new CreateDataStorePluginException("Data Store name is blank!");
    }
    // Trimmed before validation, so "  sales " is both checked and stored as "sales".
    return dataStoreName.trim();
  }

}
