/*
 * Tracks, per pool key, which objects are borrowed and hands out the first candidate not yet
 * taken. Each pool maps a borrowed object to the identifier of the client holding it. Pools live
 * either in a Hazelcast IMap guarded by a cluster-wide CP lock, or in a local HashMap with a
 * ReentrantLock, chosen once when the singleton is built. Borrow and return both hold the lock
 * while they read a pool, change it and write it back whole.
 */
package com.zallero.crowdcontrol.webharvest.plugin.pool;

import com.google.common.util.concurrent.Uninterruptibles;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectPoolProcessor {

	public static final String HAZELCAST_BOT_PLUGINS_INSTANCE_NAME = "hzBotPluginsInstance";
	public static final String HAZELCAST_BOT_PLUGINS_CACHE_NAME = "hzBotPluginsCache";
	private static final Logger logger = LoggerFactory.getLogger(ObjectPoolProcessor.class);
	

	private static final String OBJECT_POOL_CACHE_ACCESS_LOCK = "objectPoolCacheAccessLock";

	private static final String OBJECT_POOL_CACHE_NAME = "objectPoolCache";

	private static volatile ObjectPoolProcessor instance;	

	/**
	 * Stored as the value of each borrowed object; in local mode it is the fixed text
	 * local-client.
	 */
	private String hazelcastClientUuid;

	private Map<String, Map<Object, String>> poolCache;

	private Lock lock;

	private ObjectPoolProcessor(boolean distributed) {
		initPoolAndLockObjects(distributed);
	}

	/**
	 * Get instance is thread-safe 
	 * 
	 */
	static ObjectPoolProcessor getInstance(boolean distributed) {
		// Double-checked locking on the volatile field means only the first caller builds the
		// processor. Later calls get that instance whatever flag they pass.
		ObjectPoolProcessor localInstance = instance;
		if (localInstance == null) {
			synchronized (ObjectPoolProcessor.class) {
				localInstance = instance;
				if (localInstance == null) {
					instance = localInstance = new ObjectPoolProcessor(distributed);
				}
			}
		}
		return localInstance;
	}

	/**
	 * Scans candidates in list order and takes the first one missing from the pool. For example,
	 * with candidates [a, b, c] and a already borrowed, it returns b. It returns null when every
	 * candidate is taken.
	 */
	Object borrowObject(String poolId, List<Object> availableObjects) {
		logger.trace("Trying to borrow object from pool '{}', available objects size = {}", poolId, availableObjects.size());

		Object result = null;

		lock.lock();

		try {
			Map<Object, String> pool = getPoolById(poolId);
			for (Object availableObject : availableObjects) {
				if (!contains(pool, availableObject)) {
					pool.put(availableObject, hazelcastClientUuid);
					// A map read from an IMap is a local copy, so the change reaches the cluster
					// only through this write.
					updatePoolCache(poolId, pool);
					result = availableObject;
					break;
				}
			}
			if (result == null) {
				logger.trace("Failed to borrow object from pool '{}' (borrowed {}, checked {})", poolId, pool.size(), availableObjects.size());
			}
			return result;
		} finally {
			lock.unlock();
		}
	}

	void returnObject(String poolId, Object poolableObject) {
		lock.lock();

		try {
			Map<Object, String> pool = getPoolById(poolId);
			// Removing an object that is not in the pool changes nothing, but the pool is still
			// written back.
			pool.remove(poolableObject);
			updatePoolCache(poolId, pool);
			logger.trace("Returned object '{}' to pool '{}'", poolableObject, poolId);
		} finally {
			lock.unlock();
		}
	}

	private Map<Object, String> getPoolById(String poolId) {
		Map<Object, String> pool = poolCache.get(poolId);

		// A key seen for the first time starts with an empty pool, which is stored at once.
		if (pool == null) {
			pool = new HashMap<>();
			updatePoolCache(poolId, pool);
		}

		return pool;
	}

	private void initPoolAndLockObjects(boolean distributed) {
		if (distributed) {
			// Up to 5 attempts; if all fail, the exception leaves the constructor and no instance
			// is set.
			HazelcastInstance hazelcastInstance = getHzInstanceWithRetry(5, 5);
			poolCache = hazelcastInstance.getMap(OBJECT_POOL_CACHE_NAME);
			lock = hazelcastInstance.getCPSubsystem().getLock(OBJECT_POOL_CACHE_ACCESS_LOCK);
			hazelcastClientUuid = hazelcastInstance.getLocalEndpoint().getUuid().toString();
		} else {
			poolCache = new HashMap<>();
			lock = new ReentrantLock();
			hazelcastClientUuid = "local-client";
			logger.warn("ObjectPoolProcessor is created in non-distributed mode.");
		}
	}

	private void updatePoolCache(String poolId, Map<Object, String> pool) {
		if (poolCache instanceof IMap) {
			((IMap) poolCache).set(poolId, pool);
		} else {
			poolCache.put(poolId, pool);
		}
	}

	private boolean contains(Map<Object, String> borrowedObjects, Object object) {
		return borrowedObjects.containsKey(object);
	}

	private HazelcastInstance getHzInstanceWithRetry(int maxAttempts, int waitingPeriodSec) {
		Exception lastException = null;
		int count = 0;
		while (count < maxAttempts) {
			try {
				try {
					HazelcastInstance hazelcastInstance = HazelcastClient.getHazelcastClientByName(HAZELCAST_BOT_PLUGINS_INSTANCE_NAME);
					if (null == hazelcastInstance) {
						continue;
					}
					return hazelcastInstance;
				} catch (Exception e) {
					lastException = e;
					logger.warn("Can't fetch hazelcast instance.", e);
				}
			} finally {
				// Runs on every pass, including after continue and before a return. With 5
				// attempts of 5 s the pauses are 0, 5, 10, 15 and 20 seconds.
				Uninterruptibles.sleepUninterruptibly((long) count * waitingPeriodSec, TimeUnit.SECONDS);
				count++;
			}
		}

		// Rethrows the last fetch failure if there was one; if every attempt returned null, a
		// message-only error is thrown.
		if (null != lastException) {
			throw new ObjectPoolHzInitializationException(lastException);
		} else {
			throw new ObjectPoolHzInitializationException("Worker CT can't work correctly, because it can not fetch hazelcast instance");
		}
	}
}
