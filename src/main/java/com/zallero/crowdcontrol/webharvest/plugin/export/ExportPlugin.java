/*
 * Gathers the column values produced by nested multi-column plugins into two maps, turns them into
 * records through a shared result builder, and publishes the built result in the scraper context
 * as "exportResult". executePlugin first resets and configures the builder from its attributes,
 * then runs its body; during the body, child plugins call addAnswer to fill the maps and
 * setSplitResults to adjust the builder. After the body, completeMachineRunSubmission converts the
 * maps into records, and build produces the result. The builder and both maps are instance state
 * shared between this plugin and its children for the length of one run.
 */
package com.zallero.crowdcontrol.webharvest.plugin.export;

import com.zallero.crowdcontrol.webharvest.HitSubmissionDataItemDto;
import com.zallero.crowdcontrol.webharvest.RunDto;
import com.zallero.crowdcontrol.webharvest.WebHarvestTaskItem;
import com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil;
import com.dorsadex.spa.bot.bep.BotTaskResultDataBuilder;
import com.dorsadex.spa.bot.bep.output.v1.BotTaskResultData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.Variable;

public class ExportPlugin extends WebHarvestPlugin {

    private static final Logger logger = LoggerFactory.getLogger(ExportPlugin.class);
    
    private static final String ATTRIBUTE_INCLUDE_ORIGINAL_DATA = "include-original-data";
    private static final String ATTRIBUTE_COLUMN_NAME_CASE = "column-name-case";
    private static final String ATTRIBUTE_EXPORT_TYPE = "export-type";
    private static final String ATTRIBUTE_EXPORT_COLUMNS = "export-columns";
    private static final String ATTRIBUTE_SEND_TO_EXTERNAL_CONNECTOR = "send-to-external-connector";

    private static final String PLUGIN_NAME = "export";
    
    /**
     * Maps each multi-valued column name to its values in the order they were added, one per list
     * element. LinkedHashMap keeps the columns in first-insertion order, so the keys of each
     * record follow that order. addAnswer keeps every name in at most one of the two maps.
     */
    private final Map<String, List<String>> multiColumnValues = new LinkedHashMap<>();
    /**
     * Maps each column name to one value, which is copied into every record at the end of a run.
     */
    private final Map<String, String> singleColumnValues = new LinkedHashMap<>();
    /**
     * Assigned at the start of each executePlugin; setSplitResults dereferences it, so it may only
     * be called while the body runs.
     */
    private BotTaskResultDataBuilder<BotTaskResultData> resultDataBuilder;

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
    	// Resetting the shared builder keeps export columns, flags and records from an earlier run
    	// out of this one.
    	resultDataBuilder = BotTaskResultDataBuilder.getInstance();
        resultDataBuilder.reset();

    	// Both objects come from wrapped context variables. The item is dereferenced after the
    	// body runs, and the data item's id is used in the catch block.
    	WebHarvestTaskItem webHarvestItem = (WebHarvestTaskItem) WebHarvestUtil.getWrappedObjFromContext(context, "item");
    	HitSubmissionDataItemDto hitSubmissionDataItem = (HitSubmissionDataItemDto) WebHarvestUtil.getWrappedObjFromContext(context, "hit_submission_data_item");

		logger.debug("Executing export web harvest plugin for HSDI {}", hitSubmissionDataItem);

