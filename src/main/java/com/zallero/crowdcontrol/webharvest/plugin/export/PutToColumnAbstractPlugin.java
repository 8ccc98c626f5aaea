/*
 * Base class for the column-filling children of multi-column. For each element of the parent's
 * list, it unwraps a NodeVariable, asks the subclass for a string value, and appends that value to
 * the export plugin's multi-valued column named by the "name" attribute. A subclass supplies both
 * the descriptor, read from its own attribute, and the way that descriptor turns an element into a
 * value. It returns an EmptyVariable, so the export data is the plugin's only output.
 */
package com.zallero.crowdcontrol.webharvest.plugin.export;

import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.EmptyVariable;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

public abstract class PutToColumnAbstractPlugin extends WebHarvestPlugin {
    private static final Logger logger = LoggerFactory.getLogger(PutToColumnAbstractPlugin.class);

    protected static final String NAME = "name";

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        logger.debug("Start executing " + getName() + " plugin");

        // Only the multi-column lookup is checked. That plugin refuses to run without an export
        // ancestor, so the export plugin is present whenever this body runs.
        MultiColumnPlugin parentPlugin = scraper.getRunningProcessorOfType(MultiColumnPlugin.class);
        ExportPlugin exportPlugin = scraper.getRunningProcessorOfType(ExportPlugin.class);

        if (parentPlugin != null) {
            List<?> list = parentPlugin.getList();

            String name = evaluateAttribute(NAME, scraper);

            logger.trace(getName() + " plugin is ready to put data to aws hit question, column name = '" + name + "'");

            // Evaluated once and then reused for every element of the list.
            String valueSourceDescriptor = evaluateValueSourceDescriptor(scraper);

            // One answer per list element, so the column has as many values as the list has
            // elements. Example: 3 elements give 3 values.
            for (Object object : list) {
                Object targetObject = object;
                if (object instanceof NodeVariable) {
                    targetObject = ((NodeVariable) object).getWrappedObject();
                } 
                String value = obtainValueToPut(valueSourceDescriptor, targetObject);
                // Null becomes "" so that a value is still appended, which keeps this column's
                // positions aligned with the other columns.
                if (value == null) {
                    value = "";
                }
                exportPlugin.addAnswer(name, value, true);
                logger.trace("Successfully put to aws hit question '" + value +
                        "' to column '" + name + "', but yet not saved." +
                        "Used exportPluginHelper : " + getName());
            }
        } else {
            String errorMessage = getName() + " element should have parent element export!!!";
            logger.error(errorMessage);
            throw new PluginException(errorMessage);
        }

        return new EmptyVariable();
    }

    protected abstract String evaluateValueSourceDescriptor(Scraper scraper);

    protected abstract String obtainValueToPut(String valueSourceDescriptor, Object object);

    /**
     * Finds a public method with no parameters by name, including inherited public methods, and
     * invokes it. A missing method, an access failure or an exception thrown by the method is
     * logged and rethrown as a PluginException.
     */
    protected Object invokeMethodWithoutParams(String methodName, Object object) {
        Class<?> clazz = object.getClass();
        try {
            Method method = clazz.getMethod(methodName);
            return method.invoke(object);
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            throw new PluginException(e);
        }
    }

}
