/*
 * Scraper plugin that inserts one row into a named data store and returns the new record's
 * generated id as its result variable. It reads the store name and the row values from its
 * attributes or its body, and normalizes column names to trimmed lower case. It can first create
 * or update the store's schema from the row's column types, then inserts through the remote data
 * store service. When transactions are enabled and a transaction is available, the insert runs on
 * that transaction's connection; otherwise the service opens its own.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.DataStoreRow;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.DataStoreTransaction;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.DataStoreValue;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.enums.DataStoreColumnType;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.exception.CreateDataStorePluginException;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.exception.DataStoreProcessingException;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.service.IRemoteDataStoreService;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.utils.gson.GsonUtils;
import com.dorsadex.utils.security.DatabaseProperties;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

public class InsertDataStorePlugin extends AbstractDataStorePlugin {

	public static final String PROCESSOR_NAME = "insert-datastore";
	public static final String NAME = "datastore-name";
	private static final String JSON_VALUE_MAP = "json-value-map";
	private static final String CREATE = "create";
	private static final Type TYPE_DATASTORE_ROW = new TypeToken<DataStoreRow>() {}.getType();

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return PROCESSOR_NAME;
	}

	/** {@inheritDoc} */
	@Override
	public String[] getValidAttributes() {
		String[] validAttributes = super.getValidAttributes();
		// Adds this plugin's own attributes to those the base class already accepts.
		return ArrayUtils.addAll(validAttributes, NAME, JSON_VALUE_MAP, CREATE);
	}

	/** {@inheritDoc} */
	@Override
	public String[] getRequiredAttributes() {
		// Only the store name is required; without json-value-map the row is taken from the
		// evaluated body.
		return new String[] { NAME };
	}

	/** {@inheritDoc} */
	@Override
	public Variable executePlugin(Scraper scraper, ScraperContext context) {
		
		final String dataStoreName = getDataStoreName(scraper);
		final DatabaseProperties databaseProperties = getDataStoreProperties(scraper);
		final IRemoteDataStoreService remoteDataStoreService = getRemoteDataStoreService(databaseProperties, scraper);
		final DataStoreRow dataStoreRow = getRowValues(scraper, context);
		boolean needToCreateOrUpdateDataStore = isNeedToCreateOrUpdateDataStore(scraper);

		Long recordId;
		// Schema creation runs before the insert and outside the try block, so its exceptions
		// propagate as thrown rather than being wrapped.
		if (needToCreateOrUpdateDataStore) {
			createOrUpdateDataStore(dataStoreName, dataStoreRow, remoteDataStoreService);
		}
		try {
			if (isTransactionEnabled(scraper)) {
				final DataStoreTransaction transaction = createOrGetExistingTransaction(scraper);
				// A null transaction falls back to a connection that the service opens and closes
				// itself, the same as when transactions are disabled.
				if (transaction != null) {
					recordId = remoteDataStoreService.insertRow(dataStoreName, dataStoreRow, transaction.getConnection(), createAuditContext(context));
				} else {
					recordId = remoteDataStoreService.insertRow(dataStoreName, dataStoreRow, createAuditContext(context));
				}
			} else {
				recordId = remoteDataStoreService.insertRow(dataStoreName, dataStoreRow, createAuditContext(context));
			}
		} catch (SQLException | ParseException e) {
			// Checked JDBC and date-parsing errors are wrapped in an unchecked processing
			// exception that names the store.
			throw new DataStoreProcessingException("Can't insert row into " + dataStoreName, e);
		}
		
		// The service returns null when the driver hands back no generated key.
		if (recordId == null) {
			throw new DataStoreProcessingException("Failed to insert data into Data Store");
		}
		
		return new NodeVariable(recordId);
	}

	private void createOrUpdateDataStore(String dataStoreName, DataStoreRow dataStoreRow, IRemoteDataStoreService remoteDataStoreService) {
		if (dataStoreRow == null) {
			throw new IllegalStateException("Failed to create Data Store " + dataStoreName);
		}
		boolean success = remoteDataStoreService.createOrUpdate(dataStoreName, dataStoreRow.getColumnsDescription());
		if (!success) {
			throw new CreateDataStorePluginException("Failed to create Data Store " + dataStoreName);
		}
	}

	/**
	 * The json-value-map attribute wins over the body. Otherwise the first item of the body is
	 * used directly when it wraps a DataStoreRow or a Map. Any other body falls back to parsing
	 * the body's text as JSON, and blank text ends in a PluginException from getDataStoreRow.
	 */
	private DataStoreRow getRowValues(Scraper scraper, ScraperContext context) {
		DataStoreRow result = null;
		String jsonValue = null;
		if (getAttributes().containsKey(JSON_VALUE_MAP)) {
			jsonValue = evaluateAttribute(JSON_VALUE_MAP, scraper);
		} else {
			Variable body = executeBody(scraper, context);
			List<?> list = body.toList();
			if (!list.isEmpty()) {
				Object object = ((Variable) list.get(0)).getWrappedObject();
				if (object instanceof DataStoreRow) {
					result = processDataStoreRowData((DataStoreRow) object);
				} else if (object instanceof Map) {
					result = generateDataStoreRow((Map<String, String>) object);
				}
			}
			if (result == null) {
				jsonValue = body.toString();
			}
		}
		if (result == null) {
			result = getDataStoreRow(jsonValue);
		}
		return result;
	}

	private DataStoreRow getDataStoreRow(String jsonValue) {
		if (StringUtils.isBlank(jsonValue)) {
			throw new PluginException("Values is empty!");
		}
		DataStoreRow result;
		// The format is chosen by substring. Text containing both "columnType" and "columnName" is
		// read as a full row with typed columns. Anything else is read as a flat object of column
		// name to value: {" Price ":"10"} becomes column "price" of type TEXT with value "10".
		if (jsonValue.contains("columnType") && jsonValue.contains("columnName")) {
			result = processDataStoreRowData(GsonUtils.GSON.<DataStoreRow>fromJson(jsonValue, TYPE_DATASTORE_ROW));
		} else {
			Map<String, String> valueMap = GsonUtils.GSON.fromJson(jsonValue, GsonUtils.TYPE_MAP_STRING_STRING);
			result = generateDataStoreRow(valueMap);
		}
		return result;
	}

	/**
	 * Normalizes a row in place. Each column name is trimmed and lower-cased, and a missing type
	 * becomes TEXT, so mapParams in the service always has a type to switch on. A null row passes
	 * through unchanged.
	 */
	private DataStoreRow processDataStoreRowData(DataStoreRow dataStoreRow) {
		if (dataStoreRow != null) {
			List<DataStoreValue> values = dataStoreRow.getValues();
			for (DataStoreValue value : values) {
				value.setColumnName(value.getColumnName().trim().toLowerCase());
				if (value.getColumnType() == null) {
					value.setColumnType(DataStoreColumnType.TEXT);
				}
			}
		}
		return dataStoreRow;
	}

	/**
	 * Builds an all-TEXT row in the map's iteration order. Keys are normalized like column names,
	 * values are kept as given, and a null map gives null.
	 */
	private DataStoreRow generateDataStoreRow(Map<String, String> valueMap) {
		DataStoreRow result = null;
		if (valueMap != null) {
			result = new DataStoreRow();
			for (Map.Entry<String, String> entry : valueMap.entrySet()) {
				result.addValue(entry.getKey().trim().toLowerCase(), DataStoreColumnType.TEXT, entry.getValue());
			}
		}
		return result;
	}

	private boolean isNeedToCreateOrUpdateDataStore(Scraper scraper) {
		// The create attribute defaults to false, so the schema is left alone unless it is set.
		return evaluateAttributeAsBoolean(CREATE, false, scraper);
	}

	private String getDataStoreName(Scraper scraper) {
		final String name = evaluateAttribute(NAME, scraper);
		if (StringUtils.isBlank(name)) {
			throw new PluginException("Data Store name is blank!");
		}
		// Blank names are rejected, and the returned name has its surrounding whitespace removed.
		return name.trim();
	}
}
