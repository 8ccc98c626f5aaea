// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.processors;

import org.webharvest.definition.DefinitionResolver;
import org.webharvest.definition.ElementDef;
import org.webharvest.definition.IElementDef;
import org.webharvest.definition.ScraperConfiguration;
import org.webharvest.definition.VarDefDef;
import org.webharvest.definition.WebHarvestPluginDef;
import org.webharvest.exception.BaseException;
import org.webharvest.runtime.Scraper;

public final class ProcessorResolver {

    private ProcessorResolver() {
    }

    public static BaseProcessor createProcessor(IElementDef def, ScraperConfiguration configuration, Scraper scraper) {
        if (def instanceof WebHarvestPluginDef) {
            return ((WebHarvestPluginDef) def).createPlugin();
        }
        if (def instanceof VarDefDef) {
            try {
                return DefinitionResolver.getVarDefProcessorClass().getConstructor(VarDefDef.class).newInstance(def);
            } catch (ReflectiveOperationException e) {
                throw new BaseException("Can not create the var-def processor", e);
            }
        }
        return new CoreProcessor((ElementDef) def);
    }
}
