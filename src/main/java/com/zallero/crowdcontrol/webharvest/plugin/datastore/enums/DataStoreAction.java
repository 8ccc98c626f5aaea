/*
 * Action kinds whose names are written to the audit table's action column.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore.enums;

public enum DataStoreAction {
	INSERT_ROW,
	MODIFY_ROW,
	DELETE_ROW
}
