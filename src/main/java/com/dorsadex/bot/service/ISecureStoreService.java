package com.dorsadex.bot.service;

/**
 * The host's secure store of the user's secrets, by alias; the host hands it in as
 * _secureStoreService.
 */
public interface ISecureStoreService {

	/**
	 * The entry under the alias, with its key, value and last update date.
	 */
	SecureEntryDTO getEntry(String alias);

	/**
	 * Saves a new entry; false when the alias is taken.
	 */
	boolean saveEntry(String alias, String key, String value);

	/**
	 * Replaces the key and value of an entry; false when there is none.
	 */
	boolean updateEntry(String alias, String key, String value);

	/**
	 * Removes the whole entry, alias and key included; resetEntry keeps them and clears only the
	 * value.
	 */
	boolean deleteEntry(String alias);

	/**
	 * Clears the value of an entry, keeping its alias and key; false when there is none.
	 */
	boolean resetEntry(String alias);
}
