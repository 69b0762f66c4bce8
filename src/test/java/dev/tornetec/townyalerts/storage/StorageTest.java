/*
 * Checks the history back-ends, mostly against a MariaDB server at HOST on port 3306, database
 * test, user root with an empty password. Before every test both tables are dropped, so each run
 * starts without a schema. The plug-in runs through StandIn with the MARIADB edits, or
 * JdbcStorageService is built directly from config(). The tests cover stored rows, a password kept
 * out of the log, memory storage and disabled history, claims per cycle, duplicate keys, the
 * schema version check, verify-only mode and retention.
 */
package dev.tornetec.townyalerts.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tornetec.townyalerts.StandIn;
import dev.tornetec.townyalerts.config.StorageConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {
    /**
     * The townyalerts.test.mariadb.host system property can point the tests at another host.
     */
    private static final String HOST = System.getProperty("townyalerts.test.mariadb.host", "127.0.0.1");
    /**
     * Text pairs for StandIn.start that switch the shipped storage section to mariadb on HOST,
     * with database test and user root.
     */
    private static final String[] MARIADB = {"type: sqlite", "type: mariadb", "host: localhost", "host: " + HOST,
            "database: townyalerts", "database: test", "username: townyalerts", "username: root"};
    @TempDir Path root;

    @BeforeEach
    void emptyDatabase() throws SQLException {
        // This runs before every test, including those that use SQLite or memory, so each test
        // needs the MariaDB server to be reachable.
        sql("DROP TABLE IF EXISTS townyalerts_events, townyalerts_schema");
    }

    @Test
    void mariadbGetsTheRowsOfEachEvent() throws Exception {
        try (StandIn s = StandIn.start(root, MARIADB)) {
            String out = s.run("townyalerts storage", "towny newday 5 6", "towny bankrupt Alpha m1 North -2 3", "towny ruin Beta m2 - 0");
            assertTrue(out.contains("Storage type: MARIADB\nStorage state: READY\nServer ID: default\nStorage target: mariadb://"), out);
        }
        // Rows are read after the try block closes the plug-in; the new day stores its first
        // number, 5, as 5.0.
        assertEquals(List.of("NEW_DAY null null null 5.0", "TOWN_BANKRUPTCY Alpha North m1 -2.0", "TOWN_RUINED Beta null m2 null"),
                rows("SELECT event_type,town_name,nation_name,mayor_name,amount FROM townyalerts_events ORDER BY id"));
    }

    @Test
    void wrongPasswordFailsWithoutShowingIt() throws Exception {
        List<String> edits = new ArrayList<>(List.of(MARIADB));
        // connect() logs in as root with an empty password, so this password is wrong for the
        // server.
        edits.addAll(List.of("password: \"\"", "password: \"hunter2\""));
        StandIn s = StandIn.start(root, edits.toArray(String[]::new));
        // The failed connection test leaves the storage state at ERROR.
        assertTrue(s.run("townyalerts storage test", "townyalerts storage").contains("Storage state: ERROR"));
        s.close();
        assertTrue(s.output().contains("Storage connection test failed (MARIADB)"), s.output());
        // The password must not appear anywhere in the captured output.
        assertFalse(s.output().contains("hunter2"));
    }

    @Test
    void memoryKeepsNothingOnDiskAndSqliteKeepsWhatHistoryAllows() throws Exception {
        StandIn s = StandIn.start(root, "type: sqlite", "type: memory");
        // Memory storage reports DISABLED, yet its connection test succeeds.
        assertTrue(s.run("towny newday 1 1", "townyalerts storage test", "townyalerts storage")
                .contains("Storage type: MEMORY\nStorage state: DISABLED"));
        s.close();
        assertTrue(s.output().contains("Storage connection test successful (MEMORY)."));
        assertFalse(Files.exists(root.resolve("plugins/TownyAlerts/townyalerts.db")));
        // A new start on the same root rewrites config.yml from the resource, so storage is back
        // to sqlite but history is off; the alert is still posted.
        try (StandIn h = StandIn.start(root, "history-enabled: true", "history-enabled: false")) {
            assertTrue(h.run("towny ruin Beta m - 0").contains("**Town ruined**"));
        }
        // Reads the database file under root; with nothing stored it is absent and the list is
        // empty.
        assertEquals(List.of(), s.rows());
    }

    @Test
    void claimAnswersOncePerCycleAndNotNearANewDay() throws Exception {
        try (StandIn s = StandIn.start(root)) {
            // Stores a new day near now, which later claims are measured against.
            s.run("towny newday 1 1");
            Instant now = Instant.now();
            // Sixty seconds ago lies within the 120000 ms tolerance of the stored new day, so the
            // claim is refused.
            assertFalse(claim(s, now.minusSeconds(60)));
            // An hour ago is far from any stored new day, so the first claim is granted and the
            // same cycle is refused the second time.
            assertTrue(claim(s, now.minusSeconds(3600)));
            assertFalse(claim(s, now.minusSeconds(3600)));
        }
    }

    @Test
    void mariadbKeepsOneRowPerKeyAndGuardsItsSchema() throws Exception {
        JdbcStorageService service = new JdbcStorageService(config(true, 0));
        service.initialize();
        // The same event is stored twice; the second store returns false because its server id and
        // key already exist.
        StorageEvent event = StorageEventFactory.missedNewDay("default", Instant.ofEpochMilli(1000));
        assertTrue(service.store(event));
        assertFalse(service.store(event));
        // Changing the recorded schema version to 2 makes the next initialize throw and leaves the
        // state at ERROR.
        sql("UPDATE townyalerts_schema SET version = 2");
        assertThrows(SQLException.class, service::initialize);
        assertEquals(StorageState.ERROR, service.state());
    }

    @Test
    void verifyOnlyModeFailsOnAnEmptyDatabase() {
        // With auto-create off and the tables dropped, verification finds no schema and fails.
        JdbcStorageService service = new JdbcStorageService(config(false, 0));
        assertThrows(SQLException.class, service::initialize);
        assertEquals(StorageState.ERROR, service.state());
    }

    @Test
    void retentionDeletesOldRowsAtStart() throws Exception {
        JdbcStorageService service = new JdbcStorageService(config(true, 30));
        service.initialize();
        service.store(StorageEventFactory.missedNewDay("default", Instant.ofEpochMilli(1000)));
        service.store(StorageEventFactory.missedNewDay("default", Instant.ofEpochMilli(2000)));
        // created_at 0 makes the first row older than any 30-day cutoff, so the next initialize
        // deletes it and keeps the row at 2000.
        sql("UPDATE townyalerts_events SET created_at = 0 WHERE occurred_at = 1000");
        service.initialize();
        assertEquals(List.of("2000"), rows("SELECT occurred_at FROM townyalerts_events"));
    }

    private static boolean claim(StandIn s, Instant expected) throws Exception {
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        // The answer arrives through a callback, possibly on another thread; get waits up to 5
        // seconds and throws TimeoutException if none comes.
        s.plugin.storage().claim(StorageEventFactory.missedNewDay("default", expected), 120_000L, answer::complete);
        return answer.get(5, TimeUnit.SECONDS);
    }

    /**
     * Builds the storage section directly; every key not set here, such as port 3306, takes its
     * default.
     */
    private static StorageConfig config(boolean autoCreate, int retentionDays) {
        YamlConfiguration c = new YamlConfiguration();
        c.set("type", "mariadb");
        c.set("host", HOST);
        c.set("database", "test");
        c.set("username", "root");
        c.set("auto-create-tables", autoCreate);
        c.set("retention-days", retentionDays);
        return StorageConfig.from(c);
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://" + HOST + ":3306/test", "root", "");
    }

    private static void sql(String statement) throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.executeUpdate(statement);
        }
    }

    private static List<String> rows(String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = connect(); ResultSet r = c.createStatement().executeQuery(query)) {
            int columns = r.getMetaData().getColumnCount();
            while (r.next()) {
                StringBuilder row = new StringBuilder();
                // Columns are joined with single spaces, and getObject makes a NULL print as
                // "null".
                for (int i = 1; i <= columns; i++) row.append(i > 1 ? " " : "").append(r.getObject(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
