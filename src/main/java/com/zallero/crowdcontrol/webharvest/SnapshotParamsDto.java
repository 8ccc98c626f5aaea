/*
 * Serializable settings object whose fields start with defaults, so a new instance is usable
 * before any setter runs.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

public class SnapshotParamsDto implements Serializable {

	/**
	 * Defaults are column name case "keep", an empty export column string, and original data
	 * included.
	 */
	private String columnNameCase = "keep";
	private String exportColumns = "";
	private boolean includeOriginalData = true;

	public String getColumnNameCase() {
		return columnNameCase;
	}

	public void setColumnNameCase(String columnNameCase) {
		this.columnNameCase = columnNameCase;
	}

	public String getExportColumns() {
		return exportColumns;
	}

	public void setExportColumns(String exportColumns) {
		this.exportColumns = exportColumns;
	}

	public boolean isIncludeOriginalData() {
		return includeOriginalData;
	}

	public void setIncludeOriginalData(boolean includeOriginalData) {
		this.includeOriginalData = includeOriginalData;
	}

}
