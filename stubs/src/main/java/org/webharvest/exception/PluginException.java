// Stand-in for the Web-Harvest engine (not served by Maven Central): written from this project's callers.
package org.webharvest.exception;

public class PluginException extends BaseException {

    public PluginException() {
    }

    public PluginException(String message) {
        super(message);
    }

    public PluginException(Throwable cause) {
        super(cause);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
