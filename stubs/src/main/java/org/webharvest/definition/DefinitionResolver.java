// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.definition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.webharvest.exception.BaseException;
import org.webharvest.runtime.processors.VarDefProcessor;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The plug-in registry and the reading of config elements into definitions.
 */
public final class DefinitionResolver {

    /** Core elements: their names and the attribute each requires. */
    private static final Map<String, String> CORE_ELEMENTS = Map.of(
            "text", "", "var", "name", "template", "", "list", "", "file", "path", "script", "");
    private static final Set<String> TEXT_ELEMENTS = Set.of("template", "script");

    private static final Map<String, Class<? extends WebHarvestPlugin>> PLUGINS = new ConcurrentHashMap<>();
    private static volatile Class<? extends VarDefProcessor> varDefProcessorClass = VarDefProcessor.class;

    private DefinitionResolver() {
    }

    /**
     * Registers a plug-in under its name, and the plug-ins it depends on.
     */
    public static void registerPlugin(Class<? extends WebHarvestPlugin> pluginClass) {
        WebHarvestPlugin plugin = newPlugin(pluginClass);
        if (PLUGINS.put(plugin.getName(), pluginClass) == null && plugin.getDependantProcessors() != null) {
            for (Class<?> dependant : plugin.getDependantProcessors()) {
                registerPlugin(dependant.asSubclass(WebHarvestPlugin.class));
            }
        }
    }

    public static void registerVarDefProcessor(Class<? extends VarDefProcessor> processorClass) {
        varDefProcessorClass = processorClass;
    }

    public static Class<? extends VarDefProcessor> getVarDefProcessorClass() {
        return varDefProcessorClass;
    }

    static IElementDef[] createDefs(Node parent) {
        List<IElementDef> defs = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                defs.add(createDef((Element) child));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                String text = child.getNodeValue().trim();
                if (!text.isEmpty()) {
                    defs.add(new ElementDef("text", Map.of(), new IElementDef[0], text));
                }
            }
        }
        return defs.toArray(new IElementDef[0]);
    }

    private static IElementDef createDef(Element element) {
        String name = element.getTagName();
        Map<String, String> attributes = new LinkedHashMap<>();
        NamedNodeMap attributeNodes = element.getAttributes();
        for (int i = 0; i < attributeNodes.getLength(); i++) {
            attributes.put(attributeNodes.item(i).getNodeName(), attributeNodes.item(i).getNodeValue());
        }
        if ("var-def".equals(name)) {
            requireAttributes(name, attributes, "name");
            return new VarDefDef(attributes, createDefs(element));
        }
        Class<? extends WebHarvestPlugin> pluginClass = PLUGINS.get(name);
        if (pluginClass != null) {
            requireAttributes(name, attributes, newPlugin(pluginClass).getRequiredAttributes());
            if ("pool".equals(name)) {
                return new ObjectPoolDef(name, attributes, subElement(element, "list"), subElement(element, "body"), pluginClass);
            }
            return new WebHarvestPluginDef(name, attributes, createDefs(element), pluginClass);
        }
        String required = CORE_ELEMENTS.get(name);
        if (required == null) {
            throw new BaseException("Unknown element <" + name + ">");
        }
        requireAttributes(name, attributes, required);
        return TEXT_ELEMENTS.contains(name)
                ? new ElementDef(name, attributes, new IElementDef[0], element.getTextContent())
                : new ElementDef(name, attributes, createDefs(element), null);
    }

    /**
     * The named child element as a definition whose body is its children; refused when missing.
     */
    private static IElementDef subElement(Element parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(((Element) child).getTagName())) {
                return new ElementDef(name, Map.of(), createDefs(child), null);
            }
        }
        throw new BaseException("Element <" + parent.getTagName() + "> needs the sub-element <" + name + ">");
    }

    private static void requireAttributes(String element, Map<String, String> attributes, String... names) {
        for (String name : names == null ? new String[0] : names) {
            if (!name.isEmpty() && !attributes.containsKey(name)) {
                throw new BaseException("Element <" + element + "> needs the attribute '" + name + "'");
            }
        }
    }

    private static WebHarvestPlugin newPlugin(Class<? extends WebHarvestPlugin> pluginClass) {
        try {
            return pluginClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new BaseException("Can not register plugin " + pluginClass.getName(), e);
        }
    }
}
