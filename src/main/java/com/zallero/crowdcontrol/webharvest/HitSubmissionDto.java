package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * The submission a task item belongs to.
 */
public class HitSubmissionDto implements Serializable {

	/**
	 * A Long, so it is null until set.
	 */
	private Long awsHitId;

	public Long getAwsHitId() {
		return awsHitId;
	}

	public void setAwsHitId(Long awsHitId) {
		this.awsHitId = awsHitId;
	}
}
