package com.zallero.crowdcontrol.webharvest.web;

import com.dorsadex.utils.gson.GsonUtils;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.enums.DataStoreColumnType;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * REST client of the Control Tower's data store API: POST {url}/datastores with the name and the
 * columns (name to type) as JSON, under the user's basic authorization.
 */
public class DataStoreServiceClient implements IDataStoreServiceClient {

	public static final String DATASTORES_PATH = "/datastores";

	private static final Logger logger = LoggerFactory.getLogger(DataStoreServiceClient.class);

	/**
	 * The request is JSON text already: a String converter is all it needs.
	 */
	private final RestTemplate restTemplate = new RestTemplate(List.of(new StringHttpMessageConverter(StandardCharsets.UTF_8)));
	private final WebServiceConnectionProperties connectionProperties;

	public DataStoreServiceClient(WebServiceConnectionProperties connectionProperties) {
		this.connectionProperties = connectionProperties;
	}

	@Override
	public boolean createOrUpdate(String dataStoreName, Map<String, DataStoreColumnType> columns) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setBasicAuth(connectionProperties.getUsername(), connectionProperties.getPassword());
		Map<String, Object> request = new LinkedHashMap<>();
		request.put("name", dataStoreName);
		request.put("columns", columns);
		try {
			restTemplate.postForEntity(connectionProperties.getUrl() + DATASTORES_PATH,
					new HttpEntity<>(GsonUtils.GSON.toJson(request), headers), String.class);
			return true;
		} catch (RestClientException e) {
			logger.error("Data store '{}' was not created or updated", dataStoreName, e);
			return false;
		}
	}
}
