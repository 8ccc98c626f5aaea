/*
 * Serializable, mutable worker record. Its two flags are Boolean objects rather than primitives,
 * so each may be null until set, and a caller that unboxes them must check for null first.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;
import java.util.Date;

public class WorkerDto implements Serializable {

	private Long id;
	private String nativeWorkerId;
	private String uuid;
	private Boolean outlierInd;
	private Date creationDate;
	private Boolean justCreated;

	/**
	 * Leaves every field null.
	 */
	public WorkerDto() {
	}

	/**
	 * Sets only the id and the native worker id; the uuid, both flags and the creation date stay
	 * null until set.
	 */
	public WorkerDto(Long id, String nativeWorkerId) {
		super();
		this.id = id;
		this.nativeWorkerId = nativeWorkerId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNativeWorkerId() {
		return nativeWorkerId;
	}

	public void setNativeWorkerId(String nativeWorkerId) {
		this.nativeWorkerId = nativeWorkerId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Boolean getOutlierInd() {
		return outlierInd;
	}

	public void setOutlierInd(Boolean outlierInd) {
		this.outlierInd = outlierInd;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Boolean getJustCreated() {
		return justCreated;
	}

	public void setJustCreated(Boolean justCreated) {
		this.justCreated = justCreated;
	}

	/**
	 * Prints only the native id and the uuid, leaving out the numeric id, both flags and the date.
	 */
	@Override
	public String toString() {
		return "WorkerDto {nativeWorkerId=" + nativeWorkerId + ", uuid=" + uuid + "}";
	}

}
