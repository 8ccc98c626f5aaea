/*
 * Spring component that receives the S3 management copy URL through its constructor, null when the
 * property is unset, and keeps it in a final field.
 */
package com.dorsadex.task.execution.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class S3ManagementBackendProperties
{
	private final String baseUrl;

	public S3ManagementBackendProperties(@Value("${s3.management.be.internal.copy.url:#{null}}") String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	public String getBaseUrl()
	{
		return baseUrl;
	}
}
