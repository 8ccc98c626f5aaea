/*
 * Exercises three text helpers. The first is answer comparison, with and without a group
 * definition. The second expands a meta configuration into single NLP configurations and writes
 * them as JSON. The third checks tagged text against the expected values for each tag.
 */
package com.zallero.crowdcontrol.webharvest.nlp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.utils.gson.GsonUtils;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.AnswerInfoDTO;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class NlpUtilsTest {

    @Test
    void answerCompareMatchesPipeListsAndGroupsOnRequiredSubAnswers() {
        // Pipe-separated values match regardless of case, order and the spaces around items; 0
        // means equal.
        assertEquals(0, AnswerCompareUtils.compareAnswerValues("A|b", "B| a", null));
        assertEquals(0, AnswerCompareUtils.compareAnswerValues("n/A", "", null));
        // Lists with different items give 1, and so does a list that holds only part of the other.
        assertEquals(1, AnswerCompareUtils.compareAnswerValues("a|a", "a|b", null));
        assertEquals(1, AnswerCompareUtils.compareAnswerValues("a", "a|b", null));

        AnswerInfoDTO group = GsonUtils.GSON.fromJson("{answerCode:'g',subAnswers:[{answerCode:'name',required:true},"
                + "{answerCode:'note'}]}", AnswerInfoDTO.class);
        String blocks = "{'g':[{'name':'X|y','note':'1'},{'name':'Z','note':'2'}]}";
        // With a group, blocks are matched only on the required name and in any order; notes may
        // differ or be absent.
        assertEquals(0, AnswerCompareUtils.compareAnswerValues(blocks, "{'g':[{'name':'z','note':'9'},{'name':'Y|x'}]}", group));
        // x does not match X|y, so this gives -1, not 1 as in the ungrouped cases.
        assertEquals(-1, AnswerCompareUtils.compareAnswerValues(blocks, "{'g':[{'name':'z'},{'name':'x'}]}", group));
        assertEquals(-1, AnswerCompareUtils.compareAnswerValues(blocks, " ", group));
        AnswerInfoDTO optional = GsonUtils.GSON.fromJson("{answerCode:'g',subAnswers:[{answerCode:'note'}]}", AnswerInfoDTO.class);
        // With no required sub-answers, two empty values are equal.
        assertEquals(0, AnswerCompareUtils.compareAnswerValues("", "", optional));

        assertTrue(AnswerCompareUtils.isAllRequiredFieldsExtracted(blocks, group));
        // A blank required value in any block fails the check, and so does an empty block list
        // when something is required.
        assertFalse(AnswerCompareUtils.isAllRequiredFieldsExtracted("{'g':[{'name':'X'},{'name':' ','note':'2'}]}", group));
        assertFalse(AnswerCompareUtils.isAllRequiredFieldsExtracted("{'g':[]}", group));
        assertTrue(AnswerCompareUtils.isAllRequiredFieldsExtracted("{'g':[]}", optional));
    }

    @Test
    void metaConfigurationsAreTheProductOfTheValuesWithTheDefaultAlgorithm() {
        // The base values expand to every combination, 2 times 3, each with the default algorithm
        // "svm"; own gives one configuration with its own "crf".
        NlpConfigurationBatch batch = MetaConfigurationParser.parse(
                "{'base':{'a':[1,2],'b':['x','y','z']},'own':{'algorithm':['crf'],'c':[true]}}", "svm");
        Set<String> base = new HashSet<>();
        for (Map.Entry<String, NlpConfiguration> config : batch.getConfigs().entrySet()) {
            Map<String, Object> params = config.getValue().getParams();
            assertTrue(config.getKey().startsWith(config.getKey().startsWith("own") ? "own.crf." : "base.svm."), config.getKey());
            if (config.getKey().startsWith("base")) {
                assertEquals("svm", params.get("algorithm"));
                base.add(params.get("a") + params.get("b").toString());
            }
        }
        // Numbers come back as doubles, so 1 reads as 1.0.
        assertEquals(Set.of("1.0x", "1.0y", "1.0z", "2.0x", "2.0y", "2.0z"), base);
        assertEquals(7, batch.getConfigs().size());

        Map<?, ?> json = GsonUtils.GSON.fromJson(MetaConfigurationParser.stringifyConfigurationBatchToJson("topic", batch), Map.class);
        assertEquals("topic", json.get("category"));
        String ownKey = batch.getConfigs().keySet().stream().filter(k -> k.startsWith("own")).findFirst().get();
        // Each configuration's params appear in the JSON under its own key within
        // "configurations".
        assertEquals(Map.of("algorithm", "crf", "c", true), ((Map<?, ?>) json.get("configurations")).get(ownKey));
    }

    @Test
    void taggedTextComparesEachTagsValuesAsASet() {
        Map<String, Boolean> result = TaggedTextCompareUtil.compareValuesAgainstTaggedText(
                "<question>Any <b>cats</b>?</question> <object>cat</object><object>dog</object>",
                Map.of("question", List.of("Any cats?"), "object", List.of("dog", "cat", "dog"), "answer", List.of(""),
                        "b", List.of("dogs"), "missing", List.of("x")));
        // Each tag's values are compared as a set against the text inside that tag. Inner tags are
        // stripped and repeats are ignored, and an absent tag matches only an empty expected
        // value.
        assertEquals(Map.of("question", true, "object", true, "answer", true, "b", false, "missing", false), result);
        // A tag that appears in the text with more values than expected fails.
        assertFalse(TaggedTextCompareUtil.compareValuesAgainstTaggedText("<object>cat</object><object>dog</object>",
                Map.of("object", List.of("cat"))).get("object"));
    }
}
