/*
 * Mutable holder pairing an id with one submitted data item; both getters return the stored
 * references as they are, with no defaulting.
 */
package com.zallero.crowdcontrol.webharvest;

public class HitSubmissionDataDto {

	private HitSubmissionDataItemDto dataItem;
	
	private Long id;

	public HitSubmissionDataItemDto getDataItem() {
		return dataItem;
	}

	public void setDataItem(HitSubmissionDataItemDto dataItem) {
		this.dataItem = dataItem;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
}
