package com.zallero.crowdcontrol.webharvest.plugin.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallero.crowdcontrol.webharvest.PluginExecutionData;
import com.zallero.crowdcontrol.webharvest.WebHarvestConstants;
import com.zallero.crowdcontrol.webharvest.plugin.ocr.impl.OcrException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.webharvest.runtime.Scraper;
import standin.Bots;
import standin.OcrServer;

class OcrPluginTest {

    private static OcrServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = OcrServer.start(0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static Scraper run(String body) {
        return Bots.run(body, "ocr.api.base_url=" + server.url(), "ocr.completion_polling.interval.seconds=0");
    }

    private static OcrResult result(Scraper scraper) {
        return (OcrResult) scraper.getContext().getVar("r").getWrappedObject();
    }

    private static String text(OcrResult result, String format) {
        return new String(result.getResults().get(format), StandardCharsets.UTF_8);
    }

    @Test
    void oneImageGivesEachExportFormatInOrderAndIsRecorded() {
        Scraper scraper = run("<var-def name='r'><ocr export-format='xml,txt'><ocr-image>Total 42</ocr-image></ocr></var-def>");
        OcrResult result = result(scraper);
        assertEquals("Completed", result.getStatus());
        assertEquals(List.of("xml", "txt"), List.copyOf(result.getResults().keySet()));
        assertEquals("<document><page>Total 42</page></document>", text(result, "xml"));
        assertEquals("Total 42", text(result, "txt"));
        Map<String, PluginExecutionData> records = (Map<String, PluginExecutionData>) scraper.getContext()
                .get(WebHarvestConstants.PLUGINS_EXECUTION_RECORDS);
        assertTrue(records.get("ocr").isSuccessful());
    }

    @Test
    void threeImagesAndAPatternByPostAndByGet() {
        for (String useGet : List.of("false", "true")) {
            OcrResult result = result(run("<var-def name='r'><ocr export-format='txt,xml' use-get-process-document-method='"
                    + useGet + "'><ocr-image>a1 b</ocr-image><ocr-pattern>x</ocr-pattern><ocr-image>b2</ocr-image>"
                    + "<ocr-pattern>[a-z][0-9]</ocr-pattern><ocr-image>c3 d4</ocr-image></ocr></var-def>"));
            assertEquals("a1\nb2\nc3\nd4", text(result, "txt"), useGet);
            assertEquals("<document><page>a1</page><page>b2</page><page>c3\nd4</page></document>", text(result, "xml"));
        }
    }

    @Test
    void failedTaskTimeoutAndRefusedInputsFailTheRunAndAreRecorded() {
        String keepRecords = "<script>java.lang.System.getProperties().put(\"ocr.records\", "
                + "scraper.getContext().get(\"pluginsExecutionRecords\"));</script>";
        OcrException failed = assertThrows(OcrException.class,
                () -> run(keepRecords + "<ocr><ocr-image><script>new byte[] {(byte) 0xff}</script></ocr-image></ocr>"));
        assertTrue(failed.getMessage().contains("status=ProcessingFailed tries=2 message=image 1 holds no readable text"));
        PluginExecutionData record = (PluginExecutionData) ((Map<?, ?>) System.getProperties().remove("ocr.records")).get("ocr");
        assertFalse(record.isSuccessful());

        OcrException timeout = assertThrows(OcrException.class, () -> run("<ocr completion-polling-interval-seconds='1' "
                + "completion-polling-timeout-seconds='0'><ocr-image>late</ocr-image></ocr>"));
        assertTrue(timeout.getMessage().startsWith("timeout while waiting for OCR completion : taskId="));

        assertEquals(OcrImagePlugin.EMPTY_BODY_MSG, assertThrows(IllegalArgumentException.class,
                () -> run("<ocr><ocr-image><template></template></ocr-image></ocr>")).getMessage());
        assertEquals("original-text is not supported for multiple input images", assertThrows(IllegalArgumentException.class,
                () -> run("<ocr original-text='a b'><ocr-image>a</ocr-image><ocr-image>b</ocr-image></ocr>")).getMessage());
        assertEquals(OcrPlugin.MISSING_IMAGE_MSG, assertThrows(IllegalStateException.class,
                () -> run("<ocr><ocr-pattern>a</ocr-pattern></ocr>")).getMessage());
    }

    @Test
    void oneImageTakesAPatternAndTextParametersAndExportsTxtByDefault() {
        OcrResult result = result(run("<var-def name='r'><ocr original-text='x1 y2' dictionary='y'>"
                + "<ocr-image>x1 y2</ocr-image><ocr-pattern>y[0-9]</ocr-pattern></ocr></var-def>"));
        assertEquals(List.of("txt"), List.copyOf(result.getResults().keySet()));
        assertEquals("y2", text(result, "txt"));
        assertThrows(IllegalArgumentException.class,
                () -> run("<ocr export-format='txt,xml,txt,xml'><ocr-image>a</ocr-image></ocr>"));
    }

    @Test
    void apiBaseUrlAttributeTakesPrecedenceOverTheContextAndAMissingUrlFails() {
        Scraper scraper = Bots.run("<var-def name='r'><ocr api-base-url='" + server.url() + "/' "
                + "completion-polling-interval-seconds='0'><ocr-image>a</ocr-image></ocr></var-def>",
                "ocr.api.base_url=http://127.0.0.1:1");
        assertEquals("a", text(result(scraper), "txt"));
        assertEquals("Ocr api url is empty.", assertThrows(OcrException.class,
                () -> Bots.run("<ocr><ocr-image>a</ocr-image></ocr>")).getMessage());
    }
}
