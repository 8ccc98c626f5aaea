/*
 * The plug-in name, data item id and retry attempt are fixed at construction and identify the
 * record. Only the execution time, invocation count and success flag change afterward.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * Tracking record of one plug-in in a run: invocations and time accumulate, success is that of
 * the latest invocation.
 */
public class PluginExecutionData implements Serializable {

	private final String pluginName;
	private final Long hitSubmissionDataItemId;
	private final int retryAttempt;
	/**
	 * Holds the sum of every duration passed in, in the callers' unit, starting at 0. For example,
	 * adding 120 and then 80 gives 200.
	 */
	private long totalExecutionTime;
	private int invocations;
	/**
	 * Stays false until setSuccessful is called, so a record that was never updated reads as
	 * unsuccessful.
	 */
	private boolean successful;

	public PluginExecutionData(String pluginName, Long hitSubmissionDataItemId, int retryAttempt) {
		this.pluginName = pluginName;
		this.hitSubmissionDataItemId = hitSubmissionDataItemId;
		this.retryAttempt = retryAttempt;
	}

	public void addTotalExecutionTime(long executionTime) {
		totalExecutionTime += executionTime;
	}

	public void addInvocation() {
		invocations++;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public long getTotalExecutionTime() {
		return totalExecutionTime;
	}

	public int getInvocations() {
		return invocations;
	}

	public boolean isSuccessful() {
		return successful;
	}
}
