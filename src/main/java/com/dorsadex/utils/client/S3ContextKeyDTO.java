package com.dorsadex.utils.client;

/**
 * The S3 keys of one context, as the s3.context.key.map property gives them by context name.
 */
public class S3ContextKeyDTO {

	/**
	 * For their context, both keys replace the default S3 keys in S3Client.
	 */
	private String accessKey;
	private String secretKey;

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}
}
