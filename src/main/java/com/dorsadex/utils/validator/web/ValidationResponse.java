package com.dorsadex.utils.validator.web;

/**
 * Status code and body text of the response to a validation request.
 */
public class ValidationResponse {

	/**
	 * The HTTP status code, such as 200 or 404.
	 */
	private final int code;
	private final String content;

	public ValidationResponse(int code, String content) {
		this.code = code;
		this.content = content;
	}

	public int getCode() {
		return code;
	}

	public String getContent() {
		return content;
	}
}
