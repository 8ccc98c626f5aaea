/*
 * Spring component holding OCR settings bound from properties: the API base URL, null when unset,
 * plus polling and token reuse numbers that have defaults.
 */
package com.dorsadex.task.execution.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OcrProperties
{
	public static final String OCR_URL = "ocr.api.base_url";

	@Value("${ocr.api.base_url:#{null}}")
	private String apiBaseUrl;
	@Value("${ocr.completion_polling.interval.seconds:15}")
	private int completionPollingIntervalSeconds;
	/**
	 * With the defaults, the 1800 s timeout spans 1800 / 15 = 120 polling intervals of 15 s.
	 */
	@Value("${ocr.completion_polling.timeout.seconds:1800}")
	private int completionPollingTimeoutSeconds;

	@Value("${jwt.cache.token_reuse_period.minutes:30}")
	private int tokenReusePeriodMinutes;

	public OcrProperties()
	{
	}

	public int getCompletionPollingTimeoutSeconds()
	{
		return completionPollingTimeoutSeconds;
	}

	public int getCompletionPollingIntervalSeconds()
	{
		return completionPollingIntervalSeconds;
	}

	public String getApiBaseUrl()
	{
		return apiBaseUrl;
	}

	public int getTokenReusePeriodMinutes()
	{
		return tokenReusePeriodMinutes;
	}
}
