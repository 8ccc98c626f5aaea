/*
 * Unchecked error raised when no Hazelcast client instance can be fetched for the pool.
 */
package com.zallero.crowdcontrol.webharvest.plugin.pool;

public class ObjectPoolHzInitializationException extends RuntimeException {

	
	public ObjectPoolHzInitializationException(String message) {
		super(message);
	}

	public ObjectPoolHzInitializationException(Throwable cause) {
		super(cause);
	}
	
}
