// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.definition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.webharvest.exception.BaseException;
import org.webharvest.runtime.scripting.ScriptEngine;
import org.webharvest.runtime.scripting.ScriptEngineConfiguration;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A bot config read from XML: a {@code <config>} element (with an optional {@code scriptlang})
 * holding the operations to run.
 */
public class ScraperConfiguration {

    private final IElementDef[] operations;
    private ScriptEngineConfiguration scriptEngineConfiguration;

    public ScraperConfiguration(InputSource source) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            factory.setCoalescing(true);
            Element root = factory.newDocumentBuilder().parse(source).getDocumentElement();
            scriptEngineConfiguration = new ScriptEngineConfiguration(root.getAttribute("scriptlang"));
            operations = DefinitionResolver.createDefs(root);
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("Can not read the configuration: " + e.getMessage(), e);
        }
    }

    public ScraperConfiguration(File file) throws FileNotFoundException {
        this(new InputSource(new FileInputStream(file)));
    }

    public ScraperConfiguration(URL url) throws IOException {
        this(new InputSource(url.openStream()));
    }

    public IElementDef[] getOperations() {
        return operations;
    }

    public ScriptEngineConfiguration getScriptEngineConfiguration() {
        return scriptEngineConfiguration;
    }

    public void setScriptEngineConfiguration(ScriptEngineConfiguration scriptEngineConfiguration) {
        this.scriptEngineConfiguration = scriptEngineConfiguration;
    }

    /**
     * The engine a scraper made from this configuration runs its scripts in.
     */
    public ScriptEngine createScriptEngine() {
        return scriptEngineConfiguration.createScriptEngine();
    }
}
