// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.definition;

import java.util.Map;

/**
 * An element as read from the config: its name, raw attributes, body elements and, for text,
 * template and script, its text.
 */
public class ElementDef implements IElementDef {

    private final String shortElementName;
    private final Map<String, String> attributes;
    private final IElementDef[] operationDefs;
    private final String text;

    public ElementDef(String shortElementName, Map<String, String> attributes, IElementDef[] operationDefs, String text) {
        this.shortElementName = shortElementName;
        this.attributes = attributes;
        this.operationDefs = operationDefs;
        this.text = text;
    }

    public String getShortElementName() {
        return shortElementName;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public IElementDef[] getOperationDefs() {
        return operationDefs;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "<" + shortElementName + ">";
    }
}
