/*
 * Spring component that binds automl.services.endpoint into a field, null when the property is
 * unset, and exposes it through one getter; it is marked deprecated.
 */
package com.dorsadex.task.execution.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Deprecated
public class AutoMlServicesProperties
{
	public static final String PROPERTY_AUTOML_SERVICES_ENDPOINT = "automl.services.endpoint";

	@Value("${automl.services.endpoint:#{null}}")
	private String servicesEndpoint;

	public AutoMlServicesProperties()
	{
	}

	public String getServicesEndpoint()
	{
		return servicesEndpoint;
	}
}
