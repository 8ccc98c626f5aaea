/*
 * Runs a scraper body while holding one object borrowed from a keyed pool, so runs sharing the key
 * do not hold the same object at once. executePlugin evaluates the item name and pool key, then
 * borrowObject loops until it succeeds or the wait timeout passes. Each pass reads candidates
 * through the list subprocessor, asks ObjectPoolProcessor for one not yet borrowed, and sleeps if
 * none is free. The object sits in the context under the item name while the body runs. Afterwards
 * the previous context value is restored and the object is returned; timing comes from the
 * execution config held in the context.
 */
package com.zallero.crowdcontrol.webharvest.plugin.pool;

import com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil;
import com.dorsadex.machine.properties.LocalWebHarvestTaskExecutorProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.definition.ObjectPoolDef;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.BodyProcessor;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.processors.plugins.DbRowVariable;
import org.webharvest.runtime.scripting.ScriptEngine;
import org.webharvest.runtime.templaters.BaseTemplater;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

public class ObjectPoolPlugin extends WebHarvestPlugin {
	private static final Logger logger = LoggerFactory.getLogger(ObjectPoolPlugin.class);

	public static final String PLUGIN_NAME = "pool";
	public static final String ATTRIBUTE_KEY = "key";
	public static final String ATTRIBUTE_ITEM = "item";
	public static final String ATTRIBUTE_CONVERT_TO_MAP = "convert-to-map";
	public static final String ATTRIBUTE_POLLING_INTERVAL = "polling-interval";
	public static final String ATTRIBUTE_WAIT_TIMEOUT = "wait-timeout";
	/**
	 * Context variable used when the item attribute evaluates to null.
	 */
	private static final String DEFAULT_ITEM_NAME = "poolableObject";
	private static final long DEFAULT_POLLING_INTERVAL = -1;

	private ObjectPoolDef poolDef;

	@Override
	public String getName() {
		return PLUGIN_NAME;
	}

	@Override
	public String[] getRequiredAttributes() {
		return new String[] { ATTRIBUTE_KEY };
	}

	public String[] getValidAttributes() {
		return new String[] { ATTRIBUTE_KEY, ATTRIBUTE_ITEM, ATTRIBUTE_CONVERT_TO_MAP, ATTRIBUTE_POLLING_INTERVAL, ATTRIBUTE_WAIT_TIMEOUT };
	}

	public String[] getValidSubprocessors() {
		return new String[] { "list", "body" };
	}

	public String[] getRequiredSubprocessors() {
		return new String[] { "list", "body" };
	}

	public ObjectPoolPlugin() {
	}

	public ObjectPoolPlugin(ObjectPoolDef poolDef) {
		this.poolDef = poolDef;
	}

	@Override
	public Variable executePlugin(Scraper scraper, ScraperContext context) {
		logger.trace("Executing ObjectPoolPlugin");
		ScriptEngine scriptEngine = scraper.getScriptEngine();

		// evaluate item name
		String itemName = BaseTemplater.execute(poolDef.getItem(), scriptEngine, poolDef);
		if (itemName == null) {
			itemName = DEFAULT_ITEM_NAME;
		}

		// evaluate pool key
		String poolId = BaseTemplater.execute(poolDef.getKey(), scriptEngine, poolDef);

		// evaluate item
		Object itemBeforePool = context.get(itemName);
		Object poolableObject = null;
		
		// Supplies the sleep between checks and the default wait timeout, and decides whether the
		// pool is shared through Hazelcast or kept in this JVM.
		LocalWebHarvestTaskExecutorProperty config  = WebHarvestUtil.getTypedPropertyValue(context, "__botExecutionConfig__");
		try {
			poolableObject = borrowObject(scraper, context, poolId, config);
			context.put(itemName, poolableObject);
			executePoolBody(scraper, context);
		} catch (Exception e) {
			throw new PluginException("Failed to execute object-pool body", e);
		} finally {
			// restore previous value in the context for item name, or drop the returned object
			if (itemBeforePool != null) {
				context.put(itemName, itemBeforePool);
			} else {
				context.remove(itemName);
			}
			// Null only when borrowing failed, so there is nothing to give back. A failure to
			// return is logged, not thrown, because an exception thrown from finally would replace
			// the body's own exception.
			if (poolableObject != null) {
				try {
					returnObject(poolId, poolableObject, config);
				} catch (Exception e) {
					logger.error("Failed to return object to the pool {}", poolId, e);
				}
			}
		}

		return new EmptyVariable();
	}

	protected Variable executePoolBody(Scraper scraper, ScraperContext context) {
		return new BodyProcessor(poolDef.getPoolBodyDef()).run(scraper, context);
	}

