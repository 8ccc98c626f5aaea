package standin;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.webharvest.runtime.Scraper;

/**
 * Runs a bot config through the start, standin.BotRunner, as tests of every part do.
 */
public final class Bots {

    /**
     * Only static helpers; no instances.
     */
    private Bots() {
    }

    /**
     * @param body       the elements of the {@code <config>}
     * @param properties lines of the run's properties file
     */
    public static Scraper run(String body, String... properties) {
        return runConfig("<config>" + body + "</config>", properties);
    }

    public static Scraper runConfig(String configXml, String... properties) {
        Properties runProperties = new Properties();
        try {
            // The defaults come first, so a later line with the same key overrides them:
            // Properties.load keeps the last value.
            runProperties.load(new StringReader("user.username=bot\nuser.password=secret\nuser.tenant_id=tenant-1\n"
                    + String.join("\n", properties)));
            return BotRunner.run(configXml, runProperties);
        } catch (IOException e) {
            // Wrapped unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The text of a variable the run defined, as BotRunner prints it.
     */
    public static String var(Scraper scraper, String name) {
        return BotRunner.definedVariables(scraper).get(name);
    }
}
