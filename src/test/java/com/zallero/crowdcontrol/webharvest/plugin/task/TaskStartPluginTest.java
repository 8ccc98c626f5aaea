/*
 * Runs task-start bots against a local control tower and checks the JSON body it sends, along with
 * how each kind of refused answer becomes an exception. Each run goes through Bots, and its URL
 * comes from the ct.integration.api.url run property. The author and tenant come from the run's
 * own credentials, not from the element. The server started once in startControlTower is shared by
 * every test. The 503 case spins up its own throwaway server.
 */
package com.zallero.crowdcontrol.webharvest.plugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.HttpClientErrorException;
import org.webharvest.exception.PluginException;

import standin.Bots;
import standin.ControlTowerServer;

class TaskStartPluginTest {

    /**
     * Written in UUID form so the control tower accepts it; the refusal test passes "c-1" instead
     * to get the server's "not a UUID" error.
     */
    private static final String CAMPAIGN = "4f1c2a9e-2f7b-4a59-9a53-0c2b8d7e1f11";
    private static String controlTower;

    @BeforeAll
    static void startControlTower() throws Exception {
        // These credentials match the user.username and user.password that Bots writes into every
        // run, so runs log in unless a test overrides the password.
        Properties properties = new Properties();
        properties.setProperty("user.username", "bot");
        properties.setProperty("user.password", "secret");
        // The port is read back from the started server, so the URL points at whatever port it
        // actually bound instead of a fixed one.
        controlTower = "http://127.0.0.1:" + ControlTowerServer.start(0, properties).getAddress().getPort();
    }

    /**
     * Wraps task-start in a var-def so the plug-in's result can be read back as the variable
     * "task". The URL and campaign are the only inputs that vary.
     */
    private static String start(String url, String campaign) {
        return Bots.var(Bots.run("<var-def name='task'><task-start campaign-uuid='" + campaign + "' main-data='a;b'/></var-def>",
                "ct.integration.api.url=" + url), "task");
    }

    @Test
    void taskStartSendsTheGivenAttributesWithEncodedDataAndTheUserAsAuthor() {
        // The attribute texts are converted to typed JSON values: 'off' gives false, 'yes' gives
        // true, '10' gives the number 10 and '2.5' gives 2.5.
        String task = Bots.var(Bots.run("<var-def name='task'><task-start campaign-uuid='" + CAMPAIGN + "' main-data='a;b' gold-data='g'"
                + " qualification-run='off' skip-bad-lines='yes' block-size='10' gold-percentage='2.5' file-separator=';'/></var-def>",
                "ct.integration.api.url=" + controlTower), "task");
        // main-data 'a;b' arrives as YTti and gold-data 'g' as Zw==. "bot" and "tenant-1" are the
        // user.username and user.tenant_id from Bots' default properties.
        assertEquals("{\"campaignUuid\":\"" + CAMPAIGN + "\",\"mainData\":\"YTti\",\"qualificationRun\":false,\"fileSeparator\":\";\","
                + "\"blockSize\":10,\"skipBadLines\":true,\"goldData\":\"Zw==\",\"goldPercentage\":2.5,\"author\":\"bot\",\"tenantId\":\"tenant-1\"}", task);
    }

    @Test
    void aRefusedTaskFailsWithTheDetailedMessageOrElseWithTheClientError() {
        assertEquals("Failed to start task : \"campaignUuid is not a UUID\"",
                assertThrows(PluginException.class, () -> start(controlTower, "c-1")).getMessage());
        // The later user.password=wrong line overrides the default "secret", because
        // Properties.load keeps the last value for a key. With no var-def around it, the exception
        // comes straight out of Bots.run.
        assertEquals("Failed to start task : \"Bad credentials\"", assertThrows(PluginException.class, () -> Bots.run(
                "<task-start campaign-uuid='" + CAMPAIGN + "' main-data='a'/>", "ct.integration.api.url=" + controlTower, "user.password=wrong")).getMessage());
        // a 4xx without an error body: no such API under this path
        assertEquals(404, assertThrows(HttpClientErrorException.class, () -> start(controlTower + "/elsewhere", CAMPAIGN)).getStatusCode().value());
    }

    @Test
    void anotherNon2xxAnswerFailsWithItsStatusAndBody() throws Exception {
        // Backlog 0 lets the JDK pick its default. Every path on this server answers the same way.
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        busy.createContext("/", exchange -> {
            // The declared length 4 matches the four bytes of "busy" written next.
            exchange.sendResponseHeaders(503, 4);
            exchange.getResponseBody().write("busy".getBytes());
            exchange.close();
        });
        busy.start();
        try {
            // A non-2xx answer other than the 4xx cases above produces a message carrying the
            // campaign, the status code with its reason phrase, and the raw body.
            assertEquals("Failed to start run for campaignUuid = " + CAMPAIGN + ", response code = 503 SERVICE_UNAVAILABLE, response = busy",
                    assertThrows(PluginException.class, () -> start("http://127.0.0.1:" + busy.getAddress().getPort(), CAMPAIGN)).getMessage());
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            busy.stop(0);
        }
    }
}
