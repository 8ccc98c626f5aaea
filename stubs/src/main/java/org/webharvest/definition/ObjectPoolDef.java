// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.definition;

import java.util.Map;

import org.webharvest.runtime.processors.WebHarvestPlugin;

/**
 * A pool element: its raw attributes, the {@code <list>} of the pooled objects and the
 * {@code <body>} run with one of them borrowed.
 */
public class ObjectPoolDef extends WebHarvestPluginDef {

    private final IElementDef poolListDef;
    private final IElementDef poolBodyDef;

    public ObjectPoolDef(String name, Map<String, String> attributes, IElementDef poolListDef, IElementDef poolBodyDef,
                         Class<? extends WebHarvestPlugin> pluginClass) {
        super(name, attributes, new IElementDef[] {poolListDef, poolBodyDef}, pluginClass);
        this.poolListDef = poolListDef;
        this.poolBodyDef = poolBodyDef;
    }

    public String getItem() {
        return getAttribute("item");
    }

    public String getKey() {
        return getAttribute("key");
    }

    public String getConvertToMap() {
        return getAttribute("convert-to-map");
    }

    public String getPollingInterval() {
        return getAttribute("polling-interval");
    }

    public String getWaitTimeout() {
        return getAttribute("wait-timeout");
    }

    public IElementDef getPoolListDef() {
        return poolListDef;
    }

    public IElementDef getPoolBodyDef() {
        return poolBodyDef;
    }
}
