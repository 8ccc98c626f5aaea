package com.zallero.crowdcontrol.webharvest.plugin.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.config.Config;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.webharvest.runtime.Scraper;
import standin.Bots;

class ObjectPoolPluginTest {

    private static final String LOGINS = "<script>l = new ArrayList(); l.add(Collections.singletonMap(\"login\", \"alice\"));"
            + " l.add(Collections.singletonMap(\"login\", \"bob\")); l;</script>";
    private static final String ONE = "<script>Collections.singletonList(Collections.singletonMap(\"id\", \"x\"))</script>";
    private static final String FAST = "webharvest.pool.sleep_between_checks.millis=20\nwebharvest.pool.default_wait_timeout.seconds=20";

    private static String pool(String attributes, String list, String body) {
        return "<pool " + attributes + "><list>" + list + "</list><body>" + body + "</body></pool>";
    }

    @Test
    void bodySeesTheBorrowedItemWhichIsReturnedAndTheEarlierValueRestored() {
        Scraper scraper = Bots.run("<var-def name='account'>earlier</var-def>"
                + pool("key='logins' item='account'", LOGINS, "<var-def name='first'><template>${account.get(\"login\")}</template></var-def>")
                + pool("key='logins' wait-timeout='0'", LOGINS, "<var-def name='second'><template>${poolableObject.get(\"login\")}</template></var-def>"));
        assertEquals("alice", Bots.var(scraper, "first"));
        assertEquals("alice", Bots.var(scraper, "second"));
        assertEquals("earlier", Bots.var(scraper, "account"));
    }

    @Test
    void aSecondRunWaitsUntilTheFirstReturnsTheObject() throws Exception {
        competingRuns(FAST);
    }

    private static void competingRuns(String... properties) throws Exception {
        System.setProperty("pool.held", "no");
        Thread first = new Thread(() -> Bots.run(pool("key='one'", ONE, "<script>System.setProperty(\"pool.held\", \"yes\");"
                + " Thread.sleep(700); System.setProperty(\"pool.held\", \"returned\");</script>"), properties));
        first.start();
        for (int i = 0; i < 1000 && !"yes".equals(System.getProperty("pool.held")); i++) {
            Thread.sleep(20);
        }
        Scraper second = Bots.run(pool("key='one' item='o'", ONE, "<var-def name='seen'><script>System.getProperty(\"pool.held\") + o.get(\"id\")</script></var-def>"), properties);
        first.join();
        assertEquals("returnedx", Bots.var(second, "seen"));
    }

    @Test
    void waitTimeoutEmptyPoolAndPollingInterval() {
        String failing = pool("key='two'", ONE, pool("key='two' wait-timeout='50'", ONE, ""));
        assertTrue(ExceptionUtils.getRootCauseMessage(assertThrows(RuntimeException.class, () -> Bots.run(failing, FAST)))
                .contains("Exceeded waiting threshold for pool two"));
        // the outer pool returned its object although its body failed
        Bots.run(pool("key='two' wait-timeout='0'", ONE, ""));
        assertTrue(ExceptionUtils.getRootCauseMessage(assertThrows(RuntimeException.class,
                () -> Bots.run(pool("key='none'", "", ""))))
                .contains("Empty pool 'none'"));

        // while waiting, the list is read again once the polling interval has passed, and only then
        String growing = "<script>reads++; l = new ArrayList(); l.add(\"a\"); if (reads > 2) l.add(\"b\"); l;</script>";
        String nested = "<script>reads = 0;</script>" + pool("key='three' item='a' convert-to-map='no'", growing,
                pool("key='three' item='b' convert-to-map='no' wait-timeout='500' %s", growing, "<var-def name='inner'><template>${b}</template></var-def>"));
        assertEquals("b", Bots.var(Bots.run(String.format(nested, "polling-interval='0'"), FAST), "inner"));
        assertThrows(RuntimeException.class, () -> Bots.run(String.format(nested, ""), FAST));
    }

    @Test
    void convertsBeansAndExcelRowsToMapsUnlessTurnedOff(@TempDir Path dir) throws Exception {
        Path xlsx = dir.resolve("rows.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(xlsx)) {
            Sheet sheet = workbook.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("login");
            sheet.createRow(1).createCell(0).setCellValue("carol");
            workbook.write(out);
        }
        String values = "<script>hit_submission_data_item.getItemValueList()</script>";
        String show = "<var-def name='%s'><script>v instanceof Map ? new TreeMap(v).toString() : v.getClass().getSimpleName()</script></var-def>";
        Scraper scraper = Bots.run(pool("key='beans' item='v'", values, String.format(show, "bean"))
                + pool("key='beans' item='v' convert-to-map='false'", values, String.format(show, "kept"))
                + pool("key='rows' item='v'", "<excel-to-list><file type='binary' path='" + xlsx.toString().replace('\\', '/')
                + "'/></excel-to-list>", String.format(show, "row")), "item.value.city=Oslo");
        assertEquals("{name=city, value=Oslo}", Bots.var(scraper, "bean"));
        assertEquals("HitSubmissionDataItemValueDto", Bots.var(scraper, "kept"));
        assertEquals("{login=carol}", Bots.var(scraper, "row"));
    }

    @Test
    void distributedPoolIsSharedThroughHazelcast() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Config config = new Config().setClusterName("pool-test");
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.socket.bind.any", "false");
        NetworkConfig network = config.getNetworkConfig().setPort(port).setPortAutoIncrement(false);
        network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        network.getJoin().getMulticastConfig().setEnabled(false);
        network.getJoin().getAutoDetectionConfig().setEnabled(false);
        HazelcastInstance member = Hazelcast.newHazelcastInstance(config);
        resetProcessor();
        try {
            String settings = FAST + "\nwebharvest.pool.distributed=true\nwebharvest.pool.hazelcast.cluster_name=pool-test"
                    + "\nwebharvest.pool.hazelcast.address=127.0.0.1:" + port;
            // an object another machine holds is not lent
            member.getMap("objectPoolCache").put("one", new HashMap<>(Map.of(Map.of("id", "x"), "other-machine")));
            assertThrows(RuntimeException.class, () -> Bots.run(pool("key='one' wait-timeout='0'", ONE, ""), settings));
            member.getMap("objectPoolCache").remove("one");
            competingRuns(settings);
            assertEquals(Map.of(), member.getMap("objectPoolCache").get("one"));
        } finally {
            HazelcastClient.shutdownAll();
            member.shutdown();
            resetProcessor();
        }
    }

    /** The processor is made once a JVM, local or distributed as the first run wants. */
    private static void resetProcessor() throws ReflectiveOperationException {
        var instance = ObjectPoolProcessor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
