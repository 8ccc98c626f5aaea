// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.definition;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.webharvest.exception.PluginException;
import org.webharvest.runtime.processors.WebHarvestPlugin;

/**
 * An element that names a registered plug-in.
 */
public class WebHarvestPluginDef extends ElementDef {

    private final Class<? extends WebHarvestPlugin> pluginClass;

    public WebHarvestPluginDef(String name, Map<String, String> attributes, IElementDef[] operationDefs,
                               Class<? extends WebHarvestPlugin> pluginClass) {
        super(name, attributes, operationDefs, null);
        this.pluginClass = pluginClass;
    }

    /**
     * A new plug-in for each run, made through a constructor taking this definition when the
     * plug-in has one, else the no-argument one.
     */
    public WebHarvestPlugin createPlugin() {
        try {
            WebHarvestPlugin plugin = null;
            for (Constructor<?> constructor : pluginClass.getConstructors()) {
                if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(this)) {
                    plugin = (WebHarvestPlugin) constructor.newInstance(this);
                }
            }
            if (plugin == null) {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            }
            plugin.setDef(this);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new PluginException("Can not create plugin " + pluginClass.getName(), e);
        }
    }
}
