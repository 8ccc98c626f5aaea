/*
 * Base for the converter plugins below. It holds the shared attribute names, lets a caller inject
 * an input string that takes the place of the body, and applies the on-error policy. Each subclass
 * gets its input from executeBody and calls handleErrorValue from its failure path.
 */
package com.zallero.crowdcontrol.webharvest.plugin.convert;

import org.apache.commons.lang3.StringUtils;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

public abstract class AbstractConverterPlugin extends WebHarvestPlugin {
	protected static final String OUTPUT_FORMAT = "output-format";
	protected static final String ON_ERROR = "on-error";
	protected static final String ON_ERROR_DEFAULT_VALUE = "on-error-default-value";
	protected static final String FOR = "for";

	protected static final String ON_ERROR_DEFAULT = "EXCEPTION";
	protected static final String EMPTY_VALUE = "EMPTY_VALUE";
	protected static final String ORIGINAL_VALUE = "ORIGINAL_VALUE";
	protected static final String DEFAULT_VALUE = "DEFAULT_VALUE";

	/**
	 * Set through setInputValue, as the JSON converter does, so this string is converted instead
	 * of the evaluated body.
	 */
	private String inputValue;

	public String[] getValidAttributes() {
		return new String[] { OUTPUT_FORMAT, ON_ERROR, ON_ERROR_DEFAULT_VALUE, FOR };
	}

	/**
	 * A missing on-error attribute counts as EXCEPTION and rethrows. DEFAULT_VALUE without
	 * on-error-default-value rethrows. An unrecognized policy rethrows as well.
	 */
	protected Variable handleErrorValue(Scraper scraper, Variable originalValue, Exception exc) {
		String onError = CommonUtil.nvl(evaluateAttribute(ON_ERROR, scraper), ON_ERROR_DEFAULT);
		if (ON_ERROR_DEFAULT.equals(onError)) {
			throw new PluginException(exc);
		}

		if (EMPTY_VALUE.equals(onError)) {
			return new NodeVariable("");
		}

		if (ORIGINAL_VALUE.equals(onError)) {
			return originalValue;
		}

		if (DEFAULT_VALUE.equals(onError)) {
			String onErrorDefaultValue = evaluateAttribute(ON_ERROR_DEFAULT_VALUE, scraper);
			if (onErrorDefaultValue == null) {
				throw new PluginException(exc);
			} else {
				return new NodeVariable(onErrorDefaultValue);
			}
		}

		throw new PluginException(exc);
	}

	@Override
	protected Variable executeBody(Scraper scraper, ScraperContext scraperContext) {
		// A blank injected value falls back to the body, so an injected "  " is never converted as
		// such.
		if (StringUtils.isNotBlank(inputValue)) {
			return new NodeVariable(inputValue);
		}

		return super.executeBody(scraper, scraperContext);
	}

	public void setInputValue(String inputValue) {
		this.inputValue = inputValue;
	}
}
