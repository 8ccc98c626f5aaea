/*
 * Static helpers around a Web-Harvest run. They read values the host put into a ScraperContext
 * (API URLs, credentials, finish listeners) and turn them into an auth header or connection
 * properties. They also unwrap Variable objects into plain Java values and build configurations
 * from text, class-path resources, files, URLs or streams. createScraper is the single point that
 * picks the pooled path for a PoolableScraperConfiguration and a plain Scraper for any other
 * configuration.
 */
package com.zallero.crowdcontrol.webharvest.util;

import com.dorsadex.utils.security.Credentials;
import com.zallero.crowdcontrol.webharvest.WebHarvestConstants;
import com.zallero.crowdcontrol.webharvest.web.WebServiceConnectionProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.webharvest.definition.ScraperConfiguration;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.plugins.DbRowVariable;
import org.webharvest.runtime.scripting.BeanShellScriptEngine;
import org.webharvest.runtime.scripting.ScriptEngineConfiguration;
import org.webharvest.runtime.variables.ListVariable;
import org.webharvest.runtime.variables.Variable;
import org.xml.sax.InputSource;

/**
 * Reads the host's variables from a scraper context and makes scrapers from configs.
 */
public final class WebHarvestUtil {

	private WebHarvestUtil() {
		throw new UnsupportedOperationException("Can not create utility class");
	}

	/**
	 * The text of the variable, null when the context does not have it.
	 */
	public static String getPropertyValue(ScraperContext context, String propertyName) {
		Variable variable = context.getVar(propertyName);
		// getVar yields the context's Variable, so the result is its text form rather than the
		// wrapped object.
		return variable == null ? null : variable.toString();
	}

