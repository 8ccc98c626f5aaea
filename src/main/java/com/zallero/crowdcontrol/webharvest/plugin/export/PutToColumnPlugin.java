/*
 * A put-to-column variant whose value is each item's own text, with no attribute choosing a
 * source, so it accepts only the name attribute.
 */
package com.zallero.crowdcontrol.webharvest.plugin.export;

import org.webharvest.runtime.Scraper;

/**
 * Puts each list item's own text in the column.
 */
public class PutToColumnPlugin extends PutToColumnAbstractPlugin {

    @Override
    protected String obtainValueToPut(String valueSourceDescriptor, Object object) {
        // A null item becomes an empty string rather than the text null.
        return object == null ? "" : object.toString();
    }

    @Override
    public String getName() {
        return "put-to-column";
    }

    public String[] getValidAttributes() {
        return new String[]{NAME};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{NAME};
    }

    @Override
    protected String evaluateValueSourceDescriptor(Scraper scraper) {
        return null;
    }
}
