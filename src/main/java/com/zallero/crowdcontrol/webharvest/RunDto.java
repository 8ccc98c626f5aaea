package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;
import java.util.Map;

/**
 * One run of a campaign: its ids and its configuration parameters by normalised name.
 */
public class RunDto implements Serializable {

	private String uuid;
	private Long runId;
	/**
	 * Null until set; the map is stored and returned as given, not copied.
	 */
	private Map<String, String> configurationParams;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Long getRunId() {
		return runId;
	}

	public void setRunId(Long runId) {
		this.runId = runId;
	}

	public Map<String, String> getConfigurationParams() {
		return configurationParams;
	}

	public void setConfigurationParams(Map<String, String> configurationParams) {
		this.configurationParams = configurationParams;
	}
}
