/*
 * Records the URLs claimed during one run so that concurrent threads can claim each URL only once.
 */
package com.zallero.crowdcontrol.webharvest.context;

import java.util.HashMap;
import java.util.Map;

public class ThreadSharedContext {

	private final Map<String, Boolean> uniquePlaceDetailsMap = new HashMap<>();

	/**
	 * Returns true only for the first caller with a given url; the check and the insert run under
	 * one lock, so two threads can't both get true.
	 */
	public synchronized boolean tryToPutDetails(String url) {
		Boolean value = uniquePlaceDetailsMap.get(url);
		if (value == null) {
			uniquePlaceDetailsMap.put(url, true);
			return true;
		} else {
			return false;
		}
	}

}
