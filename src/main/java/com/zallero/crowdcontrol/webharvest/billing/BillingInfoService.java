/*
 * Contract for sending billing information as a JSON string, with a boolean result handed back to
 * the caller.
 */
package com.zallero.crowdcontrol.webharvest.billing;

public interface BillingInfoService {
	
	public boolean sendInfo(String infoJson);
	

}
