/*
 * Fills a column from each list element's bean property, named by the "property" attribute, using
 * commons-beanutils, which returns the property value converted to a String. A property that
 * cannot be read is logged and gives an empty string instead of stopping the export.
 */
package com.zallero.crowdcontrol.webharvest.plugin.export;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.SuppressPropertiesBeanIntrospector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;

public class PutToColumnGetterPlugin extends PutToColumnAbstractPlugin {
    private static final Logger logger = LoggerFactory.getLogger(PutToColumnGetterPlugin.class);

    private static final String PROPERTY = "property";
    private static final BeanUtilsBean beanUtilsBean = BeanUtilsBean.getInstance();

    static {
        // Removing SUPPRESS_CLASS makes the "class" property readable. It changes the shared
        // instance returned by getInstance, not a private copy.
        beanUtilsBean.getPropertyUtils().removeBeanIntrospector(SuppressPropertiesBeanIntrospector.SUPPRESS_CLASS);
    }


    @Override
    protected String obtainValueToPut(String valueSourceDescriptor, Object object) {

        try {
            // A null property value comes back as null, and the base class turns it into "".
            return beanUtilsBean.getProperty(object, valueSourceDescriptor);
        } catch (Exception e) {
            logger.error("Can not get property " + valueSourceDescriptor, e);
            return "";
        }
    }

    @Override
    public String getName() {
        return "put-to-column-getter";
    }

    public String[] getValidAttributes() {
        return new String[]{NAME, PROPERTY};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{NAME, PROPERTY};
    }

    @Override
    protected String evaluateValueSourceDescriptor(Scraper scraper) {
        return evaluateAttribute(PROPERTY, scraper);
    }
}
