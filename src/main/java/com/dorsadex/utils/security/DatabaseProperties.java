package com.dorsadex.utils.security;

import java.util.Properties;

/**
 * Where a database is and who connects to it, with the settings of its connection pool.
 */
public class DatabaseProperties {

	public static final int DEFAULT_MAX_CONNECTIONS = 10;

	private final String username;
	private final String password;
	private final String url;
	/**
	 * Always 10: the field is final and set here, and no constructor changes it.
	 */
	private final int maxConnections = DEFAULT_MAX_CONNECTIONS;
	/**
	 * Created once and returned as is by its getter, so a caller adds driver properties by
	 * changing it.
	 */
	private final Properties connectionProperties = new Properties();

	public DatabaseProperties(String username, String password, String url) {
		this.username = username;
		this.password = password;
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getUrl() {
		return url;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	/**
	 * Properties handed to the JDBC driver; empty, never null, when none are set.
	 */
	public Properties getConnectionProperties() {
		return connectionProperties;
	}
}
