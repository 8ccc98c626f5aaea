package com.zallero.crowdcontrol.webharvest.plugin.datastore.dto;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.enums.DataStoreColumnType;

/**
 * One column of a row to insert: its name, type, value and, for DATE and TIMESTAMP text, the
 * format to parse it with.
 */
public class DataStoreValue {

	private String columnName;
	private DataStoreColumnType columnType;
	private Object value;
	private String format;

	/**
	 * Same as passing a null format.
	 */
	public DataStoreValue(String columnName, DataStoreColumnType columnType, Object value) {
		this(columnName, columnType, value, null);
	}

	/**
	 * format is used only for DATE and TIMESTAMP values given as text. It has no setter, so it is
	 * fixed here.
	 */
	public DataStoreValue(String columnName, DataStoreColumnType columnType, Object value, String format) {
		this.columnName = columnName;
		this.columnType = columnType;
		this.value = value;
		this.format = format;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public DataStoreColumnType getColumnType() {
		return columnType;
	}

	public void setColumnType(DataStoreColumnType columnType) {
		this.columnType = columnType;
	}

	public Object getValue() {
		return value;
	}

	public String getFormat() {
		return format;
	}
}
