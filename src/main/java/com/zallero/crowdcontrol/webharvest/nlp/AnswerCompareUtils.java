/*
 * Static helpers that decide whether two answer values match, returning 0 for a match and a
 * nonzero code otherwise. Plain values are pipe-separated lists, compared as sets after trimming,
 * lowercasing and mapping "n/a" to empty. Grouped values are JSON objects that map a group code to
 * a list of blocks; only sub-answers marked required are compared, block by block, and each field
 * uses the plain comparison. The same group definition drives a check that every required field
 * holds a non-blank value in every block.
 */
package com.zallero.crowdcontrol.webharvest.nlp;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.AnswerInfoDTO;
import com.google.common.collect.Maps;
import com.google.gson.internal.LinkedTreeMap;
import com.dorsadex.utils.gson.GsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AnswerCompareUtils {

	private AnswerCompareUtils() {
	}

	/**
	 * The runtime class of a raw LinkedTreeMap serves as the Gson target type, so JSON objects
	 * parse into nested LinkedTreeMaps and lists.
	 */
	private static final Class<? extends LinkedTreeMap> VALUE_TYPE = new LinkedTreeMap().getClass();

	/**
	 * Chooses the JSON group comparison when a group definition is given, and the plain
	 * pipe-separated comparison otherwise; the group path returns -1 on a mismatch while the plain
	 * path returns 1.
	 */
	public static int compareAnswerValues(String value1, String value2, AnswerInfoDTO groupAnswer) {
		return groupAnswer != null ? compareJsonAnswerValues(value1, value2, groupAnswer)
				: compareAnswerValues(value1, value2);
	}

	/**
	 * Looks up the block list under the group's own answer code, then returns false as soon as one
	 * required sub-answer is blank or missing in any block. With no required sub-answers the
	 * result is true; a missing or empty block list makes any required field fail.
	 */
	public static boolean isAllRequiredFieldsExtracted(String groupJsonAnswerValue, AnswerInfoDTO groupAnswer) {
		LinkedTreeMap<String, List<LinkedTreeMap<String, String>>> answerValue = fromJson(groupJsonAnswerValue);
		List<LinkedTreeMap<String, String>> subAnswerValuesList = answerValue.get(groupAnswer.getAnswerCode());
		for (AnswerInfoDTO subAnswer : groupAnswer.getSubAnswers()) {
			if (subAnswer.isRequired() && !checkValuesByAnswerCode(subAnswerValuesList, subAnswer.getAnswerCode())) {
				return false;
			}
		}
		return true;
	}

	private static boolean checkValuesByAnswerCode(List<LinkedTreeMap<String, String>> subAnswerValuesList,
			String answerCode) {
		if (subAnswerValuesList == null || subAnswerValuesList.isEmpty()) {
			return false;
		}
		for (LinkedTreeMap<String, String> subAnswerValues : subAnswerValuesList) {
			String value = subAnswerValues.get(answerCode);
			if (StringUtils.isBlank(value)) {
				return false;
			}
		}
		return true;
	}

	private static int compareJsonAnswerValues(String value1, String value2, AnswerInfoDTO groupAnswer) {
		List<String> requiredAnswerCodes = findRequiredAnswerCodes(groupAnswer);
		// With no required sub-answers there is nothing to compare, so any two values count as
		// equal, even blank ones.
		if (requiredAnswerCodes.isEmpty()) {
			return 0;
		}
		// A blank value on either side counts as a mismatch.
		if (StringUtils.isNotBlank(value1) && StringUtils.isNotBlank(value2)) {
			LinkedTreeMap<String, List<LinkedTreeMap<String, String>>> val1 = fromJson(value1);
			LinkedTreeMap<String, List<LinkedTreeMap<String, String>>> val2 = fromJson(value2);

			// An empty first value has no group key to compare by.
			if (val1.isEmpty()) {
				return -1;
			}
			// Only the first key of the first value is used as the group code; any further keys in
			// either value are ignored.
			String answerCode = val1.keySet().iterator().next();

			List<LinkedTreeMap<String, String>> blocks1 = val1.get(answerCode);
			List<LinkedTreeMap<String, String>> blocks2 = val2.get(answerCode);

			// Each block is reduced to its required codes, so optional fields never affect the
			// result.
			List<Map<String, String>> requiredBlocks1 = filterRequiredBlocks(blocks1, requiredAnswerCodes);
			// A second value without that group holds none of its blocks.
			List<Map<String, String>> requiredBlocks2 = filterRequiredBlocks(blocks2 == null ? new ArrayList<>() : blocks2, requiredAnswerCodes);

			boolean equal = compareBlockLists(requiredBlocks1, requiredBlocks2);
			return equal ? 0 : -1;
		} else {
			return -1;
		}
	}

	/**
	 * Maps.filterKeys returns a live filtered view of each block, not a copy; the result keeps the
	 * block order and count.
	 */
	private static List<Map<String, String>> filterRequiredBlocks(List<LinkedTreeMap<String, String>> blocks,
			List<String> requiredCodes) {
		List<Map<String, String>> result = new ArrayList<>();
		for (Map<String, String> block : blocks) {
			Map<String, String> filteredMap = Maps.filterKeys(block, requiredCodes::contains);
			result.add(filteredMap);
		}
		return result;
	}

	private static List<String> findRequiredAnswerCodes(AnswerInfoDTO groupAnswer) {
		List<String> requiredAnswerCodes = new ArrayList<>();
		for (AnswerInfoDTO subAnswer : groupAnswer.getSubAnswers()) {
			if (subAnswer.isRequired()) {
				requiredAnswerCodes.add(subAnswer.getAnswerCode());
			}
		}
		return requiredAnswerCodes;
	}

	private static LinkedTreeMap fromJson(String value) {
		return GsonUtils.GSON.fromJson(value, VALUE_TYPE);
	}

	/**
	 * Splits both strings on a literal pipe. "Red|blue" and "BLUE| red" normalize to {red, blue}
	 * and return 0. The split drops trailing empty items, so "a|" yields one item while "a|n/a"
	 * yields two, and the two do not match.
	 */
	private static int compareAnswerValues(String value1, String value2) {
		String[] values1 = value1.split("\\|");
		String[] values2 = value2.split("\\|");
		return compareOrdinary(Arrays.asList(values1), Arrays.asList(values2));
	}

	/**
	 * True when every searched value equals some entry of the general list; duplicates aren't
	 * counted.
	 */
	private static boolean hasAllValues(List<String> generalValueList, List<String> valuesInSearch) {
		for (String value : valuesInSearch) {
			boolean valueFound = false;
			for (String generalValue : generalValueList) {
				if (generalValue.equals(value)) {
					valueFound = true;
				}
			}
			if (!valueFound) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares two value set, each set can contain 1..n items. Each item in first
	 * set should be found in second set and vice versa.
	 */
	private static int compareOrdinary(List<String> expectedValues, List<String> resultValues) {
		if (expectedValues.size() == resultValues.size()) {
			List<String> expectedValueList = normalizeValues(expectedValues);
			List<String> resultValueList = normalizeValues(resultValues);
			// Because duplicates aren't counted, [a, a, b] and [a, b, b] have equal sizes, each
			// contains all items of the other, and so they match.
			if (hasAllValues(expectedValueList, resultValueList) && hasAllValues(resultValueList, expectedValueList)) {
				return 0;
			} else {
				return 1;
			}
		} else {
			return 1;
		}
	}

	private static List<String> normalizeValues(List<String> values) {
		List<String> resultValues = new ArrayList<String>();
		if (values != null) {
			for (String str : values) {
				// Trims, then lowercases, and treats "n/a" in any case as empty, so " N/A " equals
				// an empty item.
				String value = str.trim().toLowerCase();
				resultValues.add("n/a".equals(value) ? "" : value);
			}
		}
		return resultValues;
	}

	/**
	 * Each block of the first list must equal some block of the second list. The lengths must
	 * match, but matches aren't paired off, so [X, X] against [X, Y] returns true.
	 */
	private static boolean compareBlockLists(List<Map<String, String>> blocks1, List<Map<String, String>> blocks2) {
		if (blocks1.size() != blocks2.size()) {
			return false;
		}
		for (Map<String, String> block1 : blocks1) {
			boolean blockFound = false;
			for (Map<String, String> block2 : blocks2) {
				boolean allValuesEqual = compareBlocks(block1, block2);
				if (allValuesEqual) {
					blockFound = true;
					break;
				}
			}
			if (!blockFound) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Two blocks match when they hold the same number of keys and each key of the first maps, in
	 * the second, to a value equal under the plain pipe comparison; a key absent from the second
	 * block fails the match.
	 */
	private static boolean compareBlocks(Map<String, String> block1, Map<String, String> block2) {
		Set<String> keys = block1.keySet();
		if (block1.size() != block2.size()) {
			return false;
		}
		for (String key : keys) {
			String value1 = block1.get(key);
			String value2 = block2.get(key);
			if (value2 == null || compareAnswerValues(value1, value2) != 0) {
				return false;
			}
		}
		return true;
	}

}
