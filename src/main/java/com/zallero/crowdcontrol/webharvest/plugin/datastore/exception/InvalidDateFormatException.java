package com.zallero.crowdcontrol.webharvest.plugin.datastore.exception;

import org.webharvest.exception.BaseException;

/**
 * Thrown when a DATE or TIMESTAMP value is neither a date nor text with a format to parse it.
 */
public class InvalidDateFormatException extends BaseException {

	/**
	 * A fixed serial version keeps serialized instances readable across builds of this class.
	 */
	private static final long serialVersionUID = 4417906427016326548L;

	public InvalidDateFormatException(final String message) {
		super(message);
	}
}
