package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * The assignment of the hit being processed.
 */
public class AwsHitAssignmentDto implements Serializable {

	/**
	 * The hit itself, with its count of processing attempts.
	 */
	private AwsHitDto awsHit;

	public AwsHitDto getAwsHit() {
		return awsHit;
	}

	public void setAwsHit(AwsHitDto awsHit) {
		this.awsHit = awsHit;
	}
}
