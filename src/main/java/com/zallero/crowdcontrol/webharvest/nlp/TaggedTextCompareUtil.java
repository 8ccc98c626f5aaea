/*
 * Parses tag-marked text as XML and checks, for each tag name, whether the texts found under that
 * tag match a given list of expected values. All occurrences of a tag are collected, and the
 * comparison treats both lists as sets.
 */
package com.zallero.crowdcontrol.webharvest.nlp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.CharEncoding;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class TaggedTextCompareUtil {

	/**
	 * 
	 * @param taggedText
	 *            input text - example <resembling_question>Do these photos contain
	 *            any of the objects listed?</resembling_question> <answer>No</answer>
	 * @param values
	 *            expected values per tag name
	 * @return - boolean matrix indicating comparison for each key ( like
	 *         booleanMatrix = {resembling_question=true, object=false, answer=true})
	 */
	public static Map<String, Boolean> compareValuesAgainstTaggedText(String taggedText,
			Map<String, List<String>> values) {
		Map<String, Boolean> result = new HashMap<>();
		Map<String, List<String>> documentTags = collectDocumentTags(taggedText);
		// Only tag names in the expected map are reported; tags in the text that aren't expected
		// are ignored.
		for (Map.Entry<String, List<String>> entry : values.entrySet()) {
			String tagName = entry.getKey();
			List<String> expectedValues = entry.getValue();
			List<String> tagValues = documentTags.get(tagName);
			if (tagValues == null) {
				// A tag absent from the text counts as matching only when nothing, or a single
				// empty string, is expected: [] or [""] gives true, ["No"] gives false.
				if (!expectedValues.isEmpty() && (expectedValues.size() != 1 || !expectedValues.get(0).isEmpty())) {
					result.put(tagName, false);
				} else {
					result.put(tagName, true);
				}
			} else {
				result.put(tagName, compareLists(tagValues, expectedValues));
			}

		}
		return result;
	}

	private static Map<String, List<String>> collectDocumentTags(String doc) {
		Map<String, List<String>> result = new HashMap<>();
		// The XML parser keeps arbitrary tag names and nesting instead of applying HTML structure
		// rules.
		Document document = Jsoup.parse(doc, CharEncoding.UTF_8, Parser.xmlParser());
		// Disable pretty printing and use extended entity escaping
		Document.OutputSettings settings = document.outputSettings();
		settings.prettyPrint(false);
		settings.escapeMode(Entities.EscapeMode.extended);
		Elements elements = document.getAllElements();
		for (Element e : elements) {
			// Skips the document root that jsoup adds, whose tag name is #root, so only tags from
			// the text are collected.
			if ("#root".equals(e.tagName())) {
				continue;
			}
			List<String> tagValues = result.get(e.tagName());
			if (tagValues == null) {
				tagValues = new ArrayList<>();
				result.put(e.tagName(), tagValues);
			}
			// text() includes the text of nested child tags with whitespace normalized, so a
			// parent tag's value also contains its children's text.
			tagValues.add(e.text());
		}
		return result;
	}

	/**
	 * Set-like equality through containsAll in both directions: counts and order are ignored, so
	 * [a, a] matches [a], and there is no case folding.
	 */
	private static boolean compareLists(List<String> taggedAnswers, List<String> workerAnswers) {
		return taggedAnswers.containsAll(workerAnswers) && workerAnswers.containsAll(taggedAnswers);
	}

}
