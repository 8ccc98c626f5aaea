package com.dorsadex.bot.service;

import java.util.Date;

/**
 * One entry of the user's secure store: under its alias, a key and its secret value.
 */
public class SecureEntryDTO {

	/**
	 * Every field is final and set once in the constructor, and only getters follow.
	 */
	private final String alias;
	private final String key;
	private final String value;
	private final Date lastUpdateDate;

	public SecureEntryDTO(String alias, String key, String value, Date lastUpdateDate) {
		this.alias = alias;
		this.key = key;
		this.value = value;
		this.lastUpdateDate = lastUpdateDate;
	}

	public String getAlias() {
		return alias;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The secret itself; after resetEntry the store keeps the alias and key but clears this value.
	 */
	public String getValue() {
		return value;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}
}
