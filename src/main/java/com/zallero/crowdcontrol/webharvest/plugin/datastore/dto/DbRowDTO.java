package com.zallero.crowdcontrol.webharvest.plugin.datastore.dto;

/**
 * One row of a query result: its columns and their values, in the same order.
 */
public class DbRowDTO {

	private final DbColumnDescriptionDTO[] columnDescriptions;
	private final Object[] rowData;

	public DbRowDTO(DbColumnDescriptionDTO[] columnDescriptions, Object[] rowData) {
		this.columnDescriptions = columnDescriptions;
		// Both arrays are kept as given. rowData[i] is the value of columnDescriptions[i], so they
		// must have the same length.
		this.rowData = rowData;
	}

	public DbColumnDescriptionDTO[] getColumnDescriptions() {
		return columnDescriptions;
	}

	public Object[] getRowData() {
		return rowData;
	}
}
