/*
 * Declares the context variable names as string constants. matchConstant checks a name against a
 * set that holds every one of the twenty constants declared here.
 */
package com.zallero.crowdcontrol.webharvest;

import java.util.Set;

/**
 * Names of the variables the host puts in the scraper context before a bot config runs.
 */
public final class WebHarvestConstants {

	public static final String ITEM = "item";
	public static final String HIT_SUBMISSION_DATA_ITEM = "hit_submission_data_item";
	public static final String ASSIGNMENT = "assignment";
	public static final String PLUGINS_EXECUTION_RECORDS = "pluginsExecutionRecords";
	public static final String LOG = "log";
	public static final String BOT_EXECUTION_CONFIG = "__botExecutionConfig__";
	public static final String SCHEMA_BASED = "schemaBased";
	public static final String INCLUDED_CONFIGS = "includedConfigs";
	public static final String DATA_STORE_PROPERTIES = "dataStoreProperties";
	/**
	 * The leading underscore is part of the variable name.
	 */
	public static final String SECURE_STORE_SERVICE = "_secureStoreService";
	public static final String JWT_SERVICE = "jwtService";
	public static final String JWT_TOKEN_REUSE_PERIOD = "jwtTokenReusePeriod";
	public static final String OCR_API_URL = "ocrApiUrl";
	public static final String OCR_POOLING_INTERVAL = "ocrPoolingInterval";
	public static final String OCR_TIMEOUT_INTERVAL = "ocrTimeoutInterval";
	public static final String CREDENTIALS = "credentials";
	public static final String CT_INTEGRATION_API_URL = "ctIntegrationApiUrl";
	public static final String CT_BOT_PLUGIN_API_URL = "ctBotPluginApiUrl";
	public static final String S3_PROPERTIES = "s3Properties";
	public static final String EXECUTION_FINISH_LISTENERS = "executionFinishListeners";

	/**
	 * Set.of builds an immutable set and throws at class initialization if two constants share a
	 * value, so every name must stay distinct. A new constant must be added here too, or
	 * matchConstant returns false for it.
	 */
	private static final Set<String> NAMES = Set.of(ITEM, HIT_SUBMISSION_DATA_ITEM, ASSIGNMENT,
			PLUGINS_EXECUTION_RECORDS, LOG, BOT_EXECUTION_CONFIG, SCHEMA_BASED, INCLUDED_CONFIGS,
			DATA_STORE_PROPERTIES, SECURE_STORE_SERVICE, JWT_SERVICE, JWT_TOKEN_REUSE_PERIOD, OCR_API_URL,
			OCR_POOLING_INTERVAL, OCR_TIMEOUT_INTERVAL, CREDENTIALS, CT_INTEGRATION_API_URL,
			CT_BOT_PLUGIN_API_URL, S3_PROPERTIES, EXECUTION_FINISH_LISTENERS);

	private WebHarvestConstants() {
	}

	/**
	 * True when the name is one of the host's variable names.
	 */
	public static boolean matchConstant(String name) {
		// Matching is exact and case-sensitive: "Item" gives false. A null name makes this Set.of
		// set throw NullPointerException rather than return false.
		return NAMES.contains(name);
	}
}
