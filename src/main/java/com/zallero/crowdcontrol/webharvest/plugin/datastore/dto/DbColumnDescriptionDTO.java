package com.zallero.crowdcontrol.webharvest.plugin.datastore.dto;

/**
 * Label and java.sql.Types code of one column of a query result.
 */
public class DbColumnDescriptionDTO {

	private final String name;
	/**
	 * A java.sql.Types constant such as Types.VARCHAR, not the database's type name.
	 */
	private final int type;

	public DbColumnDescriptionDTO(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
