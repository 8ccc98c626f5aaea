// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.definition;

import java.util.Map;

/**
 * A var-def element: stores its body's result under its name.
 */
public class VarDefDef extends ElementDef {

    public VarDefDef(Map<String, String> attributes, IElementDef[] operationDefs) {
        super("var-def", attributes, operationDefs, null);
    }

    public String getName() {
        return getAttribute("name");
    }
}
