package com.dorsadex.utils.database;

/**
 * Standard SQL quoting: the identifier in double quotes, a double quote inside it doubled.
 */
public class DoubleQuotesQuotingStrategy implements QuotingStrategy {

	@Override
	public String quote(String identifier) {
		// A name with a quote, a"b, becomes "a""b".
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
}
