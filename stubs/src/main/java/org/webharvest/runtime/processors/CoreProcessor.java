// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.processors;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.webharvest.definition.ElementDef;
import org.webharvest.definition.IElementDef;
import org.webharvest.exception.BaseException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.templaters.BaseTemplater;
import org.webharvest.runtime.variables.ListVariable;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

/**
 * The engine's own elements: text, var, template, list (its children's items), file and script.
 */
public class CoreProcessor extends BaseProcessor {

    public CoreProcessor(ElementDef def) {
        super(def);
    }

    @Override
    public Variable execute(Scraper scraper, ScraperContext context) {
        ElementDef def = (ElementDef) elementDef;
        switch (def.getShortElementName()) {
            case "text":
                return new NodeVariable(def.getText() != null ? def.getText() : body(scraper, context).toString());
            case "var": {
                String name = attribute("name", scraper);
                Variable value = context.getVar(name);
                if (value == null) {
                    throw new BaseException("Variable '" + name + "' is not defined");
                }
                return value;
            }
            case "template":
                return new NodeVariable(BaseTemplater.execute(def.getText(), scraper.getScriptEngine(), def));
            case "list": {
                ListVariable list = new ListVariable();
                for (IElementDef child : def.getOperationDefs()) {
                    for (Object item : ProcessorResolver.createProcessor(child, scraper.getConfiguration(), scraper).run(scraper, context).toList()) {
                        list.addVariable((Variable) item);
                    }
                }
                return list;
            }
            case "file":
                // This stub only reads the whole file and decodes it as UTF-8 unless type is
                // binary, whereas Web-Harvest's file element also writes or appends by its action
                // attribute and decodes by its charset attribute.
                return readFile(attribute("path", scraper), attribute("type", scraper));
            // This stub evaluates the element text with the configuration's engine and ignores the
            // language and return attributes that Web-Harvest's script element takes.
            case "script":
                return CommonUtil.createVariable(scraper.getScriptEngine().eval(def.getText(), def));
            default:
                throw new BaseException("Unknown element " + def);
        }
    }

    private Variable body(Scraper scraper, ScraperContext context) {
        return BodyProcessor.executeDefs(elementDef.getOperationDefs(), scraper, context);
    }

    private String attribute(String name, Scraper scraper) {
        return BaseTemplater.execute(((ElementDef) elementDef).getAttribute(name), scraper.getScriptEngine(), elementDef);
    }

    private static Variable readFile(String path, String type) {
        try {
            byte[] content = Files.readAllBytes(Path.of(path));
            return new NodeVariable("binary".equals(type) ? content : new String(content, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new BaseException("Can not read file " + path, e);
        }
    }
}
