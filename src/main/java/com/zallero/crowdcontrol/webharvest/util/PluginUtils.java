/*
 * Helpers for plugins: converting text to an answer code, and recording per-plugin execution
 * statistics in a map kept as the "pluginsExecutionRecords" property of the scraper context.
 * Tracking happens only when that map exists. The first record for a plugin name is built from the
 * context's submission item and assignment.
 */
package com.zallero.crowdcontrol.webharvest.util;

import com.zallero.crowdcontrol.webharvest.AwsHitAssignmentDto;
import com.zallero.crowdcontrol.webharvest.HitSubmissionDataItemDto;
import com.zallero.crowdcontrol.webharvest.PluginExecutionData;

import java.util.Map;

import org.webharvest.runtime.ScraperContext;

public class PluginUtils {

    public static String convertToAnswerCode(String text) {
        // Non-word characters become underscores after trimming and lowercasing, so " Yes, Please!
        // " becomes "yes__please_".
        return text.trim().toLowerCase().replaceAll("\\W", "_");
    }

    public static void addPluginTrackingRecord(long pluginExecutionTime,
            String pluginName,
            ScraperContext context,
            boolean success){

        Map<String, PluginExecutionData> pluginsTracking =
                WebHarvestUtil.getTypedPropertyValue(context,
                        "pluginsExecutionRecords");

        // Without the tracking map in the context, the call does nothing.
        if(pluginsTracking != null){
            if(!pluginsTracking.containsKey(pluginName)){
                PluginExecutionData executionData = createExecutionData(pluginName, context);
                pluginsTracking.put(pluginName, executionData);
            }

            PluginExecutionData executionData = pluginsTracking.get(pluginName);
            executionData.addTotalExecutionTime(pluginExecutionTime);
            executionData.addInvocation();
            // The flag is overwritten on each call, so it reflects only the most recent
            // invocation.
            executionData.setSuccessful(success);
        }
    }

    private static PluginExecutionData createExecutionData(String pluginName, ScraperContext context){
        HitSubmissionDataItemDto hitSubmissionDataItem =
                WebHarvestUtil.getTypedPropertyValue(context,
                        "hit_submission_data_item");
        AwsHitAssignmentDto assignment =
                WebHarvestUtil.getTypedPropertyValue(context,
                        "assignment");

        // Both "hit_submission_data_item" and "assignment" must be present in the context when a
        // plugin is first tracked.
        int retryAttempt = assignment.getAwsHit().getProcessingAttempts();
        return new PluginExecutionData(pluginName, hitSubmissionDataItem.getId(), retryAttempt);
    }
}
