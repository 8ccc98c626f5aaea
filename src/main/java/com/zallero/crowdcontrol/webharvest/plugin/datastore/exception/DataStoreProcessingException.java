package com.zallero.crowdcontrol.webharvest.plugin.datastore.exception;

import org.webharvest.exception.BaseException;

/**
 * Thrown when a data store operation fails, with any SQL or parse error kept as the cause.
 */
public class DataStoreProcessingException extends BaseException {
	
	private static final long serialVersionUID = -256647051699445384L;

	/**
	 * Default constructor
	 */
	public DataStoreProcessingException() {
		super();
	}

	/**
	 * Constructs API-level exception and initializes its message.
	 * 
	 * @param message
	 *            Exception message.
	 */
	public DataStoreProcessingException(final String message) {
		super(message);
	}

	/**
	 * Constructs API-level exception and initializes cause.
	 * 
	 * @param parent
	 *            Cause exception.
	 */
	public DataStoreProcessingException(final Throwable parent) {
		super(parent);
	}

	/**
	 * Constructs API-level exception and initializes its message and cause.
	 * 
	 * @param message
	 *            Exception message.
	 * @param parent
	 *            Cause exception.
	 */
	public DataStoreProcessingException(final String message, final Throwable parent) {
		super(message, parent);
	}
}
