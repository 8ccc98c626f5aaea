// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.runtime.scripting;

/**
 * The script language of a configuration: {@code javascript}, or BeanShell by default.
 */
public class ScriptEngineConfiguration {

    private final String language;

    public ScriptEngineConfiguration(String language) {
        this.language = language;
    }

    public ScriptEngine createScriptEngine() {
        return "javascript".equalsIgnoreCase(language) ? new JavascriptScriptEngine() : new BeanShellScriptEngine();
    }
}
