package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * The task item a bot config runs for: its run and its submission.
 */
public class WebHarvestTaskItem implements Serializable {

	/**
	 * Serialized with the item, so RunDto and HitSubmissionDto must be serializable too, or
	 * writing the item fails.
	 */
	private RunDto run;
	private HitSubmissionDto submission;

	public RunDto getRun() {
		return run;
	}

	public void setRun(RunDto run) {
		this.run = run;
	}

	public HitSubmissionDto getSubmission() {
		return submission;
	}

	public void setSubmission(HitSubmissionDto submission) {
		this.submission = submission;
	}
}
