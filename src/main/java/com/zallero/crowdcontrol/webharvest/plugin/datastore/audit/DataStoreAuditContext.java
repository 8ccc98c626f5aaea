/*
 * Carries the user name and optional comment that are written into audit rows. Auditing stays off
 * until setAuditEnabled(true) is called, and while it is off the service writes no audit row;
 * toString leaves the flag out.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore.audit;

public class DataStoreAuditContext {

	public static final String DEFAULT_TOWER_BOT_NAME = "TOWER";

	private String userName;
	private String comment;
	private boolean auditEnabled;

	public DataStoreAuditContext(String userName) {
		this.userName = userName;
	}

	public DataStoreAuditContext(String userName, String comment) {
		this(userName);
		this.comment = comment;
	}

	public String getUserName() {
		return userName;
	}

	public String getComment() {
		return comment;
	}

	public boolean isAuditEnabled() {
		return auditEnabled;
	}

	public void setAuditEnabled(boolean auditEnabled) {
		this.auditEnabled = auditEnabled;
	}

	@Override
	public String toString() {
		return "DataStoreAuditContext [userName=" + userName + ", comment=" + comment + "]";
	}


}
