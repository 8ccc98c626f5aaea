package com.zallero.crowdcontrol.webharvest.plugin.datastore.enums;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Types a data store column can have.
 */
public enum DataStoreColumnType {
	TEXT,
	INTEGER,
	DATE,
	TIMESTAMP;

	/**
	 * The type of that name, in any case; null when the name is none of them.
	 */
	public static DataStoreColumnType getType(String name) {
		// Surrounding whitespace is trimmed, so " date " gives DATE. A null name gives null.
		return EnumUtils.getEnumIgnoreCase(DataStoreColumnType.class, StringUtils.trim(name));
	}
}
