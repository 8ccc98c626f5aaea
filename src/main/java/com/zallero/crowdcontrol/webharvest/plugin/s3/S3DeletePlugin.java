/*
 * Deletes one object, named by an attribute, from the bucket of the enclosing S3Plugin. Any
 * failure while getting the client or deleting is reported as a PluginException that names the
 * file and the bucket. The result is always a node holding null.
 */
package com.zallero.crowdcontrol.webharvest.plugin.s3;

import com.dorsadex.utils.S3Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

/**
 * Plugin for deleting a particular S3 object
 */
public class S3DeletePlugin extends WebHarvestPlugin {

	private static final Logger logger = LoggerFactory.getLogger(S3DeletePlugin.class);

	private static final String NAME_ATTRIBUTE = "name";

	private static final String PLUGIN_NAME = "s3-delete";

	public String[] getValidAttributes() {
		return new String[] { NAME_ATTRIBUTE };
	}

	@Override
	public String[] getRequiredAttributes() {
		return new String[] { NAME_ATTRIBUTE };
	}

	@Override
	public String getName() {
		return PLUGIN_NAME;
	}

	@Override
	public Variable executePlugin(Scraper scraper, ScraperContext context) {
		logger.debug("{} plugin start executing...", this.getName());

		// Outside a running S3Plugin no deletion happens.
		S3Plugin parentPlugin = scraper.getRunningProcessorOfType(S3Plugin.class);
		if (parentPlugin != null) {
			// A missing name becomes the empty string, which is then passed to deleteObject.
			String fileName = CommonUtil.nvl(evaluateAttribute(NAME_ATTRIBUTE, scraper), "");

			try {
				S3Client s3Client = parentPlugin.getS3Client(scraper);
				logger.trace("Deleting file from {}/{}", parentPlugin.getBucket(), fileName);
				s3Client.deleteObject(parentPlugin.getBucket(), fileName);
			} catch (Exception e) {
				// Wraps every exception, including a failure to build the client, so the caller
				// gets one exception type that carries file and bucket.
				throw new PluginException(String.format("Cannot delete file '%s' from S3 bucket '%s'", fileName, parentPlugin.getBucket()), e);
			}
		}
		// Returned whether or not a deletion took place.
		return new NodeVariable(null);
	}
}
