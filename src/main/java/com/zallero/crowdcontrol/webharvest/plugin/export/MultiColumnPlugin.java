/*
 * Evaluates its "list" attribute as a single ${...} script expression and stores the resulting
 * List. PutToColumn children running in its body read that List through getList. It must be nested
 * inside an export plugin, and it passes its split-results flag to that plugin before running the
 * body. The raw attribute text is checked so that "${" opens it and "}" closes it, with nothing
 * outside them.
 */
package com.zallero.crowdcontrol.webharvest.plugin.export;

import com.google.common.base.Preconditions;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.scripting.ScriptEngine;
import org.webharvest.runtime.variables.ListVariable;
import org.webharvest.runtime.variables.Variable;

public class MultiColumnPlugin extends WebHarvestPlugin {
    private static final String EMPTY_LIST_MESSAGE =
            "Provided expression '%s' is empty or not defined. Please, make sure bot task configured properly. See full stack trace below";

    private static final Logger logger = LoggerFactory.getLogger(MultiColumnPlugin.class);
    
    public static final String VAR_START = "${";
    public static final String VAR_END = "}";
    private static final String LIST = "list";
    public static final String PLUGIN_NAME = "multi-column";
    private static final String SPLIT_RESULTS = "split-results";

    /**
     * Replaced on each execution before the body runs; children read it through getList while the
     * body executes.
     */
    private List<?> list;

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        logger.debug("Start executing multi-column plugin...");
        // The closest running export plugin. Without one the element is rejected, which also
        // guarantees that an export plugin exists for the children.
        ExportPlugin parentPlugin = scraper.getRunningProcessorOfType(ExportPlugin.class);
        if (parentPlugin != null) {
            // split-results defaults to false when absent, and false leaves the parent's setting
            // unchanged.
            boolean isSplitResults = evaluateAttributeAsBoolean(SPLIT_RESULTS, false, scraper);
            parentPlugin.setSplitResults(isSplitResults);
            // Evaluated before the body, because the children iterate over this list.
            list = evaluateList(LIST, scraper);

            logger.debug("list attribute of multi-column plugin resolved, ready to execute child elements");

            Variable result = executeBody(scraper, context);

            logger.debug("Successfully executed multi-column plugin");

            return result;
        } else {
            String errorMessage = "multi-column element should have parent element export!!!";
            logger.error(errorMessage);
            throw new PluginException(errorMessage);
        }
    }

    public String[] getValidAttributes() {
        return new String[]{LIST, SPLIT_RESULTS};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{LIST};
    }

    public Class<?>[] getDependantProcessors() {
        return new Class[]{PutToColumnPlugin.class, PutToColumnGetterPlugin.class, PutToColumnMethodPlugin.class, PutToPluginMethodChainPlugin.class};
    }
    
    /**
     * Reads the raw, unevaluated attribute, takes the text between the first "${" and the first
     * "}", and runs it in the scraper's script engine. Example: "${rows}" gives start 0 and end 6,
     * so "rows" is evaluated. A List result is used directly. Otherwise a null result fails
     * Preconditions with EMPTY_LIST_MESSAGE, and any other result is cast to ListVariable.
     */
    private List<?> evaluateList(String attName, Scraper scraper) {
		ScriptEngine scriptEngine = scraper.getScriptEngine();
		String attValue = getAttributes().get(attName);
        int startIndex = attValue.indexOf(VAR_START);
        // Because the first "}" is used, "${a}b}" ends at index 3, which is not the last
        // character, so validation rejects it.
        int endIndex = attValue.indexOf(VAR_END);
        validateElSingleVariable(attValue, startIndex, endIndex);
		String expression = attValue.substring(startIndex + VAR_START.length(), endIndex);
		Object evalList = scriptEngine.eval(expression);
		List<?> result;
		if (evalList instanceof List) {
			result = (List<?>) evalList;
		} else {
			Preconditions.checkArgument(evalList != null, EMPTY_LIST_MESSAGE, expression);
			
			// The expression is evaluated a second time here, and the list wrapped by the
			// ListVariable is used.
			ListVariable listVariable = (ListVariable) scriptEngine.eval(expression);
			result = (List<?>) listVariable.getWrappedObject();
		}
		
		return result;
    }

    public List<?> getList() {
        return list;
    }

    /**
     * Throws a PluginException in three cases. A delimiter is missing (e.g. "rows"). "}" comes
     * before "${" (e.g. "}${a"). Extra text surrounds them (e.g. "x${a}", where "${" is at 1, not
     * 0).
     */
    private void validateElSingleVariable(String textToResolveEl, int startIndex, int endIndex) {
        // indexOf returns -1 when the text is absent, so the >= 0 tests check for presence; a
        // found index is always below the length.
        boolean isPrefixOk = startIndex >= 0 && startIndex < textToResolveEl.length();
        boolean isPostfixOk = endIndex >= 0 && endIndex < textToResolveEl.length();

        if (isPrefixOk && isPostfixOk) {
            if (endIndex <= startIndex) {
                String errorMessage = String.format(
                        "Incorrect format of EL in multi-column plugin, trying to resolve EL expression '%s', but symbol '${' should be before '}'", textToResolveEl);
                logger.error(errorMessage);
                throw new PluginException(errorMessage);
            }

            boolean isFormatOfElCorrect = endIndex == textToResolveEl.length() - 1 && startIndex == 0;

            if (!isFormatOfElCorrect) {
                String errorMessage = String.format(
                        "Incorrect format of EL in multi-column plugin, trying to resolve EL expression '%s', but it should start with symbol '${' and end with '}' exactly, nothing excess", textToResolveEl);
                logger.error(errorMessage);
                throw new PluginException(errorMessage);
            }

        } else {
            String errorMessage = String.format(
                    "Incorrect format of EL in multi-column plugin, trying to resolve EL expression '%s', but it should started from '${' symbol, and end with '}' symbol", textToResolveEl);
            logger.error(errorMessage);
            throw new PluginException(errorMessage);
        }
    }
}
