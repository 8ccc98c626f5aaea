/*
 * Lets many scrapers share one parsed configuration and one BeanShell engine. createScriptEngine
 * hands out the same engine on every call, and createScraper builds a Scraper over this
 * configuration and copies the runtime variables into its context.
 */
package com.zallero.crowdcontrol.webharvest.util;

import java.util.Map;

import org.webharvest.definition.ScraperConfiguration;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.scripting.BeanShellScriptEngine;
import org.webharvest.runtime.scripting.ScriptEngine;
import org.webharvest.runtime.scripting.ScriptEngineConfiguration;
import org.xml.sax.InputSource;

/**
 * A configuration read once and run by many scrapers: each gets the kept script engine and the
 * runtime variables.
 */
public class PoolableScraperConfiguration extends ScraperConfiguration {

	private final BeanShellScriptEngine scriptEngine;
	private final Map<String, Object> runtimeVariables;

	public PoolableScraperConfiguration(InputSource source, BeanShellScriptEngine scriptEngine,
			ScriptEngineConfiguration scriptEngineConfiguration, Map<String, Object> runtimeVariables) {
		super(source);
		setScriptEngineConfiguration(scriptEngineConfiguration);
		this.scriptEngine = scriptEngine;
		this.runtimeVariables = runtimeVariables;
	}

	@Override
	public ScriptEngine createScriptEngine() {
		// No new engine is made, so every scraper of this configuration runs its scripts in this
		// one engine.
		return scriptEngine;
	}

	public Scraper createScraper() {
		Scraper scraper = new Scraper(this);
		// A null map means no variables are added.
		if (runtimeVariables != null) {
			scraper.getContext().putAll(runtimeVariables);
		}
		return scraper;
	}
}
