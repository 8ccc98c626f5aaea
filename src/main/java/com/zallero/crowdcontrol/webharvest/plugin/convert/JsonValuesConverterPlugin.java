/*
 * Runs nested converter plugins over chosen fields of a JSON object that maps keys to lists of
 * string records. Each nested plugin definition's "for" attribute names the fields it handles.
 * Each matching field value is injected into a new plugin instance, and its output replaces the
 * value in the record. Converters run in definition order, so a later converter sees an earlier
 * converter's output for the same field. The changed map is then serialized back to JSON.
 */
package com.zallero.crowdcontrol.webharvest.plugin.convert;

import com.dorsadex.utils.gson.GsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.definition.IElementDef;
import org.webharvest.definition.WebHarvestPluginDef;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.scripting.ScriptEngine;
import org.webharvest.runtime.templaters.BaseTemplater;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

/**
 * Converts values of JSON string
 * 
 * input JSON string looks following way
 * {"pageNumber":[{"Market":"Market_Value","ExchangeRate":"ExchangeRate_Value","InverseRate":"InverseRate_Value","InverseDate":"InverseDate_Value","AverageRate":"AverageRate_Value","MonthlyRate":"MonthlyRate_Value","Currency":"Currency_Value"},{"Market":"Bogshen ","ExchangeRate":"2 suk","InverseRate":"1 webchg","InverseDate":"August 12, 2410","AverageRate":"3.333333 webchg","MonthlyRate":"3.333333 webchg","Currency":"bogshen"},{"Market":"Blue Cape","ExchangeRate":"8 ",
 * "InverseRate":"1 webchg","InverseDate":"August 12, 2501","AverageRate":"7.625 webchg","MonthlyRate":"7.625 webchg","Currency":"blue"},{"Market":"Scarlet Tears Hub","ExchangeRate":"33 ","InverseRate":"2 webchg","InverseDate":"August 8, 2048", ...
 * 
 */
public class JsonValuesConverterPlugin extends AbstractConverterPlugin {
    private static final Logger logger = LoggerFactory.getLogger(JsonValuesConverterPlugin.class);
    
    private static final String PLUGIN_NAME = "convert-json";
    private static final String VALUE = "value";
    
    @Override
    public String getName() {
        return PLUGIN_NAME;
    }
    
    @Override
    public String[] getValidAttributes() {
    	// Only value and on-error are declared here, unlike the base class's attribute list.
    	return new String[] {VALUE, ON_ERROR};
    }
    
    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
    	// Open JSON string e. g. {"pageNumber":[ .. ]}
    	final String jsonString = evaluateAttribute(VALUE, scraper);
    	Map<String, List<Map<String, String>>> input = GsonUtils.GSON.fromJson(jsonString, GsonUtils.TYPE_MAP_STRING_LIST_MAP_STRING);
    	// A missing or blank value parses to null and an empty object holds no list: both follow
    	// the on-error policy.
    	if (input == null || input.isEmpty()) {
    		// With ORIGINAL_VALUE the raw JSON text comes back unchanged.
    		return handleErrorValue(scraper, new NodeVariable(jsonString), new IllegalArgumentException("No JSON values to convert: " + jsonString));
    	}
    	// Only the list under the map's first key is converted. Any other entries are written out
    	// again as parsed.
    	List<Map<String, String>> listValues = input.values().iterator().next();
    	
    	// Run all converters one by one
    	IElementDef[] converterDefs = getElementDef().getOperationDefs();
    	
    	for (IElementDef converterDef : converterDefs) {
    		// Operation definitions that are not plugins are passed over.
    		if (converterDef instanceof WebHarvestPluginDef) {
    			WebHarvestPluginDef converterPluginDef = (WebHarvestPluginDef) converterDef;
    			List<String> targetJsonValueNames = getTargetJsonValueNames(converterPluginDef, scraper);
    			if (targetJsonValueNames.isEmpty()) {
    				logger.debug("Converter plugin '{}' was skipped. It does not have '{}' attribute values", converterPluginDef.getShortElementName(), FOR);
    				continue;
    			}
    			
    			for (Map<String, String> values : listValues) {
    				for (String valueName : values.keySet()) {
    					if (targetJsonValueNames.contains(valueName)) {
    						String value = values.get(valueName);
    						// The cast needs every targeted plugin to extend
    						// AbstractConverterPlugin. Each matching field gets its own instance,
    						// so no injected input stays on an instance used for another field.
    						AbstractConverterPlugin plugin = (AbstractConverterPlugin) converterPluginDef.createPlugin();
    						plugin.setInputValue(value);
    						Variable result = plugin.executePlugin(scraper, context);
    						
    						String convertedValue = result.toString();
    						
    						// An empty result, such as one from a nested EMPTY_VALUE policy, ends
    						// the whole conversion. It goes through this plugin's on-error policy
    						// with no cause exception.
    						if (convertedValue.isEmpty()) {
    							return handleErrorValue(scraper, result, null);
    						}
    						
    						// Only existing keys are overwritten, so the record's key set stays
    						// the same while it is iterated.
    						values.put(valueName, convertedValue);
    						
    					}
    				}
    			}
    		}
    	}
    	
    	String outputJson = GsonUtils.GSON.toJson(input);
    	
    	return new NodeVariable(outputJson);
    }

	/**
	 * Evaluates the raw "for" attribute through the templater, splits it on commas, trims each
	 * part and drops blanks. So "Market, Currency ," gives [Market, Currency], and a null result
	 * gives an empty list.
	 */
	private List<String> getTargetJsonValueNames(WebHarvestPluginDef converterPluginDef, Scraper scraper) {
		String attributeExp = converterPluginDef.getAttributes().get(FOR);
		ScriptEngine scriptEngine = scraper.getScriptEngine();
		String attributeValue = BaseTemplater.execute(attributeExp, scriptEngine, converterPluginDef);
		
		List<String> result = new ArrayList<String>();
		
		if (attributeValue != null) {
			for (String s : attributeValue.split(",")) {
				s = s.trim();
				if (StringUtils.isNotBlank(s)) {
					result.add(s);
				}
			}
		}
		
		return result;
	}
}
