/*
 * Spring component that binds the two Control Tower integration URL properties into fields, each
 * null when unset, and exposes them through getters.
 */
package com.dorsadex.task.execution.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ControlTowerProperties
{
	@Value("${ct.integration.api.url:#{null}}")
	private String integrationApiUrl;

	@Value("${ct.integration.bot.plugin.api.url:#{null}}")
	private String integrationBotPluginApiUrl;

	public String getIntegrationApiUrl()
	{
		return integrationApiUrl;
	}

	public String getIntegrationBotPluginApiUrl()
	{
		return integrationBotPluginApiUrl;
	}
}
