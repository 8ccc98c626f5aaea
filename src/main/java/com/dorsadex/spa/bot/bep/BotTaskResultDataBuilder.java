package com.dorsadex.spa.bot.bep;

import com.dorsadex.spa.bot.bep.output.v1.BotTaskResultData;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Collects the records of a bot task's result and the flags the platform reads with them. Each
 * thread shares one builder, so a run starts with {@link #reset()}.
 */
public final class BotTaskResultDataBuilder<T extends BotTaskResultData> {

	/**
	 * One builder per thread avoids locking, but what an earlier run on a pooled thread left stays
	 * until reset.
	 */
	private static final ThreadLocal<BotTaskResultDataBuilder<BotTaskResultData>> INSTANCE =
			ThreadLocal.withInitial(() -> new BotTaskResultDataBuilder<>(BotTaskResultData::new));

	private final Supplier<T> resultFactory;
	private final List<Map<String, String>> records = new ArrayList<>();
	private List<String> exportColumns;
	private boolean includeOriginalData;
	private boolean splitResults;
	private boolean sendResultToExternalConnector;

	private BotTaskResultDataBuilder(Supplier<T> resultFactory) {
		this.resultFactory = resultFactory;
	}

	public static BotTaskResultDataBuilder<BotTaskResultData> getInstance() {
		return INSTANCE.get();
	}

	/**
	 * A result that only asks the platform to release the task and run it again after the given
	 * number of seconds.
	 */
	public static BotTaskResultData release(int seconds) {
		BotTaskResultData result = new BotTaskResultData();
		// The multiply is done in long, so large values do not overflow int: 3600 gives now plus
		// 3,600,000 ms.
		result.setReleaseDate(new Date(System.currentTimeMillis() + seconds * 1000L));
		return result;
	}

	public void reset() {
		records.clear();
		exportColumns = null;
		includeOriginalData = false;
		splitResults = false;
		sendResultToExternalConnector = false;
	}

	/**
	 * @param exportColumns comma-separated names of the columns to export, in their order; blank
	 *                      or null exports every column
	 */
	public void exportColumns(String exportColumns) {
		// A blank or null argument clears an earlier choice rather than keeping it.
		this.exportColumns = null;
		if (exportColumns != null && !exportColumns.isBlank()) {
			this.exportColumns = new ArrayList<>();
			// Names are trimmed: "a, b" gives the columns a and b.
			for (String column : exportColumns.split(",")) {
				this.exportColumns.add(column.trim());
			}
		}
	}

	public void includeOriginalData() {
		includeOriginalData = true;
	}

	public void sendResultToExternalConnector() {
		sendResultToExternalConnector = true;
	}

	public void splitResults() {
		splitResults = true;
	}

	public void addRecord(Map<String, String> record) {
		// The map is kept as given, not copied; addColumnToAllRecords writes into it.
		records.add(record);
	}

	/**
	 * Puts the value in every record, in a first one when there is none yet.
	 */
	public void addColumnToAllRecords(String name, String value) {
		if (records.isEmpty()) {
			records.add(new LinkedHashMap<>());
		}
		for (Map<String, String> record : records) {
			record.put(name, value);
		}
	}

	public T build() {
		List<Map<String, String>> exported = new ArrayList<>();
		for (Map<String, String> record : records) {
			// A copy, so building never changes the collected records.
			Map<String, String> exportedRecord = new LinkedHashMap<>(record);
			if (exportColumns != null) {
				// Only listed columns a record holds are kept, in the listed order; a listed
				// column the record lacks is left out, not filled.
				exportedRecord.clear();
				for (String column : exportColumns) {
					if (record.containsKey(column)) {
						exportedRecord.put(column, record.get(column));
					}
				}
			}
			exported.add(exportedRecord);
		}
		// Building does not reset the builder; the records stay until reset is called.
		T result = resultFactory.get();
		result.setRecords(exported);
		result.setIncludeOriginalData(includeOriginalData);
		result.setSplitResults(splitResults);
		result.setSendResultToExternalConnector(sendResultToExternalConnector);
		return result;
	}
}
