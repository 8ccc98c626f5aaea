/*
 * Builds an immutable request description step by step. newBuilder starts an untyped builder, and
 * the setters fill fields in any order. responseType re-types the same builder to the answer type,
 * and build copies every field into a new model. Fields that are never set stay null.
 */
package com.zallero.crowdcontrol.webharvest.web.model;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * One request to a Control Tower web service: the path under the service's base URL, the method,
 * the body with its content type, the accepted type and the type the answer is read as.
 */
public final class RestRequestExchangeModel<T> {

	private final String serviceUrl;
	private final HttpMethod method;
	private final Object entity;
	private final MediaType contentType;
	private final MediaType acceptType;
	private final ParameterizedTypeReference<T> responseType;

	/**
	 * Each field is copied, so changing the builder afterwards leaves a model that is already
	 * built as it was.
	 */
	private RestRequestExchangeModel(Builder<T> builder) {
		serviceUrl = builder.serviceUrl;
		method = builder.method;
		entity = builder.entity;
		contentType = builder.contentType;
		acceptType = builder.acceptType;
		responseType = builder.responseType;
	}

	/**
	 * Starts as Builder<Object>; without a responseType call, the model is typed Object and
	 * carries no response type.
	 */
	public static Builder<Object> newBuilder() {
		return new Builder<>();
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public Object getEntity() {
		return entity;
	}

	public MediaType getContentType() {
		return contentType;
	}

	public MediaType getAcceptType() {
		return acceptType;
	}

	public ParameterizedTypeReference<T> getResponseType() {
		return responseType;
	}

	public static final class Builder<T> {

		private String serviceUrl;
		private HttpMethod method;
		private Object entity;
		private MediaType contentType;
		private MediaType acceptType;
		private ParameterizedTypeReference<T> responseType;

		private Builder() {
		}

		public Builder<T> serviceUrl(String serviceUrl) {
			this.serviceUrl = serviceUrl;
			return this;
		}

		public Builder<T> method(HttpMethod method) {
			this.method = method;
			return this;
		}

		public Builder<T> entity(Object entity) {
			this.entity = entity;
			return this;
		}

		public Builder<T> contentType(MediaType contentType) {
			this.contentType = contentType;
			return this;
		}

		public Builder<T> acceptType(MediaType acceptType) {
			this.acceptType = acceptType;
			return this;
		}

		/**
		 * The type the answer is read as, which the model then carries.
		 */
		@SuppressWarnings("unchecked")
		public <R> Builder<R> responseType(ParameterizedTypeReference<R> responseType) {
			// The same builder object is reused under the new type. The cast holds because
			// generics are erased and responseType is the only field tied to the type, and it is
			// set on the next line.
			Builder<R> builder = (Builder<R>) this;
			builder.responseType = responseType;
			return builder;
		}

		public RestRequestExchangeModel<T> build() {
			return new RestRequestExchangeModel<>(this);
		}
	}
}
