/*
 * createOrUpdate builds the request body and sends it through the rest template that
 * CachedRestTemplatesFactory keeps for these connection properties. It reduces the outcome to a
 * boolean: true on a 2xx answer, and false after logging on any other status or a
 * RestClientException.
 */
package com.zallero.crowdcontrol.webharvest.web;

import com.dorsadex.service.CachedRestTemplatesFactory;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.enums.DataStoreColumnType;
import com.zallero.crowdcontrol.webharvest.web.model.RestRequestExchangeModel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;

/**
 * REST client of the Control Tower's data store API: POST {url}/datastores with the name and the
 * columns (name to type) as JSON, through the connection's rest template.
 */
public class DataStoreServiceClient implements IDataStoreServiceClient {

	public static final String DATASTORES_PATH = "/datastores";

	private static final Logger logger = LoggerFactory.getLogger(DataStoreServiceClient.class);

	private final WebServiceConnectionProperties connectionProperties;

	public DataStoreServiceClient(WebServiceConnectionProperties connectionProperties) {
		this.connectionProperties = connectionProperties;
	}

	@Override
	public boolean createOrUpdate(String dataStoreName, Map<String, DataStoreColumnType> columns) {
		// A LinkedHashMap keeps "name" ahead of "columns" in the JSON that is sent.
		Map<String, Object> request = new LinkedHashMap<>();
		request.put("name", dataStoreName);
		request.put("columns", columns);
		try {
			ResponseEntity<String> response = CachedRestTemplatesFactory.getInstance().getRestTemplate(connectionProperties).exchange(
					RestRequestExchangeModel.newBuilder()
							.serviceUrl(DATASTORES_PATH)
							.method(HttpMethod.POST)
							.entity(request)
							.contentType(MediaType.APPLICATION_JSON)
							.responseType(new ParameterizedTypeReference<String>() {
							})
							.build());
			if (response.getStatusCode().is2xxSuccessful()) {
				return true;
			}
			// A non-2xx answer is logged with its status and body, and the method then falls
			// through to false.
			logger.error("Data store '{}' was not created or updated: {} {}", dataStoreName, response.getStatusCode(), response.getBody());
		} catch (RestClientException e) {
			// Client failures are logged and reported as false rather than thrown; any other
			// runtime exception still propagates to the caller.
			logger.error("Data store '{}' was not created or updated", dataStoreName, e);
		}
		return false;
	}
}
