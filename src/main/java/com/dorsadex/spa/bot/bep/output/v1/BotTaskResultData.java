package com.dorsadex.spa.bot.bep.output.v1;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * What a bot task hands back to the platform: the exported records (column to value), how the
 * platform treats them, and the date from which a released task may run again.
 */
public class BotTaskResultData {

	/**
	 * Starts empty, so a result without records, such as one from release, has an empty list
	 * rather than null.
	 */
	private List<Map<String, String>> records = new ArrayList<>();
	private boolean includeOriginalData;
	private boolean splitResults;
	private boolean sendResultToExternalConnector;
	/**
	 * Null unless set, as BotTaskResultDataBuilder.release does.
	 */
	private Date releaseDate;

	public void setRecords(List<Map<String, String>> records) {
		// The list is stored as given, not copied.
		this.records = records;
	}

	public void setIncludeOriginalData(boolean includeOriginalData) {
		this.includeOriginalData = includeOriginalData;
	}

	public void setSplitResults(boolean splitResults) {
		this.splitResults = splitResults;
	}

	public void setSendResultToExternalConnector(boolean sendResultToExternalConnector) {
		this.sendResultToExternalConnector = sendResultToExternalConnector;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}
}
