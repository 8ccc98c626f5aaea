package com.zallero.crowdcontrol.webharvest.plugin.datastore.exception;

import org.webharvest.exception.BaseException;

/**
 * Thrown when a data store cannot be created or its schema updated.
 */
public class CreateDataStorePluginException extends BaseException {

	private static final long serialVersionUID = 2762784856034854101L;

	/**
	 * Default Constructor
	 */
	public CreateDataStorePluginException() {
		super();
	}

	/**
	 * Constructs API-level exception and initializes its message.
	 * 
	 * @param message
	 *            Exception message.
	 */
	public CreateDataStorePluginException(final String message) {
		super(message);
	}

	/**
	 * Constructs API-level exception and initializes cause.
	 * 
	 * @param parent
	 *            Cause exception.
	 */
	public CreateDataStorePluginException(final Throwable parent) {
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
	public CreateDataStorePluginException(final String message, final Throwable parent) {
		super(message, parent);
	}
}
