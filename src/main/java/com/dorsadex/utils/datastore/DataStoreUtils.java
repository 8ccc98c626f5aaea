package com.dorsadex.utils.datastore;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Rules for the names of data stores.
 */
public final class DataStoreUtils {

	private static final int VALID = 0;
	private static final int EMPTY = 1;
	private static final int TOO_LONG = 2;
	private static final int INVALID_SYMBOLS = 3;

	private static final int MAX_NAME_LENGTH = 100;
	private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z0-9_ ]+");

	private DataStoreUtils() {
	}

	/**
	 * 0 for a valid name; 1 when it is empty, 2 when longer than 100 symbols, 3 when it holds other
	 * than alphanumeric, underscore and space symbols.
	 */
	public static int validateDataStoreName(String name) {
		// Blank, including null and all spaces, counts as empty before the length and symbol
		// checks.
		if (StringUtils.isBlank(name)) {
			return EMPTY;
		}
		if (name.length() > MAX_NAME_LENGTH) {
			return TOO_LONG;
		}
		// matches needs the whole name to fit: "Sales_Q1" passes, "sales-q1" gives 3.
		return NAME_PATTERN.matcher(name).matches() ? VALID : INVALID_SYMBOLS;
	}
}
