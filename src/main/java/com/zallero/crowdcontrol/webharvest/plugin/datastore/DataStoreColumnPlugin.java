/*
 * Declares one column of the enclosing create-datastore element. executePlugin reads the column
 * name and type, finds the running CreateDataStorePlugin and registers the pair with addColumn. It
 * works only inside the body of create-datastore, because the lookup fails anywhere else.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.enums.DataStoreColumnType;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.exception.CreateDataStorePluginException;

import org.apache.commons.lang3.StringUtils;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.Variable;

public class DataStoreColumnPlugin extends WebHarvestPlugin {

  public static final String PLUGIN_NAME = "datastore-column";

  public static final String ATTRIBUTE_NAME = "name";

  public static final String ATTRIBUTE_TYPE = "type";

  @Override
  public String getName() {
    return PLUGIN_NAME;
  }

  @Override
  public String[] getValidAttributes() {
    return new String[]{ATTRIBUTE_NAME, ATTRIBUTE_TYPE};
  }

  @Override
  public String[] getRequiredAttributes() {
    return new String[]{ATTRIBUTE_NAME};
  }

  @Override
  public Variable executePlugin(Scraper scraper, ScraperContext context) {
    String columnName = getColumnName(scraper);
    DataStoreColumnType columnType = getColumnType(scraper);

    CreateDataStorePlugin createDSPlugin = getCreateDataStorePlugin(scraper);
    createDSPlugin.addColumn(columnName, columnType);
    return new EmptyVariable();
  }

  private CreateDataStorePlugin getCreateDataStorePlugin(Scraper scraper) {
    // Looks up the running create-datastore processor; null means this element is used outside
    // one, which raises a PluginException.
    CreateDataStorePlugin createDataStorePlugin = scraper.getRunningProcessorOfType(CreateDataStorePlugin.class);
    if (createDataStorePlugin == null) {
      throw new PluginException("CreateDataStorePlugin is null");
    }
    return createDataStorePlugin;
  }

  private String getColumnName(Scraper scraper) {
    String columnName = evaluateAttribute(ATTRIBUTE_NAME, scraper);
    if(StringUtils.isBlank(columnName)) {
      throw new CreateDataStorePluginException("Column name is blank");
    }
    // Lower-cased then trimmed: " Price " becomes "price", so names differing only in case map to
    // the same column and the later type wins.
    return columnName.toLowerCase().trim();
  }

  private DataStoreColumnType getColumnType(Scraper scraper) {
    String columnType = evaluateAttribute(ATTRIBUTE_TYPE, scraper);
    DataStoreColumnType type = DataStoreColumnType.getType(columnType);
    // When getType returns null for the attribute value, the column defaults to TEXT.
    if(type == null) {
      return DataStoreColumnType.TEXT;
    }
    return type;
  }

}
