/*
 * Tests the datastore elements against an in-memory H2 database that the bots and the test's own
 * JDBC queries both reach through the same URL. startControlTower starts a Control Tower server
 * once with that database's settings and keeps its address as a property line. run passes that
 * line, plus the connection settings, to every bot, and query reads the tables directly to check
 * what the bots wrote. The database is shared by all tests for the life of the JVM, so each test
 * uses its own datastore names. Expected table names are the datastore name trimmed, lower-cased
 * and prefixed with ds_.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.DataStoreTransaction;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.exception.InvalidDateFormatException;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.service.DatabaseDataStoreServiceFactory;
import com.dorsadex.utils.security.DatabaseProperties;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.webharvest.exception.BaseException;
import org.webharvest.runtime.Scraper;

import standin.Bots;
import standin.ControlTowerServer;

class DataStoreTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so rows a bot
     * wrote are still there when query connects. DATABASE_TO_LOWER makes unquoted names lower
     * case, which the information_schema filters on ds_ names rely on.
     */
    private static final String URL = "jdbc:h2:mem:datastore;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
    /**
     * Holds a whole property line rather than a bare URL, so it can be passed as-is among the bot
     * properties.
     */
    private static String controlTower;

    @BeforeAll
    static void startControlTower() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("datastore.url", URL);
        properties.setProperty("datastore.username", "sa");
        properties.setProperty("datastore.password", "");
        // Port 0 lets the system choose a free port, and the real one is read back from the
        // started server's address.
        controlTower = "ct.integration.api.url=http://127.0.0.1:" + ControlTowerServer.start(0, properties).getAddress().getPort();
    }

    private static Scraper run(String body, String... properties) {
        // Every bot gets the Control Tower line and the same database settings first, and any
        // extra property lines are appended after them.
        List<String> lines = new ArrayList<>(List.of(controlTower, "datastore.url=" + URL, "datastore.username=sa", "datastore.password="));
        lines.addAll(List.of(properties));
        return Bots.run(body, lines.toArray(new String[0]));
    }

    /** Rows of the query, columns joined by ",", rows by ";". */
    private static String query(String sql) throws Exception {
        // Opens a fresh connection per call, which is closed together with the result set. JDBC
        // columns count from 1, and a NULL column shows up as the text null through String.join.
        try (Connection connection = DriverManager.getConnection(URL, "sa", "");
             ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            List<String> rows = new ArrayList<>();
            while (resultSet.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.add(resultSet.getString(i));
                }
                rows.add(String.join(",", row));
            }
            return String.join(";", rows);
        }
    }

    @Test
    void createDatastoreInsideAConnectionMakesTheTableWithTypedColumns() throws Exception {
        // ' Shop Items ' becomes ds_shop_items, with spaces turned into underscores. An id bigint
        // column comes first, column names are lower-cased, and the unknown type money ends up as
        // character varying, like the untyped Title.
        Bots.run("<datastore-connection url='" + URL + "' username='sa' password=''><create-datastore name=' Shop Items '>"
                + "<datastore-column name='Title'/><datastore-column name='qty' type='integer'/><datastore-column name='added' type='DATE'/>"
                + "<datastore-column name='at' type='timestamp'/><datastore-column name='odd' type='money'/></create-datastore></datastore-connection>", controlTower);
        assertEquals("id,bigint;title,character varying;qty,integer;added,date;at,timestamp;odd,character varying",
                query("SELECT column_name, data_type FROM information_schema.columns WHERE table_name = 'ds_shop_items' ORDER BY ordinal_position"));
    }

    @Test
    void createDatastoreRefusesBlankAndInvalidNames() {
        String column = "<datastore-column name='a'/></create-datastore>";
        // Blank names, characters other than letters, digits, underscore and space, and lengths
        // over 100 are each refused. The messages are compared exactly, so rewording them breaks
        // these asserts.
        assertEquals("Data Store name is blank!", assertThrows(BaseException.class, () -> run("<create-datastore name=' '>" + column)).getMessage());
        assertEquals("Invalid DataStore name 'a-b'. Name should contain only alphanumeric, underscore and space symbols.",
                assertThrows(BaseException.class, () -> run("<create-datastore name='a-b'>" + column)).getMessage());
        assertEquals("Invalid DataStore name '" + "x".repeat(101) + "'. Name cannot be longer than 100 symbols.",
                assertThrows(BaseException.class, () -> run("<create-datastore name='" + "x".repeat(101) + "'>" + column)).getMessage());
        assertEquals("Column name is blank", assertThrows(BaseException.class, () -> run("<create-datastore name='c'><datastore-column name=' '/></create-datastore>")).getMessage());
        // insert-datastore does not check the name: the Control Tower refuses it
        assertEquals("Failed to create Data Store a-b", assertThrows(BaseException.class,
                () -> run("<insert-datastore datastore-name='a-b' create='true' json-value-map='{\"a\":\"1\"}'/>")).getMessage());
    }

    @Test
    void insertDatastoreFromABodyMapAJsonMapAndATypedRowReturnsTheIds() {
        // ' Who ' is trimmed to match the existing who column, and INTEGER 3.9 is stored as 3. The
        // DATE and TIMESTAMP values are parsed with the format given next to each.
        String typedRow = "{\"values\":[{\"columnName\":\" Who \",\"value\":\"cy\"},{\"columnName\":\"qty\",\"columnType\":\"INTEGER\",\"value\":3.9},"
                + "{\"columnName\":\"dated\",\"columnType\":\"DATE\",\"value\":\"06/05/2024\",\"format\":\"dd/MM/yyyy\"},"
                + "{\"columnName\":\"at\",\"columnType\":\"TIMESTAMP\",\"value\":\"2024-05-06 07:08\",\"format\":\"yyyy-MM-dd HH:mm\"}]}";
        // Three insert forms go into one table: a script returning a map, a json-value-map
        // attribute, and a JSON body of typed values. The third brings the new columns qty, dated
        // and at. Rows written before qty existed, and the last insert's null qty, all read back
        // as 0.
        Scraper scraper = run("<var-def name='a'><insert-datastore datastore-name='orders' create='true'>"
                + "<script>m = new java.util.LinkedHashMap(); m.put(\"Who\", \"ann\"); return m;</script></insert-datastore></var-def>"
                + "<var-def name='b'><insert-datastore datastore-name='orders' json-value-map='{\"who\":\"bob\"}'/></var-def>"
                + "<var-def name='c'><insert-datastore datastore-name='orders' create='true'>" + typedRow + "</insert-datastore></var-def>"
                + "<insert-datastore datastore-name='orders'>{\"values\":[{\"columnName\":\"qty\",\"columnType\":\"INTEGER\",\"value\":null}]}</insert-datastore>"
                + "<var-def name='rows'><datastore name='orders'>SELECT who, qty, CAST(dated AS VARCHAR) d, CAST(at AS VARCHAR) t FROM {datastore} ORDER BY id</datastore></var-def>");
        // Each insert-datastore used as a value returns the id of the row it inserted, here 1, 2
        // and 3 in a fresh table.
        assertEquals("1 2 3", Bots.var(scraper, "a") + " " + Bots.var(scraper, "b") + " " + Bots.var(scraper, "c"));
        // Null columns are left out of each row's JSON, and the aliases d and t become the keys.
        assertEquals("[{\"who\":\"ann\",\"qty\":0}, {\"who\":\"bob\",\"qty\":0}, {\"who\":\"cy\",\"qty\":3,\"d\":\"2024-05-06\",\"t\":\"2024-05-06 07:08:00\"}, {\"qty\":0}]",
                Bots.var(scraper, "rows"));
    }

    @Test
    void insertDatastoreRefusesABlankMapAndADateWithoutFormat() throws Exception {
        // A blank json-value-map fails before any table is made, even with create='true', as the
        // count query then shows.
        assertEquals("Values is empty!", assertThrows(BaseException.class,
                () -> run("<insert-datastore datastore-name='blank' create='true' json-value-map=' '/>")).getMessage());
        assertEquals("0", query("SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 'ds_blank'"));
        // A DATE value with no format field is refused with InvalidDateFormatException.
        assertThrows(InvalidDateFormatException.class, () -> run("<insert-datastore datastore-name='dates' create='true'>"
                + "{\"values\":[{\"columnName\":\"day\",\"columnType\":\"DATE\",\"value\":\"06/05/2024\"}]}</insert-datastore>"));
    }

    @Test
    void datastoreQueriesReturnRowsAndCountsAndAreAuditedOnlyWhenAuditIsEnabled() throws Exception {
        // %1$s lets one template put the same datastore name into all three inserts.
        String inserts = "<insert-datastore datastore-name='%1$s' create='true' json-value-map='{\"n\":\"a\",\"q\":\"1\"}'/>"
                + "<insert-datastore datastore-name='%1$s' json-value-map='{\"n\":\"b\",\"q\":\"2\"}'/>"
                + "<insert-datastore datastore-name='%1$s' json-value-map='{\"n\":\"c\",\"q\":\"3\"}'/>";
        // max='2' caps the rows returned, ' stock ' is trimmed and ${min} is filled in before the
        // query runs. UPDATE and DELETE, in either case, return the number of rows changed instead
        // of rows.
        Scraper scraper = run(String.format(inserts, "stock") + "<var-def name='min'>1</var-def>"
                + "<var-def name='first'><datastore name='stock' max='2'>SELECT n FROM {datastore} ORDER BY id</datastore></var-def>"
                + "<var-def name='above'><datastore name=' stock '>SELECT n FROM {datastore} WHERE q > ${min} ORDER BY id</datastore></var-def>"
                + "<var-def name='updated'><datastore name='stock'>UPDATE {datastore} SET n = 'x' WHERE q > 1</datastore></var-def>"
                + "<var-def name='deleted'><datastore name='stock'>delete from {datastore} where n = 'x'</datastore></var-def>",
                "webharvest.datastore.audit.enabled=true");
        assertEquals("[{\"n\":\"a\"}, {\"n\":\"b\"}]", Bots.var(scraper, "first"));
        assertEquals("[{\"n\":\"b\"}, {\"n\":\"c\"}]", Bots.var(scraper, "above"));
        assertEquals("2 2", Bots.var(scraper, "updated") + " " + Bots.var(scraper, "deleted"));
        // With audit enabled, each insert adds an INSERT_ROW entry and the update and delete add
        // MODIFY_ROW and DELETE_ROW with their changed-row count of 2, all under user TOWER. The
        // two SELECT queries add no entry.
        assertEquals("INSERT_ROW,1,TOWER;INSERT_ROW,1,TOWER;INSERT_ROW,1,TOWER;MODIFY_ROW,2,TOWER;DELETE_ROW,2,TOWER",
                query("SELECT action, modified_rows, user_name FROM data_store_audit WHERE data_store_name = 'stock' ORDER BY id"));

        // Without the audit property, nothing reaches data_store_audit, not even for a delete.
        run(String.format(inserts, "quiet") + "<datastore name='quiet'>DELETE FROM {datastore}</datastore>");
        assertEquals("0", query("SELECT COUNT(*) FROM data_store_audit WHERE data_store_name = 'quiet'"));
    }

    @Test
    void datastoreTransactionCommitsItsBodyAndCommitTransactionCommitsById() throws Exception {
        // The datastore-transaction body is committed when the element ends. Statements given
        // transaction-id='t1' share one transaction, which commit-transaction with that id
        // commits, so both the byId insert and its update land.
        run("<insert-datastore datastore-name='ledger' create='true' json-value-map='{\"e\":\"setup\"}'/>"
                + "<datastore-transaction isolation='SERIALIZABLE'><insert-datastore datastore-name='ledger' json-value-map='{\"e\":\"body\"}'/>"
                + "<datastore name='ledger'>UPDATE {datastore} SET e = 'body2' WHERE e = 'body'</datastore></datastore-transaction>"
                + "<insert-datastore datastore-name='ledger' transaction-id='t1' json-value-map='{\"e\":\"byId\"}'/>"
                + "<datastore name='ledger' transaction-id='t1'>UPDATE {datastore} SET e = 'byId2' WHERE e = 'byId'</datastore>"
                + "<commit-transaction transaction-id='t1'/>");
        assertEquals("setup;body2;byId2", query("SELECT e FROM ds_ledger ORDER BY id"));
    }

    @Test
    void aFailingStatementLeavesNothingCommittedAndOpenTransactionsAreClosedAtTheEnd() throws Exception {
        run("<insert-datastore datastore-name='journal' create='true' json-value-map='{\"e\":\"setup\"}'/>");
        // The failing INSERT rolls back the insert before it in the same transaction, so 'lost'
        // never appears.
        assertThrows(BaseException.class, () -> run("<datastore-transaction id='t2'>"
                + "<insert-datastore datastore-name='journal' json-value-map='{\"e\":\"lost\"}'/>"
                + "<datastore name='journal'>INSERT INTO no_such_table VALUES (1)</datastore></datastore-transaction>"));
        // An insert under a transaction-id that is never committed is not kept, and its connection
        // is found closed once the run ends.
        Scraper scraper = run("<insert-datastore datastore-name='journal' transaction-id='open' json-value-map='{\"e\":\"uncommitted\"}'/>");
        assertEquals("setup", query("SELECT e FROM ds_journal ORDER BY id"));
        @SuppressWarnings("unchecked")
        Map<String, DataStoreTransaction> open = (Map<String, DataStoreTransaction>) scraper.getContext().getVar("databaseTransactions").getWrappedObject();
        assertTrue(open.get("open").getConnection().isClosed());
        // Isolation names are case-sensitive: the upper-case SERIALIZABLE worked above, while
        // lower-case serializable throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> run("<datastore-transaction isolation='serializable'/>"));
        // The pool is found by the same user, password and URL the bots used. No connection may
        // still be checked out after the failures and the uncommitted transaction.
        assertEquals(0, ((HikariDataSource) DatabaseDataStoreServiceFactory.getInstance().getDataSource(new DatabaseProperties("sa", "", URL)))
                .getHikariPoolMXBean().getActiveConnections());
    }
}
