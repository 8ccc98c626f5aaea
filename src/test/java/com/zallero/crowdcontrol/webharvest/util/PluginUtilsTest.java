/*
 * Calls PluginUtils and LineNumberUtil directly. It checks the answer-code text conversion, line
 * numbering, and how tracking records for one plug-in name add up in a run's context.
 */
package com.zallero.crowdcontrol.webharvest.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zallero.crowdcontrol.webharvest.PluginExecutionData;
import com.zallero.crowdcontrol.webharvest.WebHarvestConstants;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.webharvest.runtime.ScraperContext;
import standin.Bots;

class PluginUtilsTest {

    @Test
    void answerCodeTurnsEachNonWordCharacterIntoAnUnderscore() {
        // The outer spaces vanish and the letters turn lower case, so only the inner space and the
        // "!" become underscores.
        assertEquals("yes_no_", PluginUtils.convertToAnswerCode(" Yes No! "));
    }

    @Test
    void trackingRecordIsAddedThenAccumulated() {
        ScraperContext context = Bots.run("", "run.processing_attempts=2").getContext();
        // The second call adds to the same "ocr" record: 5 + 7 gives 12 over 2 invocations. The
        // one failed call leaves the record unsuccessful.
        PluginUtils.addPluginTrackingRecord(5, "ocr", context, true);
        PluginUtils.addPluginTrackingRecord(7, "ocr", context, false);
        Map<String, PluginExecutionData> records = WebHarvestUtil.getTypedPropertyValue(context,
                WebHarvestConstants.PLUGINS_EXECUTION_RECORDS);
        PluginExecutionData record = records.get("ocr");
        assertEquals(2, record.getInvocations());
        assertEquals(12, record.getTotalExecutionTime());
        assertFalse(record.isSuccessful());
    }

    @Test
    void lineNumbersPrefixEachLine() {
        // Each number is padded to a fixed width ("1" plus four spaces here). The lines are joined
        // with "\n" and no newline is added at the end.
        assertEquals("1    a\n2    b", LineNumberUtil.putLineNumbers("a\nb"));
    }
}
