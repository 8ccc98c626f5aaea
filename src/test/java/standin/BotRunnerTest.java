/*
 * Runs small configs through Bots to check the bot-level elements and the context setup the runner
 * does. Covered are url-encode, log, var-global, script-var under both script languages,
 * include-config and reserved variable names. It also covers calls to the API WebHarvestUtil from
 * scripts and the properties objects bound from run properties. Log output is captured by
 * attaching a ListAppender to the "bot" logger for the length of one run. The appender is detached
 * afterwards so other tests do not feed it.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.dorsadex.task.execution.configuration.S3Properties;
import com.zallero.crowdcontrol.webharvest.WebHarvestConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;

class BotRunnerTest {

    @Test
    void urlEncodeKeepsTheSchemeAndEncodesEachSegment() {
        // The &amp; entity reaches the plug-in as "&". The scheme and slashes stay, while the
        // space becomes "+" and "&" becomes "%26".
        Scraper scraper = Bots.run("<var-def name='u'><url-encode url='https://host/a b/c&amp;d'/></var-def>");
        assertEquals("https://host/a+b/c%26d", Bots.var(scraper, "u"));
    }

    @Test
    void logWritesAtEachLevelAndAtInfoWhenTheLevelIsBlank() {
        Logger bot = (Logger) LoggerFactory.getLogger("bot");
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        bot.addAppender(appender);
        try {
            // The cases cover lower- and upper-case level names, a blank level, an element with
            // both a message attribute and a body, and the unlisted level "fatal".
            Bots.run("<log level='error' message='e'/><log level='WARN'>w</log><log level='info' message='i'/>"
                    + "<log level='debug' message='d'/><log level='trace' message='t'/><log level=' ' message='blank'/>"
                    + "<log message='attribute'><template>body wins</template></log><log level='fatal' message='dropped'/>");
        } finally {
            bot.detachAppender(appender);
        }
        // Seven events for eight elements: "fatal" produces nothing, the blank level falls back to
        // INFO, and the template body replaces the message attribute.
        assertEquals(List.of("ERROR e", "WARN w", "INFO i", "DEBUG d", "TRACE t", "INFO blank", "INFO body wins"),
                appender.list.stream().map(e -> e.getLevel() + " " + e.getFormattedMessage()).collect(Collectors.toList()));
    }

    @Test
    void varGlobalReadsTheNormalisedRunParameterAndRefusesAMissingOne() {
        // The name ' Max Pages ' is trimmed, lower-cased and has its space turned into "_", so it
        // reads run.param.max_pages.
        Scraper scraper = Bots.run("<var-def name='p'><var-global name=' Max Pages '/></var-def>", "run.param.max_pages=7");
        assertEquals("7", Bots.var(scraper, "p"));
        // A name with no matching run parameter fails the run instead of giving an empty value.
        assertThrows(IllegalArgumentException.class, () -> Bots.run("<var-global name='absent'/>"));
    }

    @Test
    void scriptVarUnderBeanShellAndJavascript() {
        // The return expression runs against the list bound as "words", giving 2. Without a
        // return, the var-def gets the body's value. "later" shows the variable "word" stays
        // defined after its element ends.
        String body = "<var-def name='withReturn'><script-var name='words' return='words.size()'>"
                + "<list><template>a</template><template>b</template></list></script-var></var-def>"
                + "<var-def name='plain'><script-var name='word'><template>x</template></script-var></var-def>"
                + "<var-def name='later'><template>${word}</template></var-def>";
        Scraper beanShell = Bots.run(body);
        assertEquals("2", Bots.var(beanShell, "withReturn"));
        assertEquals("x", Bots.var(beanShell, "plain"));
        assertEquals("x", Bots.var(beanShell, "later"));

        // Only the return expression changes. words.length and words[1] giving "2:b" show that the
        // list reaches JavaScript as an array, and "joined" uses it again in a later script.
        Scraper javascript = Bots.runConfig("<config scriptlang='javascript'>"
                + body.replace("words.size()", "words.length + \":\" + words[1]")
                + "<var-def name='joined'><script>words.join('+')</script></var-def></config>");
        assertEquals("2:b", Bots.var(javascript, "withReturn"));
        assertEquals("a+b", Bots.var(javascript, "joined"));
        assertEquals("x", Bots.var(javascript, "later"));
    }

    @Test
    void includeConfigSharesTheCallersVariablesAndRefusesAnUnknownCode(@TempDir Path dir) throws Exception {
        // The included config reads "in" before redefining it, so "out" shows whether it sees the
        // caller's value.
        Path included = Files.writeString(dir.resolve("inc.xml"),
                "<config><var-def name='out'><template>${in}!</template></var-def><var-def name='in'>changed</var-def></config>");
        Scraper scraper = Bots.run("<var-def name='in'>hello</var-def><include-config code='inc'/>",
                "include.inc=" + included.toString().replace("\\", "/"));
        assertEquals("hello!", Bots.var(scraper, "out"));
        // "changed" shows that the included config's write lands in the caller's context, not in a
        // copy.
        assertEquals("changed", Bots.var(scraper, "in"));
        assertThrows(IllegalArgumentException.class, () -> Bots.run("<include-config code='nope'/>"));
    }

    @Test
    void varDefWithAReservedNameWarnsAndStillDefinesTheVariable() {
        Logger bot = (Logger) LoggerFactory.getLogger("bot");
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        bot.addAppender(appender);
        Scraper scraper;
        try {
            // "own" is the control: exactly one warning is expected, and it must name schemaBased.
            scraper = Bots.run("<var-def name='schemaBased'>mine</var-def><var-def name='own'>x</var-def>");
        } finally {
            bot.detachAppender(appender);
        }
        assertEquals(1, appender.list.size());
        assertEquals(Level.WARN, appender.list.get(0).getLevel());
        assertTrue(appender.list.get(0).getFormattedMessage().contains("'schemaBased'"));
        // Despite the warning, the reserved name still holds the value it was given.
        assertEquals("mine", scraper.getContext().getVar("schemaBased").toString());
    }

    @Test
    void apiWebHarvestUtilFromAScript() {
        String util = "com.dorsadex.bot.execution.api.v1.utils.WebHarvestUtil";
        // The property key is camel-cased ("ctIntegrationApiUrl") but reads
        // ct.integration.api.url. The run id comes through the wrapped "item" object from run.id.
        // The nested script builds and runs a separate scraper, and CDATA keeps its "<" characters
        // out of the XML parser.
        Scraper scraper = Bots.run("<var-def name='empty'/>"
                + "<var-def name='property'><script>" + util + ".getPropertyValue(scraper.getContext(), \"ctIntegrationApiUrl\")</script></var-def>"
                + "<var-def name='runId'><script>" + util + ".getWrappedObjFromContext(scraper, \"item\").getRun().getRunId()</script></var-def>"
                + "<var-def name='emptyChecked'><script>" + util + ".isNullOrEmpty(empty) + \":\" + " + util + ".isNullOrEmpty(runId)</script></var-def>"
                + "<var-def name='nested'><script><![CDATA[ s = " + util + ".createScraperFromContent(\"<config><var-def name='x'><template>${1+1}</template></var-def></config>\");"
                + " s.execute(); s.getContext().getVar(\"x\").toString(); ]]></script></var-def>",
                "ct.integration.api.url=http://127.0.0.1:1/ct", "run.id=42");
        assertEquals("http://127.0.0.1:1/ct", Bots.var(scraper, "property"));
        assertEquals("42", Bots.var(scraper, "runId"));
        // "true" is for a var-def with no body, "false" for runId holding "42".
        assertEquals("true:false", Bots.var(scraper, "emptyChecked"));
        assertEquals("2", Bots.var(scraper, "nested"));
    }

    @Test
    void propertiesClassesAreBoundFromTheRunProperties() {
        // The S3 map is given as JSON in one property line, and each entry is bound to a key
        // object.
        Scraper scraper = Bots.run("", "s3.context.key.map={\"ctx\":{\"accessKey\":\"a\",\"secretKey\":\"s\"}}",
                "ocr.completion_polling.interval.seconds=3", "webharvest.pool.distributed=true");
        S3Properties s3 = (S3Properties) scraper.getContext().get(WebHarvestConstants.S3_PROPERTIES);
        assertEquals("s", s3.getS3KeyMap().get("ctx").getSecretKey());
        assertEquals(3, scraper.getContext().get(WebHarvestConstants.OCR_POOLING_INTERVAL));
        // No timeout property was given, so the value is the 1800 default.
        assertEquals(1800, scraper.getContext().get(WebHarvestConstants.OCR_TIMEOUT_INTERVAL));
        assertTrue(((com.dorsadex.machine.properties.LocalWebHarvestTaskExecutorProperty)
                scraper.getContext().get(WebHarvestConstants.BOT_EXECUTION_CONFIG)).isPoolPluginDistributed());
        // Without the S3 property the map is present but empty, so callers may iterate it without
        // a null check.
        S3Properties empty = (S3Properties) Bots.run("").getContext().get(WebHarvestConstants.S3_PROPERTIES);
        assertTrue(empty.getS3KeyMap().isEmpty());
        assertFalse(empty.getS3KeyMap() == null);
    }
}
