/*
 * Fills a column with the result of calling, on each list element, the public no-argument method
 * named by the "method" attribute. The value is the result's toString, or "" when the method
 * returns null.
 */
package com.zallero.crowdcontrol.webharvest.plugin.export;

import org.webharvest.runtime.Scraper;

public class PutToColumnMethodPlugin extends PutToColumnAbstractPlugin {
    private static final String METHOD = "method";

    @Override
    protected String obtainValueToPut(String valueSourceDescriptor, Object object) {
        Object resultObject = invokeMethodWithoutParams(valueSourceDescriptor, object);

        return resultObject == null ? "" : resultObject.toString();
    }

    @Override
    public String getName() {
        return "put-to-column-method";
    }

    public String[] getValidAttributes() {
        return new String[]{NAME, METHOD};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{NAME, METHOD};
    }

    @Override
    protected String evaluateValueSourceDescriptor(Scraper scraper) {
        return evaluateAttribute(METHOD, scraper);
    }
}
