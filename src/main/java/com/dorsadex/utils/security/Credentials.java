/*
 * Serializable holder of a username, password and tenant id. The three-argument constructor fills
 * them, and the no-argument one leaves all three null. There are no setters to change them
 * afterward.
 */
package com.dorsadex.utils.security;

import java.io.Serializable;

/**
 * The user a bot runs for.
 */
public class Credentials implements Serializable {

	private String username;
	private String password;
	private String tenantId;

	public Credentials() {
	}

	public Credentials(String username, String password, String tenantId) {
		this.username = username;
		this.password = password;
		this.tenantId = tenantId;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getTenantId() {
		return tenantId;
	}
}
