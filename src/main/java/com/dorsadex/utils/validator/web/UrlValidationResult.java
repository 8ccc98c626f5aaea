package com.dorsadex.utils.validator.web;

/**
 * Outcome of a web address validation: whether it is valid, the last response and how many
 * requests were made.
 */
public class UrlValidationResult {

	private final boolean valid;
	private final ValidationResponse response;
	/**
	 * Counts every request made, so retries show as a count above one.
	 */
	private final int attempts;

	public UrlValidationResult(boolean valid, ValidationResponse response, int attempts) {
		this.valid = valid;
		this.response = response;
		this.attempts = attempts;
	}

	public boolean isValid() {
		return valid;
	}

	public ValidationResponse getResponse() {
		return response;
	}

	public int getAttempts() {
		return attempts;
	}
}
