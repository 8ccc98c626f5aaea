package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * A hit and how many times its processing was attempted.
 */
public class AwsHitDto implements Serializable {

	/**
	 * Zero until set; the setter replaces the count rather than adding to it.
	 */
	private int processingAttempts;

	public int getProcessingAttempts() {
		return processingAttempts;
	}

	public void setProcessingAttempts(int processingAttempts) {
		this.processingAttempts = processingAttempts;
	}
}
