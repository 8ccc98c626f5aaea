package com.zallero.crowdcontrol.webharvest.util;

/**
 * Host and port of the HTTP proxy a bot's requests go through.
 */
public class ProxyInfo {

	/**
	 * Immutable; the port is whatever the caller passed, with no range check.
	 */
	private final String host;
	private final int port;

	public ProxyInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
