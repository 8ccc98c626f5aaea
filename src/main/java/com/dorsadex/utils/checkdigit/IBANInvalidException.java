package com.dorsadex.utils.checkdigit;

/**
 * Thrown by {@link IBANValidationUtil} for a value that is no valid IBAN; the message tells why.
 */
public class IBANInvalidException extends Exception {

	/**
	 * A checked exception, so callers of validate must handle or declare it.
	 */
	public IBANInvalidException(String message) {
		super(message);
	}
}
