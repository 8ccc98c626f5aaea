/*
 * Serializable name and value pair. The no-argument constructor leaves both null, and with no
 * setters only the two-argument constructor gives them values.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * One named value of a submission data item.
 */
public class HitSubmissionDataItemValueDto implements Serializable {

	private String name;
	private String value;

	public HitSubmissionDataItemValueDto() {
	}

	public HitSubmissionDataItemValueDto(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
