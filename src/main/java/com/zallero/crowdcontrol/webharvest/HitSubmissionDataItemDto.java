/*
 * Serializable holder for a data item id and its list of name/value entries, with a second view of
 * those entries as a name-to-value map.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HitSubmissionDataItemDto implements Serializable {

	private Long id;

	private List<HitSubmissionDataItemValueDto> itemValueList;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<HitSubmissionDataItemValueDto> getItemValueList() {
		// The list is created empty and kept on first read, so callers can add entries without
		// calling the setter first; a list set to null is replaced the same way.
		if (itemValueList == null) {
			itemValueList = new ArrayList<>();
		}
		return itemValueList;
	}
	
	/**
	 * Builds a fresh map in list order. A repeated name keeps its first position but takes the
	 * last value: [a=1, b=2, a=3] gives {a=3, b=2}. Unlike the list getter, this method leaves a
	 * null list as it is and returns an empty map.
	 */
	public Map<String, String> getItemValueMap() {
		Map<String, String> map = new LinkedHashMap<>();
		if (itemValueList != null) {
			for (HitSubmissionDataItemValueDto valueDto : itemValueList) {
				map.put(valueDto.getName(), valueDto.getValue());
			}
			
		}
		return map;
	}

	public void setItemValueList(List<HitSubmissionDataItemValueDto> itemValueList) {
		this.itemValueList = itemValueList;
	}
	
	@Override
	public String toString() {
		return "HitSubmissionDataItemDto [id=" + id + "]";
	}
	
}
