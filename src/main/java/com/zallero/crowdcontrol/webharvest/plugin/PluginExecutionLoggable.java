/*
 * Default methods turn a start instant into elapsed milliseconds and record it in the context
 * through PluginUtils, under getName(), as a success or a failure.
 */
package com.zallero.crowdcontrol.webharvest.plugin;

import com.zallero.crowdcontrol.webharvest.util.PluginUtils;

import java.time.Duration;
import java.time.Instant;

import org.webharvest.runtime.ScraperContext;

/**
 * Records a plug-in's invocations in the run's plug-in tracking records.
 */
public interface PluginExecutionLoggable {

	String getName();

	default void logPluginSuccessExecution(ScraperContext context, Instant start) {
		// The elapsed time is taken at this call, so a start 1.5 s earlier records 1500.
		PluginUtils.addPluginTrackingRecord(Duration.between(start, Instant.now()).toMillis(), getName(), context, true);
	}

	default void logPluginFailExecution(ScraperContext context, Instant start) {
		PluginUtils.addPluginTrackingRecord(Duration.between(start, Instant.now()).toMillis(), getName(), context, false);
	}
}
