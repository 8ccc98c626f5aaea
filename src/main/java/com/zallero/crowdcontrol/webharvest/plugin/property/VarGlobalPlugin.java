/*
 * Looks up a value in the configuration parameters of the run behind the current task item and
 * returns it as a scraper variable. The configured name is normalised before the lookup, and a
 * name with no value stops execution with an exception instead of yielding an empty result.
 */
package com.zallero.crowdcontrol.webharvest.plugin.property;

import com.zallero.crowdcontrol.webharvest.RunDto;
import com.zallero.crowdcontrol.webharvest.WebHarvestTaskItem;
import com.zallero.crowdcontrol.webharvest.plugin.MachinePlugin;

import java.util.Map;

import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

@MachinePlugin
public class VarGlobalPlugin extends WebHarvestPlugin {

	/**
	 * Tag name under which scraper configurations call this plugin.
	 */
	public static final String PLUGIN_NAME = "var-global";

	public static final String ATTR_PROPERTY_NAME = "name";
	public static final String ATTR_PROPERTY_DESCRIPTION = "description";

	@Override
	public String getName() {
		return PLUGIN_NAME;
	}

	public String[] getValidAttributes() {
		return new String[] { ATTR_PROPERTY_NAME, ATTR_PROPERTY_DESCRIPTION };
	}

	@Override
	public String[] getRequiredAttributes() {
		return new String[] { ATTR_PROPERTY_NAME };
	}

	@Override
	public Variable executePlugin(Scraper scraper, ScraperContext context) {
		// The scraper context must hold a variable "item" that wraps a WebHarvestTaskItem; if the
		// variable is missing or wraps another type, this line fails.
		WebHarvestTaskItem item = (WebHarvestTaskItem) context.getVar("item").getWrappedObject();
		RunDto run = item.getRun();
		Map<String, String> params = run.getConfigurationParams();

		String key = evaluateAttribute(ATTR_PROPERTY_NAME, scraper);
		// Trims the name, lower-cases it and turns each non-word character into an underscore, so
		// " Login URL " becomes "login_url".
		String lowerCasedKey = key.trim().toLowerCase().replaceAll("\\W", "_");
		
		String value = params.get(lowerCasedKey);
		// An unknown key throws rather than returning null; the message shows the name as written,
		// not the normalised key.
		if (value == null) {
			throw new IllegalArgumentException("Value for property with name '" + key + "' is not defined in campaign configuration");
		}
		return new NodeVariable(value);
	}
}
