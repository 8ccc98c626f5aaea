/*
 * Holds a service URL with a user name and password, all fixed at construction, and compares
 * instances by all three.
 */
package com.zallero.crowdcontrol.webharvest.web;

import java.util.Objects;

/**
 * Where a web service of the Control Tower is and who calls it; equal properties share cached
 * clients.
 */
public class WebServiceConnectionProperties {

	private final String url;
	private final String username;
	private final String password;

	public WebServiceConnectionProperties(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also rejects null, so equals(null) is false.
		if (!(o instanceof WebServiceConnectionProperties)) {
			return false;
		}
		WebServiceConnectionProperties other = (WebServiceConnectionProperties) o;
		return Objects.equals(url, other.url) && Objects.equals(username, other.username)
				&& Objects.equals(password, other.password);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal properties land on one map
		// key; null fields are allowed.
		return Objects.hash(url, username, password);
	}
}
