/*
 * Forwards each static call to the same-named static method of
 * com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil with the arguments unchanged, and
 * returns its result without adding checks, state or conversion. Through it, code in this package
 * reads properties, credentials, headers and wrapped objects from a ScraperContext or Scraper, and
 * converts web-harvest variables and DbRowVariable rows to plain Java values. A Scraper comes
 * either in one step, from XML content or a resource, or in two: build a ScraperConfiguration from
 * content, resource, file, URL, stream or InputSource, then pass it to createScraper. The class
 * sits under the com.dorsadex.bot. prefix that ApiPackageUtil.isPassedClassInApiList accepts.
 */
package com.dorsadex.bot.execution.api.v1.utils;

import com.zallero.crowdcontrol.webharvest.util.ProxyInfo;
import com.zallero.crowdcontrol.webharvest.web.WebServiceConnectionProperties;
import com.dorsadex.utils.security.Credentials;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.webharvest.definition.ScraperConfiguration;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.plugins.DbRowVariable;
import org.webharvest.runtime.scripting.BeanShellScriptEngine;
import org.webharvest.runtime.scripting.ScriptEngineConfiguration;
import org.webharvest.runtime.variables.Variable;
import org.xml.sax.InputSource;

// Utility to proxy webharvest util
public final class WebHarvestUtil {
    /**
     * Throwing here keeps the class from ever being instantiated, even by reflection; every member
     * is static.
     */
    private WebHarvestUtil() {
        throw new UnsupportedOperationException("Can not create utility class");
    }

    public static String getPropertyValue(ScraperContext context, String propertyName) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.getPropertyValue(context, propertyName);
    }

    /**
     * T is inferred from the caller's target type, and this wrapper performs no cast or type check
     * of its own.
     */
    public static <T> T getTypedPropertyValue(ScraperContext context, String propertyName) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.getTypedPropertyValue(context, propertyName);
    }

    public static String getCtBotPluginApiUrl(ScraperContext context) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.getCtBotPluginApiUrl(context);
    }

    public static String getRestBasePath(ScraperContext context) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.getRestBasePath(context);
    }

    /**
     * Each header name maps to a list of values, a shape that allows repeated headers.
     */
    public static Map<String, List<String>> getHeaderWithAuthorization(ScraperContext context) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.getHeaderWithAuthorization(context);
    }

    public static Credentials getUserCredentials(ScraperContext context) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.getUserCredentials(context);
    }

    /**
     * The parameter is named globalContext but is forwarded as an ordinary ScraperContext.
     */
    public static WebServiceConnectionProperties createBaseConnectionProperties(ScraperContext globalContext) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.createBaseConnectionProperties(globalContext);
    }

    public static boolean isNull(Variable variable) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.isNull(variable);
    }

    public static boolean isNullOrEmpty(Variable variable) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.isNullOrEmpty(variable);
    }

    /**
     * There are two overloads with this name: Java picks this one for a ScraperContext argument
     * and the next one for a Scraper, and each forwards to the matching overload of the delegate.
     */
    public static Object getWrappedObjFromContext(ScraperContext context, String name) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.getWrappedObjFromContext(context, name);
    }

    public static Object getWrappedObjFromContext(Scraper scraper, String name) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.getWrappedObjFromContext(scraper, name);
    }

    /**
     * The method takes and returns Object, so callers must cast the result themselves.
     */
    public static Object variableConvertToObject(Object obj) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.variableConvertToObject(obj);
    }

    public static Map<String, Object> dbrowConvert(DbRowVariable in) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.dbrowConvert(in);
    }

    /**
     * The final modifier only stops the parameter from being reassigned inside this method and has
     * no effect on the caller.
     */
    public static ProxyInfo getProxyInfo(final Scraper scraper) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.getProxyInfo(scraper);
    }

    /**
     * This is the one-step path from XML text to a Scraper; use
     * createScraperConfigurationFromContent and then createScraper when the configuration itself
     * is also needed.
     */
    public static Scraper createScraperFromContent(String scraperXmlConfig) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.createScraperFromContent(scraperXmlConfig);
    }

    public static Scraper createScraperFromResource(String resource) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.createScraperFromResource(resource);
    }

    /**
     * This is the second step of the two-step path: it turns a configuration built by one of the
     * methods below into a Scraper.
     */
    public static Scraper createScraper(ScraperConfiguration config) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.createScraper(config);
    }

    public static ScraperConfiguration createScraperConfigurationFromResource(String configurationFilePath) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.createScraperConfigurationFromResource(configurationFilePath);
    }

    public static ScraperConfiguration createScraperConfigurationFromContent(String scraperXmlConfig) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.createScraperConfigurationFromContent(scraperXmlConfig);
    }

    /**
     * The file and URL variants are the only ones here that declare checked exceptions,
     * FileNotFoundException and IOException, and they pass them through unchanged.
     */
    public static ScraperConfiguration createScraperConfigurationFromFile(String path) throws FileNotFoundException {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.createScraperConfigurationFromFile(path);
    }

    public static ScraperConfiguration createScraperConfigurationFromUrl(String url) throws IOException {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.createScraperConfigurationFromUrl(url);
    }

    /**
     * The stream is handed over as is; this wrapper does not close it.
     */
    public static ScraperConfiguration createScraperConfigurationFromStream(InputStream stream) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.createScraperConfigurationFromStream(stream);
    }

    public static ScraperConfiguration createScraperConfigurationFromSource(InputSource source) {
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.createScraperConfigurationFromSource(source);
    }

    /**
     * @param scriptEngine                    a BeanShellScriptEngine built on top of the provided scriptEngineConfiguration
     * @param inputSource                     source input source from which the PoolableScraperConfiguration is built
     * @param scriptEngineConfiguration       the config used to build the scriptEngine
     * @param scraperRuntimeConfigVariables   rpa level runtime variables
     * @return PoolableScraperConfiguration
     */
    public static ScraperConfiguration createPoolableScraperConfiguration(BeanShellScriptEngine scriptEngine,
                                                                          InputSource inputSource,
                                                                          ScriptEngineConfiguration scriptEngineConfiguration,
                                                                          Map<String, Object> scraperRuntimeConfigVariables) {
        // The arguments are passed in their declared order, so scriptEngine must already be built
        // from scriptEngineConfiguration, as the Javadoc requires, before this call.
        return com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil.createPoolableScraperConfiguration(scriptEngine,
                inputSource, scriptEngineConfiguration, scraperRuntimeConfigVariables);
    }
}