	/**
	 * Example: with a default timeout of 30 s, sleepBetweenChecks of 500 and no polling-interval,
	 * the list is read once. A borrow is then tried about every 500 ms until 30000 ms have passed,
	 * and then a PluginException is thrown. The do-while gives at least one attempt even with a
	 * zero timeout.
	 */
	private Object borrowObject(Scraper scraper, ScraperContext context, String poolId, LocalWebHarvestTaskExecutorProperty config) throws InterruptedException {
		long startTime = System.currentTimeMillis();

		int sleepBetweenChecks = config.getSleepBetweenChecksInMillis();
		long latestPollTime = startTime;

		long waitTimeout = evaluateWaitTimeout(scraper, config.getDefaultWaitTimeoutInSeconds());
		long pollingInterval = evaluatePollingInterval(scraper);

		List<Object> availableObjects = null;

		boolean timeout;
		do {
			// With an interval of 0 the list is read again on every pass; with the default -1 it
			// is read only the first time.
			boolean objectsOutdated = pollingInterval >= 0 && System.currentTimeMillis() - latestPollTime >= pollingInterval;
			if (availableObjects == null || objectsOutdated) {
				availableObjects = readAvailablePoolObjects(scraper, context);
				logger.trace("Loaded object list for selection from pool '{}'", poolId);
				latestPollTime = System.currentTimeMillis();
			}

			// An empty list fails at once instead of waiting, since nothing could ever be borrowed
			// from it.
			if (availableObjects.isEmpty()) {
				throw new IllegalArgumentException("Empty pool '" + poolId + "'");
			}

			Object poolableObject = borrowObject(poolId, availableObjects, config);
			if (poolableObject != null) {
				logger.trace("Object '{}' was borrowed from pool '{}'", poolableObject, poolId);
				return poolableObject;
			}
			Thread.sleep(sleepBetweenChecks);

			// Checked after sleeping, so the last wait can overrun the timeout by up to one sleep.
			timeout = System.currentTimeMillis() - startTime >= waitTimeout;
		} while (!timeout);
		logger.debug("Exceeded timeout {} threshold for pool '{}'", waitTimeout, poolId);
		throw new PluginException("Exceeded waiting threshold for pool " + poolId);
	}

	/**
	 * The processor is a process-wide singleton, so the distributed flag matters only on the call
	 * that creates it.
	 */
	private Object borrowObject(String poolId, List<Object> availableObjects, LocalWebHarvestTaskExecutorProperty config) {
		
		return ObjectPoolProcessor.getInstance(config.isPoolPluginDistributed()).borrowObject(poolId, availableObjects);
	}

	private void returnObject(String poolId, Object poolableObject, LocalWebHarvestTaskExecutorProperty config) {
		ObjectPoolProcessor.getInstance(config.isPoolPluginDistributed()).returnObject(poolId, poolableObject);
	}

	/**
	 * The attribute is read as milliseconds but the config default is in seconds, so a default of
	 * 30 becomes 30000. Unparsable text falls back to that default.
	 */
	private long evaluateWaitTimeout(Scraper scraper, long defaultWaitTimeoutInSeconds) {
		ScriptEngine scriptEngine = scraper.getScriptEngine();
		String attributeValue = BaseTemplater.execute(poolDef.getWaitTimeout(), scriptEngine, poolDef);
		long value = getLongValue(attributeValue, defaultWaitTimeoutInSeconds * 1000);
		//special case, -1 means for endless waiting
		if (value < 0) {
			value = Long.MAX_VALUE;
		}
		return value;
	}

	/**
	 * Runs the list subprocessor again on each call. convert-to-map defaults to true, which turns
	 * every item into a map; false keeps the raw wrapped objects.
	 */
	protected List<Object> readAvailablePoolObjects(Scraper scraper, ScraperContext context) {
		List<Object> availableObjects = new ArrayList<>();
		List<NodeVariable> listVar = new BodyProcessor(poolDef.getPoolListDef())
				.execute(scraper, context)
				.toList();

		String attributeValue = BaseTemplater.execute(poolDef.getConvertToMap(), scraper.getScriptEngine(), poolDef);
		boolean convert = CommonUtil.getBooleanValue(attributeValue, true);

		if (convert) {
			List<Object> transformedList = transformList(listVar);
			availableObjects.addAll(transformedList);
		} else {
			for (NodeVariable var : listVar) {
				availableObjects.add(var.getWrappedObject());
			}
		}
		return availableObjects;
	}

	private long evaluatePollingInterval(Scraper scraper) {
		ScriptEngine engine = scraper.getScriptEngine();
		String attributeValue = BaseTemplater.execute(poolDef.getPollingInterval(), engine, poolDef);
		return getLongValue(attributeValue, DEFAULT_POLLING_INTERVAL);
	}

	/**
	 * Maps compare by content, so an item read again on a later poll matches the entry already
	 * recorded as borrowed.
	 */
	private List<Object> transformList(List<NodeVariable> list) {
		List<Object> res = new ArrayList<>();
		for (NodeVariable object : list) {
			if (object instanceof DbRowVariable) {
				Map<String, Object> transformedRow = WebHarvestUtil.dbrowConvert((DbRowVariable) object);
				res.add(transformedRow);
			} else {
				Object wrappedObject = object.getWrappedObject();
				Map objectAsMap;
				if (wrappedObject instanceof Map) {
					objectAsMap = (Map) wrappedObject;
				} else {
					// BeanMap also exposes the class property from getClass, which is dropped so
					// only data properties take part in equality.
					objectAsMap = new HashMap<>(new BeanMap(wrappedObject));
					objectAsMap.remove("class");
				}
				res.add(objectAsMap);
			}
		}
		return res;
	}

	/**
	 * Null or non-numeric text yields the default, and non-numeric text is also logged as a
	 * warning.
	 */
	private static long getLongValue(String value, long defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			logger.warn("Incorrect long value '{}', used default value {}", value, defaultValue);
			return defaultValue;
		}
	}
}
