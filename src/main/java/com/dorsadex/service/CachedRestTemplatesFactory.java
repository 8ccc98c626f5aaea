/*
 * Keeps one process-wide cache of ConnectionRestTemplate instances, keyed by connection properties
 * as the map compares them. Callers passing the same key share one template and its 4xx-only error
 * handler.
 */
package com.dorsadex.service;

import com.zallero.crowdcontrol.webharvest.web.WebServiceConnectionProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rest templates of the Control Tower's web services, one per connection properties.
 */
public final class CachedRestTemplatesFactory {

	private static final CachedRestTemplatesFactory INSTANCE = new CachedRestTemplatesFactory();

	private final Map<WebServiceConnectionProperties, ConnectionRestTemplate> restTemplates = new ConcurrentHashMap<>();

	private CachedRestTemplatesFactory() {
	}

	public static CachedRestTemplatesFactory getInstance() {
		return INSTANCE;
	}

	public ConnectionRestTemplate getRestTemplate(WebServiceConnectionProperties connectionProperties) {
		// computeIfAbsent runs the constructor at most once for an absent key, even when threads
		// race.
		return restTemplates.computeIfAbsent(connectionProperties, ConnectionRestTemplate::new);
	}
}
