package com.zallero.crowdcontrol.webharvest.connection;

/**
 * The body of a Control Tower answer that refuses a request: why, in detailedMessage.
 */
public class BaseRestErrorResponse {

	private String detailedMessage;

	/**
	 * Nothing in this class assigns the field, so it is null unless the body fills it.
	 */
	public String getDetailedMessage() {
		return detailedMessage;
	}
}
