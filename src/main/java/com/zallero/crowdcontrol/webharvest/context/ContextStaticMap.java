/*
 * Process-wide registry that hands out one ThreadSharedContext per run id, creating it on first
 * request and keeping it until released. Both methods lock on the class, so threads sharing a run
 * id get the same instance.
 */
package com.zallero.crowdcontrol.webharvest.context;

import java.util.HashMap;
import java.util.Map;

public class ContextStaticMap {

	private static Map<Long, ThreadSharedContext> contextMap;

	public synchronized static ThreadSharedContext getContext(Long runId) {
		if (contextMap == null) { 
			contextMap = new HashMap<Long, ThreadSharedContext>();
		}
		
		if (contextMap.get(runId) == null) {
			contextMap.put(runId, new ThreadSharedContext());
		}
		
		return contextMap.get(runId);
	}
	
	/**
	 * After removal, a later getContext for the same id creates a new empty context, so any URLs
	 * recorded before the release no longer count.
	 */
	public synchronized static void releaseContext(Long runId) {
		if (contextMap != null) {
			contextMap.remove(runId);
		}
	}
	
}