        try {
        	String exportColumns = evaluateAttribute(ATTRIBUTE_EXPORT_COLUMNS, scraper);
        	resultDataBuilder.exportColumns(exportColumns);

            boolean includeOriginalData = evaluateAttributeAsBoolean(ATTRIBUTE_INCLUDE_ORIGINAL_DATA, false, scraper);
            Object schemaBasedParam = WebHarvestUtil.getWrappedObjFromContext(context, "schemaBased");
            // A missing "schemaBased" variable counts as false. Original data is added only when
            // the attribute asks for it and the run is not schema based.
            boolean schemaBased = schemaBasedParam != null && (Boolean) schemaBasedParam;
            if (includeOriginalData && !schemaBased) {
                resultDataBuilder.includeOriginalData();
            }

            logger.debug("Aws hit question filled by original data due to include-original-data = {}", includeOriginalData);

            boolean sendResultToExternalConnector = evaluateAttributeAsBoolean(ATTRIBUTE_SEND_TO_EXTERNAL_CONNECTOR, false, scraper);
            if (sendResultToExternalConnector)
            {
                resultDataBuilder.sendResultToExternalConnector();
            }

			// The body runs only after the builder is configured; the children nested inside it
			// fill the maps through addAnswer.
			Variable result = executeBody(scraper, context);

            Long hitId = webHarvestItem.getSubmission().getAwsHitId();
            RunDto run = webHarvestItem.getRun();
            Long runId = run.getRunId();

            logger.debug("Initial aws hit question created and ready to be filled by data. Hit id = '{}', run id = '{}'", hitId, runId);

            logger.debug("Child elements was successfully executed, result is that aws hit question is filled and ready to be saved... Hit id = {}, run id = {}", hitId, runId);

            // Must come after the body, so the maps are complete, and before build, so the records
            // are part of the result.
            completeMachineRunSubmission();

            logger.debug("Aws hit question successfully saved, submission is completed. Hit id = {}, run id = {}", hitId, runId);

            BotTaskResultData resultData = resultDataBuilder.build();

            // The built export goes into the context, while the method itself returns the body's
            // result.
            scraper.addVariableToContext("exportResult", resultData);

			return result;
		} catch (Exception e) {
			// Any failure from the attributes, the body or the builder is logged with the data
			// item id and rethrown as a PluginException.
			logger.error("Export plugin on HSDI #{}: exception occurred.", hitSubmissionDataItem.getId(), e);
			throw new PluginException(e);
		}
    }
    
    /**
     * A multiple answer appends to that name's list, and a single answer overwrites. Each call
     * removes the name from the other map. Example: ("a","1",true) then ("a","2",true) gives
     * a=[1,2]; a later ("a","x",false) drops the list and leaves a=x.
     */
    public void addAnswer(String name, String value, boolean isMultiple) {
        if (isMultiple) {
            singleColumnValues.remove(name);
            multiColumnValues.computeIfAbsent(name, ignore -> new ArrayList<>()).add(value);
        } else {
        	multiColumnValues.remove(name);
            singleColumnValues.put(name, value);
        }
    }

    public String[] getValidAttributes() {
        return new String[]{ATTRIBUTE_INCLUDE_ORIGINAL_DATA, ATTRIBUTE_EXPORT_TYPE, ATTRIBUTE_EXPORT_COLUMNS,
        					ATTRIBUTE_COLUMN_NAME_CASE, ATTRIBUTE_SEND_TO_EXTERNAL_CONNECTOR};
    }

    @Override
    public String[] getRequiredAttributes() {
        // Only include-original-data must be present; the other valid attributes are optional.
        return new String[] {ATTRIBUTE_INCLUDE_ORIGINAL_DATA};
    }

    public Class<?>[] getDependantProcessors() {
        return new Class[]{SingleColumnPlugin.class, MultiColumnPlugin.class};
    }

    /**
     * Called by each multi-column child. False changes nothing, so once any child turns splitting
     * on, it stays on for the rest of the run.
     */
    public void setSplitResults(boolean splitResults) {
        if (splitResults) {
        	resultDataBuilder.splitResults();
        }
    }

    private void completeMachineRunSubmission() {
        // The longest list sets the record count; with no multi-valued columns the count is 0.
        int maxCollectionSize = multiColumnValues.values().stream().max(Comparator.comparingInt(List::size))
                .map(List::size)
                .orElse(0);

        // Record i takes the i-th value of each column that has one. Example: a=[1,2,3], b=[x]
        // gives {a=1,b=x}, {a=2}, {a=3}.
        for (int i=0; i<maxCollectionSize; i++)
        {
            Map<String, String> newRecord = new LinkedHashMap<>();

            for (Map.Entry<String, List<String>> pair: multiColumnValues.entrySet()) {
                if (i < pair.getValue().size())
                {
                    newRecord.put(pair.getKey(), pair.getValue().get(i));
                }
            }

            resultDataBuilder.addRecord(newRecord);
        }

        // Runs after all records exist, so each single-valued column reaches every record added
        // above.
        singleColumnValues.forEach(resultDataBuilder::addColumnToAllRecords);
    }

}
