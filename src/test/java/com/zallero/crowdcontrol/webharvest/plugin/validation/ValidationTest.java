/*
 * Runs validate elements through Bots and checks the JSON verdict each validator returns. The
 * first test drives the IBAN validator with one valid and three broken numbers, then checks that a
 * body written as ${...} is not expanded. It also checks that an unknown validator class is
 * refused. The second test builds a WebHarvestUrlValidator from a script against a local HTTP
 * server. That server counts the requests it gets, which proves the retry count.
 */
package com.zallero.crowdcontrol.webharvest.plugin.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import standin.Bots;

class ValidationTest {

    /**
     * With var null the element gets no var-def attribute, so its verdict is only its return
     * value. The "returned" case wraps it in a var-def to capture that.
     */
    private static String iban(String var, String value) {
        return "<validate validator='com.zallero.crowdcontrol.webharvest.plugin.validation.iban.IBANValidator'"
                + (var == null ? "" : " var-def='" + var + "'") + ">" + value + "</validate>";
    }

    @Test
    void validateChecksIbansAndRefusesAnUnknownValidator() {
        // The cases differ from the valid DE number by one thing each: spaces in "printed", one
        // check digit in "checkDigit", the country letters in "country", and a dropped last digit
        // in "length" (21 characters instead of 22).
        Scraper scraper = Bots.run(iban("printed", "DE89 3704 0044 0532 0130 00") + iban("checkDigit", "DE88370400440532013000")
                + iban("country", "XX89370400440532013000") + iban("length", "DE8937040044053201300")
                + "<var-def name='returned'>" + iban(null, "GB82WEST12345698765432") + "</var-def>" + iban("scraped", "${printed}"));
        assertEquals("{\"valid\":true,\"errors\":[]}", Bots.var(scraper, "printed"));
        assertEquals("{\"valid\":false,\"errors\":[\"Invalid IBAN check digits: DE88370400440532013000\"]}",
                Bots.var(scraper, "checkDigit"));
        assertEquals("{\"valid\":false,\"errors\":[\"Unknown IBAN country code: XX89370400440532013000\"]}",
                Bots.var(scraper, "country"));
        assertEquals("{\"valid\":false,\"errors\":[\"Invalid IBAN format or length: DE8937040044053201300\"]}",
                Bots.var(scraper, "length"));
        assertEquals("{\"valid\":true,\"errors\":[]}", Bots.var(scraper, "returned"));
        // The error quotes "${printed}" literally, so the validate body reached the validator as
        // plain text, not as an expanded template.
        assertEquals("{\"valid\":false,\"errors\":[\"Unknown IBAN country code: ${printed}\"]}", Bots.var(scraper, "scraped"));
        assertThrows(PluginException.class, () -> Bots.run("<validate validator='no.SuchValidator'>x</validate>"));
    }

    @Test
    void urlValidatorRetriesAFailingAddressUpToTheAttemptCount() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger missingRequests = new AtomicInteger();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths other than /empty echo the X-Token header. Without that header the body is
            // "page null", which the missing case relies on.
            byte[] body = ("/empty".equals(path) ? "" : "page " + exchange.getRequestHeaders().getFirst("X-Token"))
                    .getBytes(StandardCharsets.UTF_8);
            if ("/missing".equals(path)) {
                // Counts only /missing hits, so the test can confirm the validator really sent one
                // request per attempt.
                missingRequests.incrementAndGet();
            }
            // A body length of -1 tells HttpServer that no body follows, which is needed for the
            // empty response.
            exchange.sendResponseHeaders("/missing".equals(path) ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Format slots are the variable name, the attempt count, the path and the headers
        // expression; %1$s reuses the name as the path. For example, ("missing", 2, "null")
        // defines "missing" from WebHarvestUrlValidator(2) fetching /missing with null headers.
        String validate = "<var-def name='%s'><script>new com.zallero.crowdcontrol.webharvest.plugin.validation.url"
                + ".WebHarvestUrlValidator(%d).validateWithResult(scraper, \"http://127.0.0.1:"
                + server.getAddress().getPort() + "/%1$s\", %s)</script></var-def>";
        try {
            Scraper scraper = Bots.run(String.format(validate, "ok", 3, "java.util.Collections.singletonMap(\"X-Token\", \"t\")")
                    + String.format(validate, "missing", 2, "null") + String.format(validate, "empty", 1, "null"));
            // The first request succeeds, so only one attempt is reported even though three were
            // allowed.
            assertEquals("{\"valid\":true,\"response\":{\"code\":200,\"content\":\"page t\"},\"attempts\":1}", Bots.var(scraper, "ok"));
            // Both allowed attempts get 404. The result keeps the last response and reports
            // attempts 2, and the server-side count below matches.
            assertEquals("{\"valid\":false,\"response\":{\"code\":404,\"content\":\"page null\"},\"attempts\":2}",
                    Bots.var(scraper, "missing"));
            assertEquals(2, missingRequests.get());
            // A 200 with an empty body still comes out invalid, so the status code alone does not
            // make a URL valid.
            assertEquals("{\"valid\":false,\"response\":{\"code\":200,\"content\":\"\"},\"attempts\":1}", Bots.var(scraper, "empty"));
        } finally {
            server.stop(0);
        }
    }
}