	/**
	 * The object as the host stored it, unwrapped when it is a variable; null when absent.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getTypedPropertyValue(ScraperContext context, String propertyName) {
		Object value = context.get(propertyName);
		// context.get returns the raw entry, wrapped or not, and both forms are handled; the cast
		// is unchecked, so a wrong T fails only where the caller uses the result.
		return (T) (value instanceof Variable ? ((Variable) value).getWrappedObject() : value);
	}

	public static String getCtBotPluginApiUrl(ScraperContext context) {
		return getPropertyValue(context, WebHarvestConstants.CT_BOT_PLUGIN_API_URL);
	}

	public static String getRestBasePath(ScraperContext context) {
		return getPropertyValue(context, WebHarvestConstants.CT_INTEGRATION_API_URL);
	}

	/**
	 * A basic authorization header of the user's credentials.
	 */
	public static Map<String, List<String>> getHeaderWithAuthorization(ScraperContext context) {
		Credentials credentials = getUserCredentials(context);
		// For a user "u" with password "p", the token is "u:p", which encodes to "Basic dTpw".
		String token = credentials.getUsername() + ":" + credentials.getPassword();
		Map<String, List<String>> headers = new LinkedHashMap<>();
		// List.of gives an unmodifiable value list, while the map itself stays open for callers to
		// add headers.
		headers.put("Authorization", List.of("Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8))));
		return headers;
	}

	public static Credentials getUserCredentials(ScraperContext context) {
		return getTypedPropertyValue(context, WebHarvestConstants.CREDENTIALS);
	}

	/**
	 * The Control Tower's integration API, called as the user of the run.
	 */
	public static WebServiceConnectionProperties createBaseConnectionProperties(ScraperContext globalContext) {
		Credentials credentials = getUserCredentials(globalContext);
		// The base URL comes from the integration API variable, not the bot plugin one; the user
		// and password come from the run's credentials.
		return new WebServiceConnectionProperties(getRestBasePath(globalContext), credentials.getUsername(),
				credentials.getPassword());
	}

	public static boolean isNull(Variable variable) {
		return variable == null || variable.getWrappedObject() == null;
	}

	public static boolean isNullOrEmpty(Variable variable) {
		// isNull runs first, so isEmpty is only called on a variable that exists and wraps
		// something.
		return isNull(variable) || variable.isEmpty();
	}

	public static Object getWrappedObjFromContext(ScraperContext context, String name) {
		Variable variable = context.getVar(name);
		return variable == null ? null : variable.getWrappedObject();
	}

	public static Object getWrappedObjFromContext(Scraper scraper, String name) {
		return getWrappedObjFromContext(scraper.getContext(), name);
	}

	/**
	 * A variable as plain objects: a list as a list, a row as a map, any other the object it wraps.
	 */
	public static Object variableConvertToObject(Object obj) {
		// Lists are converted item by item through this same method, so nested lists and rows
		// inside a list become plain values too.
		if (obj instanceof ListVariable) {
			List<Object> result = new ArrayList<>();
			for (Object item : ((ListVariable) obj).toList()) {
				result.add(variableConvertToObject(item));
			}
			return result;
		}
		// The list and row checks come before the generic Variable case, which unwraps only one
		// level.
		if (obj instanceof DbRowVariable) {
			return dbrowConvert((DbRowVariable) obj);
		}
		return obj instanceof Variable ? ((Variable) obj).getWrappedObject() : obj;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> dbrowConvert(DbRowVariable in) {
		// Returns a new map that keeps the row's order, so changes to the result leave the row
		// alone; a wrapped object that is not a Map fails the cast here.
		return new LinkedHashMap<>((Map<String, Object>) in.getWrappedObject());
	}

	/**
	 * The JVM's HTTP proxy, null when none is set.
	 */
	public static ProxyInfo getProxyInfo(final Scraper scraper) {
		String host = System.getProperty("http.proxyHost");
		// With a host but no port set, the port is 80; a port that is not a number throws
		// NumberFormatException.
		return host == null ? null : new ProxyInfo(host, Integer.parseInt(System.getProperty("http.proxyPort", "80")));
	}

	public static Scraper createScraperFromContent(String scraperXmlConfig) {
		return createScraper(createScraperConfigurationFromContent(scraperXmlConfig));
	}

	public static Scraper createScraperFromResource(String resource) {
		return createScraper(createScraperConfigurationFromResource(resource));
	}

	public static Scraper createScraper(ScraperConfiguration config) {
		// Only the pooled kind gets the shared engine and the runtime variables; any other
		// configuration gets a plain Scraper.
		return config instanceof PoolableScraperConfiguration
				? ((PoolableScraperConfiguration) config).createScraper()
				: new Scraper(config);
	}

	/**
	 * A config on the class path.
	 */
	public static ScraperConfiguration createScraperConfigurationFromResource(String configurationFilePath) {
		// A class loader looks names up from the class-path root, so the path takes no leading
		// slash.
		InputStream stream = WebHarvestUtil.class.getClassLoader().getResourceAsStream(configurationFilePath);
		if (stream == null) {
			throw new IllegalArgumentException("Configuration resource '" + configurationFilePath + "' was not found");
		}
		return createScraperConfigurationFromStream(stream);
	}

	public static ScraperConfiguration createScraperConfigurationFromContent(String scraperXmlConfig) {
		return createScraperConfigurationFromSource(new InputSource(new StringReader(scraperXmlConfig)));
	}

	public static ScraperConfiguration createScraperConfigurationFromFile(String path) throws FileNotFoundException {
		return new ScraperConfiguration(new File(path));
	}

	public static ScraperConfiguration createScraperConfigurationFromUrl(String url) throws IOException {
		return new ScraperConfiguration(new URL(url));
	}

	public static ScraperConfiguration createScraperConfigurationFromStream(InputStream stream) {
		return createScraperConfigurationFromSource(new InputSource(stream));
	}

	public static ScraperConfiguration createScraperConfigurationFromSource(InputSource source) {
		return new ScraperConfiguration(source);
	}

	public static ScraperConfiguration createPoolableScraperConfiguration(BeanShellScriptEngine scriptEngine,
			InputSource inputSource, ScriptEngineConfiguration scriptEngineConfiguration,
			Map<String, Object> scraperRuntimeConfigVariables) {
		// The constructor takes the source first and the engine second, the reverse of this
		// method's parameter order.
		return new PoolableScraperConfiguration(inputSource, scriptEngine, scriptEngineConfiguration,
				scraperRuntimeConfigVariables);
	}

	/**
	 * The listener runs when the run of this context ends; the host fires it.
	 */
	public static void addExecutionFinishListener(ScraperContext context, Runnable listener) {
		// The list lives in the context itself, so listeners added during the same run collect in
		// one place.
		List<Runnable> listeners = getTypedPropertyValue(context, WebHarvestConstants.EXECUTION_FINISH_LISTENERS);
		if (listeners == null) {
			// The first call creates and stores the list; later calls on this context find it and
			// append, keeping the order in which listeners were added.
			listeners = new ArrayList<>();
			context.put(WebHarvestConstants.EXECUTION_FINISH_LISTENERS, listeners);
		}
		listeners.add(listener);
	}
}
