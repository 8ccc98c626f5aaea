// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.templaters;

import org.webharvest.definition.IElementDef;
import org.webharvest.runtime.scripting.ScriptEngine;

public final class BaseTemplater {

    private BaseTemplater() {
    }

    /**
     * Replaces each ${expression} with the text of the script engine's result; null gives null.
     */
    public static String execute(String template, ScriptEngine scriptEngine, IElementDef elementDef) {
        if (template == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int position = 0;
        int start;
        while ((start = template.indexOf("${", position)) >= 0) {
            int end = start + 2;
            int depth = 1;
            while (end < template.length()) {
                char c = template.charAt(end);
                if (c == '{') {
                    depth++;
                } else if (c == '}' && --depth == 0) {
                    break;
                }
                end++;
            }
            if (end >= template.length()) {
                break;
            }
            result.append(template, position, start);
            Object value = scriptEngine.eval(template.substring(start + 2, end), elementDef);
            result.append(value == null ? "" : value.toString());
            position = end + 1;
        }
        return result.append(template.substring(position)).toString();
    }
}
