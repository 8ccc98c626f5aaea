package com.dorsadex.utils.net;

/**
 * URI helpers.
 */
public final class UriUtils {

	private UriUtils() {
	}

	/**
	 * Appends a path to a base URI with exactly one slash between them: "http://h/api/" and
	 * "/v2/x" give "http://h/api/v2/x".
	 */
	public static String appendPath(String baseUri, String path) {
		String base = baseUri.replaceAll("/+$", "");
		return path.startsWith("/") ? base + path : base + '/' + path;
	}
}
