package com.dorsadex.service;

import com.zallero.crowdcontrol.webharvest.web.WebServiceConnectionProperties;
import com.zallero.crowdcontrol.webharvest.web.model.RestRequestExchangeModel;

import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * A rest template bound to one Control Tower web service: requests go to the base URL of its
 * connection properties under the user's basic authorization. A client error (4xx) is thrown as
 * HttpClientErrorException; any other answer comes back for the caller to judge by its status.
 */
public class ConnectionRestTemplate {

	/**
	 * Requests go out over the JDK HTTP client.
	 */
	private final RestTemplate restTemplate = new RestTemplate(new JdkClientHttpRequestFactory());
	private final WebServiceConnectionProperties connectionProperties;

	public ConnectionRestTemplate(WebServiceConnectionProperties connectionProperties) {
		this.connectionProperties = connectionProperties;
		// Only 4xx counts as an error, so a 3xx or 5xx answer returns as a ResponseEntity instead
		// of throwing.
		restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
			@Override
			protected boolean hasError(HttpStatusCode statusCode) {
				return statusCode.is4xxClientError();
			}
		});
	}

	public <T> ResponseEntity<T> exchange(RestRequestExchangeModel<T> model) {
		HttpHeaders headers = new HttpHeaders();
		// The credentials go on each request, since the template itself holds none.
		headers.setBasicAuth(connectionProperties.getUsername(), connectionProperties.getPassword());
		headers.setContentType(model.getContentType());
		// Without an accept type the header is left to the template's default.
		if (model.getAcceptType() != null) {
			headers.setAccept(List.of(model.getAcceptType()));
		}
		return restTemplate.exchange(connectionProperties.getUrl() + model.getServiceUrl(), model.getMethod(),
				new HttpEntity<>(model.getEntity(), headers), model.getResponseType());
	}
}
