/*
 * Holds one row as an ordered list of column values, each with a name, a type, a value and an
 * optional format. The insert query's column list and its parameter binding both walk this list in
 * order, so a value's position ties its name to its value.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore.dto;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.enums.DataStoreColumnType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataStoreRow {
	
	private List<DataStoreValue> values = new ArrayList<>();
	
	public List<DataStoreValue> getValues() {
		return values;
	}
	
	public void setValues(List<DataStoreValue> values) {
		this.values = values;
	}
	
	public void addValue(String columnName, DataStoreColumnType columnType, Object value){
		values.add(new DataStoreValue(columnName, columnType, value));
	}
	
	public void addValue(String columnName, DataStoreColumnType columnType, Object value, String format){
		values.add(new DataStoreValue(columnName, columnType, value, format));
	}
	
	public void addValue(DataStoreValue value){
		values.add(value);
	}

	public List<String> getColumnNames() {
		List<String> result = new ArrayList<>();
		for (DataStoreValue value : values) {
			result.add(value.getColumnName());
		}
		return result;
	}
	
	/**
	 * The LinkedHashMap keeps list order. A repeated column name keeps its first position but
	 * takes the type of its last occurrence.
	 */
	public Map<String, DataStoreColumnType> getColumnsDescription() {
		Map<String, DataStoreColumnType> result = new LinkedHashMap<>();
		for (DataStoreValue value : values) {
			result.put(value.getColumnName(), value.getColumnType());
		}
		return result;
	}
}
