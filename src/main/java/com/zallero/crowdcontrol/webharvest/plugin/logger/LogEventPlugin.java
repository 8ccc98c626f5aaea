/*
 * Writes a message to the SLF4J Logger stored in the context variable log, at a level chosen by
 * the level attribute. The message is the body text when that text is not blank, and otherwise the
 * message attribute. The level is matched without regard to case, and INFO is used when it is
 * blank. The plugin returns an empty variable, so it only has a logging effect.
 */
package com.zallero.crowdcontrol.webharvest.plugin.logger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.Variable;

/**
 * Log event plugin
 *
 */
public class LogEventPlugin extends WebHarvestPlugin {

    private static final String ATTR_LEVEL = "level";
    private static final String ATTR_MESSAGE = "message";

    private static final String PLUGIN_NAME = "log";

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public String[] getValidAttributes() {
        return new String[]{ATTR_MESSAGE, ATTR_LEVEL};
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        // The body is always executed, even when only the message attribute ends up being logged.
        Variable body = executeBody(scraper, context);

        String message = getMessage(body.toString(), scraper);
        String levelStr = getLevel(scraper);

        // The context object named log must be an org.slf4j.Logger, or this cast fails.
        Logger logger = (Logger) context.get("log");
        // The level is upper-cased before matching, so "warn" selects WARN. A value that matches
        // no case, such as "fatal", falls through the switch and nothing is logged.
        switch (levelStr.toUpperCase()) {
            case "ERROR":
                if (logger.isErrorEnabled()) {
                    logger.error(message);
                }
                break;
            case "WARN":
                if (logger.isWarnEnabled()) {
                    logger.warn(message);
                }
                break;
            case "INFO":
                if (logger.isInfoEnabled()) {
                    logger.info(message);
                }
                break;
            case "DEBUG":
                if (logger.isDebugEnabled()) {
                    logger.debug(message);
                }
                break;
            case "TRACE":
                if (logger.isTraceEnabled()) {
                    logger.trace(message);
                }
                break;
        }

        return new EmptyVariable();
    }

    private String getMessage(String body, Scraper scraper) {
        String message = evaluateAttribute(ATTR_MESSAGE, scraper);
        // The body wins unless it is blank. For example, a body of "  " with message="done" logs
        // "done". If both are blank, the message attribute's value is returned as is, and that
        // value may be null.
        return StringUtils.isBlank(body) ? message : body;
    }

    private String getLevel(Scraper scraper) {
        String levelStr = evaluateAttribute(ATTR_LEVEL, scraper);
        if (StringUtils.isBlank(levelStr)) {
            levelStr = "INFO";
        }
        return levelStr;
    }
}
