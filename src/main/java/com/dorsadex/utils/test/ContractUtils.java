package com.dorsadex.utils.test;

/**
 * Checks of a method's contract; the message is formatted with the arguments when there are any.
 */
public final class ContractUtils {

	private ContractUtils() {
	}

	public static void assertState(boolean condition, String message, Object... args) {
		if (!condition) {
			throw new IllegalStateException(format(message, args));
		}
	}

	/**
	 * IllegalArgumentException for bad input, where assertState throws IllegalStateException for a
	 * bad state.
	 */
	public static void assertArgument(boolean condition, String message, Object... args) {
		if (!condition) {
			throw new IllegalArgumentException(format(message, args));
		}
	}

	private static String format(String message, Object... args) {
		// Without arguments the message is used as is, so a "%" in it needs no escaping.
		return args.length == 0 ? message : String.format(message, args);
	}
}
