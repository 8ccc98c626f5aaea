package com.dorsadex.utils.database;

/**
 * How a database quotes identifiers.
 */
public interface QuotingStrategy {

	/**
	 * The identifier wrapped and escaped so it stands in SQL as one name.
	 */
	String quote(String identifier);

	/**
	 * The strategy of the database product, as its JDBC metadata names it; the databases a data
	 * store runs on quote with double quotes.
	 */
	static QuotingStrategy getInstance(String databaseProductName) {
		return new DoubleQuotesQuotingStrategy();
	}
}
