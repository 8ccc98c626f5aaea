/*
 * Holds four executor settings that Spring injects from webharvest.* properties. Each @Value
 * carries a default after the colon that applies when the property is absent, and the getters only
 * read the values back.
 */
package com.dorsadex.machine.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings of the machine that executes bot configs, handed to plug-ins as the bot execution
 * config.
 */
@Component
public class LocalWebHarvestTaskExecutorProperty
{
	/**
	 * When the property is unset this defaults to 1000 milliseconds, one second between checks.
	 */
	@Value("${webharvest.pool.sleep_between_checks.millis:1000}")
	private int sleepBetweenChecksInMillis;

	/**
	 * When the property is unset this defaults to 600 seconds, ten minutes.
	 */
	@Value("${webharvest.pool.default_wait_timeout.seconds:600}")
	private long defaultWaitTimeoutInSeconds;

	@Value("${webharvest.pool.distributed:false}")
	private boolean poolPluginDistributed;

	@Value("${webharvest.datastore.audit.enabled:false}")
	private boolean dataStoreAuditEnabled;

	public int getSleepBetweenChecksInMillis()
	{
		return sleepBetweenChecksInMillis;
	}

	public long getDefaultWaitTimeoutInSeconds()
	{
		return defaultWaitTimeoutInSeconds;
	}

	public boolean isPoolPluginDistributed()
	{
		return poolPluginDistributed;
	}

	public boolean isDataStoreAuditEnabled()
	{
		return dataStoreAuditEnabled;
	}
}
