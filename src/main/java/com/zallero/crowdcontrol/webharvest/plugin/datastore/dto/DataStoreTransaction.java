package com.zallero.crowdcontrol.webharvest.plugin.datastore.dto;

import java.sql.Connection;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * An open data store transaction: the connection its statements run on, under an id that is
 * generated when none is given.
 */
public class DataStoreTransaction {

	private final Connection connection;
	private final String id;

	public DataStoreTransaction(Connection connection, String id) {
		this.connection = connection;
		// A null, empty or whitespace-only id gets a random UUID, so every transaction has a
		// non-blank id.
		this.id = StringUtils.isBlank(id) ? UUID.randomUUID().toString() : id;
	}

	public Connection getConnection() {
		return connection;
	}

	public String getId() {
		return id;
	}
}
