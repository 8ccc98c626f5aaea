/*
 * Tests http-extended and its nested header and param elements against a local echo server that
 * replies with the request line, the headers and the body as text. send wraps the element in a
 * var-def and returns the response, so each test checks what was actually sent by searching the
 * echoed text. The server starts once for the class on a free loopback port and stops after all
 * tests.
 */
package com.zallero.crowdcontrol.webharvest.plugin.httpextended;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.webharvest.exception.HttpException;
import standin.Bots;

class HttpExtendedPluginTest {

    private static HttpServer server;
    private static String url;

    /** Echoes the request line, the headers and the body; replies with the type asked in X-Reply-Type. */
    @BeforeAll
    static void startEchoServer() throws IOException {
        // Port 0 picks a free port and backlog 0 takes the system default; the real port goes into
        // url below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            StringBuilder echo = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n");
            // The JDK server reports header names with only the first letter upper-case, which is
            // why the tests look for X-token and Content-type.
            exchange.getRequestHeaders().forEach((name, values) -> echo.append(name).append(": ").append(String.join(",", values)).append('\n'));
            // A blank line separates the headers from the body, so a test can check the body with
            // endsWith.
            byte[] reply = (echo + "\n" + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            String type = exchange.getRequestHeaders().getFirst("X-Reply-Type");
            // Replies with whatever type X-Reply-Type names, letting a test make the response
            // binary.
            exchange.getResponseHeaders().add("Content-Type", type == null ? "text/plain; charset=UTF-8" : type);
            // The length is known up front because the reply is fully built. /echo always answers
            // 200, while other paths get the server's own not-found status.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    @AfterAll
    static void stopEchoServer() {
        server.stop(0);
    }

    private static String send(String attributes, String body) {
        return Bots.var(Bots.run("<var-def name='response'><http-extended " + attributes + ">" + body + "</http-extended></var-def>"), "response");
    }

    @Test
    void getSendsTheHeadersAndTheParamsInTheQueryString() {
        // Params follow the ones already in the URL and are URL-encoded, with a space as + and &
        // as %26. A repeated name is sent twice.
        String response = send("url='" + url + "?page=1'", "<http-header-extended name='X-Token'>t 1</http-header-extended>"
                + "<http-param-extended name='q'>a b&amp;c</http-param-extended><http-param-extended name='q'>d</http-param-extended>");
        assertTrue(response.startsWith("GET /echo?page=1&q=a+b%26c&q=d\n"), response);
        assertTrue(response.contains("X-token: t 1\n"), response);
    }

    @Test
    void postSendsTheParamsAsAForm() {
        // method is matched in any case, and POST params go in a form-encoded body instead of the
        // URL.
        String response = send("url='" + url + "' method='post'",
                "<http-param-extended name='a'>1</http-param-extended><http-param-extended name='b'>x y</http-param-extended>");
        assertTrue(response.startsWith("POST /echo\n"), response);
        assertTrue(response.contains("Content-type: application/x-www-form-urlencoded"), response);
        assertTrue(response.endsWith("\na=1&b=x+y"), response);
    }

    @Test
    void postWithAFileParamSendsMultipartPartsWithTheFileNameAndContentType() {
        // A param with isfile='true' turns the body into multipart form data. Its part carries the
        // filename, Content-Type and a Content-Length of 3 for the bytes a;b, with lines ending in
        // CRLF.
        String response = send("url='" + url + "' method='POST'", "<http-param-extended name='note'>hi</http-param-extended>"
                + "<http-param-extended name='upload' isfile='true' filename='rows.csv' contenttype='text/csv'>a;b</http-param-extended>");
        assertTrue(response.contains("Content-type: multipart/form-data;") && response.contains("Content-length: "), response);
        assertTrue(response.contains("Content-Disposition: form-data; name=\"note\"\r\n"), response);
        assertTrue(response.contains("Content-Disposition: form-data; name=\"upload\"; filename=\"rows.csv\"\r\nContent-Type: text/csv\r\n"
                + "Content-Length: 3\r\n\r\na;b\r\n"), response);
    }

    @Test
    void headerAndParamOutsideHttpExtendedAreRefused() {
        // Header and param elements are refused with HttpException when they are not nested in
        // http-extended.
        assertThrows(HttpException.class, () -> Bots.run("<http-header-extended name='h'>v</http-header-extended>"));
        assertThrows(HttpException.class, () -> Bots.run("<http-param-extended name='p'>v</http-param-extended>"));
    }

    @Test
    void aBinaryResponseStaysBytesAndAnErrorStatusIsRefused() {
        // With an octet-stream reply the result stays a byte array, whose first 10 bytes are the
        // echoed request line GET /echo and a newline.
        Object body = Bots.run("<var-def name='r'><http-extended url='" + url + "'><http-header-extended name='X-Reply-Type'>"
                + "application/octet-stream</http-header-extended></http-extended></var-def>").getContext().getVar("r").getWrappedObject();
        assertArrayEquals("GET /echo\n".getBytes(UTF_8), Arrays.copyOf((byte[]) body, 10));
        // The /none path gets an error status from the server, which http-extended turns into
        // HttpException.
        assertThrows(HttpException.class, () -> send("url='" + url.replace("echo", "none") + "'", ""));
    }
}
