/*
 * Persists alert events over JDBC and opens a new connection for every operation. initialize must
 * succeed before state reports READY: it creates or checks the schema tables, then deletes events
 * past the retention period. store inserts one row and treats a unique-key violation on server_id
 * and event_key as an already recorded event, returning false. Subclasses can override opening,
 * URL, table DDL, duplicate detection and cleanup.
 */
package dev.tornetec.townyalerts.storage;

import dev.tornetec.townyalerts.config.StorageConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.util.Arrays;
import java.util.Properties;

/** Shared JDBC flow; dialect-specific connection/table details are small strategy hooks. */
public class JdbcStorageService implements StorageService {
    protected final StorageConfig config;
    /**
     * Starts as ERROR so the service reads as not ready until initialize finishes; volatile so a
     * value set by initialize is seen by other threads.
     */
    private volatile StorageState state = StorageState.ERROR;

    public JdbcStorageService(StorageConfig config) {this.config = config;}

    @Override
    public StorageType type() {return config.type();}

    @Override
    public StorageState state() {return state;}

    @Override
    public String description() {return config.safeDescription();}

    protected Connection open() throws SQLException {
        // The resolved password array is zeroed in the finally block whether or not the connection
        // opens.
        char[] password = config.resolvePassword(System::getenv);
        try {
            Properties p = new Properties();
            p.setProperty("user", config.username());
            p.setProperty("password", new String(password));
            p.setProperty("connectTimeout", String.valueOf(config.connectionTimeoutMs()));
            return DriverManager.getConnection(url(), p);
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    protected String url() {
        // With SSL on, verify-full is used, which checks the server certificate and host name;
        // with SSL off, TLS is disabled.
        return "jdbc:mariadb://" + config.host() + ":" + config.port() + "/" + config.database()
                + "?sslMode=" + (config.ssl() ? "verify-full" : "disable")
                + "&connectTimeout=" + config.connectionTimeoutMs();
    }

    @Override
    public void initialize() throws Exception {
        try (Connection c = open()) {
            // With auto-creation off nothing is created; a missing table makes the checks throw,
            // so initialize fails.
            if (config.autoCreateTables()) migrate(c);
            else verifySchema(c);
            cleanup(c);
            state = StorageState.READY;
        } catch (Exception e) {
            // Any failure, cleanup included, leaves the state ERROR and is rethrown.
            state = StorageState.ERROR;
            throw e;
        }
    }

    protected void migrate(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS townyalerts_schema (version INTEGER NOT NULL)");
        }
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT version FROM townyalerts_schema")) {
            // An empty schema table gets version 1; a stored version above 1 aborts, while 1 or
            // lower passes unchanged.
            if (!r.next()) try (PreparedStatement p = c.prepareStatement("INSERT INTO townyalerts_schema(version) VALUES (?)")) {p.setInt(1, 1); p.executeUpdate();}
            else if (r.getInt(1) > 1) throw new SQLException("Database schema is newer than this plugin");
        }
        try (Statement s = c.createStatement()) {s.executeUpdate(createEventsSql());}
    }

    protected String createEventsSql() {
        // The unique key on server_id and event_key makes a second insert of the same event fail,
        // which store turns into false.
        return "CREATE TABLE IF NOT EXISTS townyalerts_events (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                + "event_key VARCHAR(191) NOT NULL,server_id VARCHAR(64) NOT NULL,event_type VARCHAR(32) NOT NULL,"
                + "occurred_at BIGINT NOT NULL,town_name VARCHAR(255),nation_name VARCHAR(255),mayor_name VARCHAR(255),"
                + "amount DOUBLE,payload TEXT,created_at BIGINT NOT NULL,UNIQUE KEY uq_townyalerts_event (server_id,event_key))";
    }

    private void verifySchema(Connection c) throws SQLException {
        // WHERE 1=0 returns no rows but still fails when the table or column does not exist.
        try (Statement s = c.createStatement()) {try (ResultSet ignored = s.executeQuery("SELECT version FROM townyalerts_schema")) {}}
        try (Statement s = c.createStatement()) {try (ResultSet ignored = s.executeQuery("SELECT event_key FROM townyalerts_events WHERE 1=0")) {}}
    }

    @Override
    public boolean store(StorageEvent e) throws SQLException {
        String sql = "INSERT INTO townyalerts_events(event_key,server_id,event_type,occurred_at,town_name,nation_name,mayor_name,amount,payload,created_at)"
                + " VALUES (?,?,?,?,?,?,?,?,?,?)";
        try (Connection c = open(); PreparedStatement p = c.prepareStatement(sql)) {
            p.setString(1, e.eventKey()); p.setString(2, e.serverId()); p.setString(3, e.eventType());
            p.setLong(4, e.occurredAt().toEpochMilli()); p.setString(5, e.townName()); p.setString(6, e.nationName());
            p.setString(7, e.mayorName());
            // A null amount becomes SQL NULL instead of failing on unboxing.
            if (e.amount() == null) p.setNull(8, Types.DOUBLE); else p.setDouble(8, e.amount());
            // created_at is the insertion time that cleanup compares against, separate from
            // occurred_at.
            p.setString(9, e.payload()); p.setLong(10, Instant.now().toEpochMilli());
            try {
                return p.executeUpdate() == 1;
            } catch (SQLException ex) {
                if (isDuplicate(ex)) return false;
                throw ex;
            }
        }
    }

    /**
     * SQLState 23000 and 23505 are the standard integrity and unique-violation codes; error code
     * 19 is SQLite's constraint error.
     */
    protected boolean isDuplicate(SQLException e) {return "23000".equals(e.getSQLState()) || "23505".equals(e.getSQLState()) || e.getErrorCode() == 19;}

    protected void cleanup(Connection c) throws SQLException {
        if (config.retentionDays() > 0) try (PreparedStatement p = c.prepareStatement("DELETE FROM townyalerts_events WHERE created_at < ?")) {
            // Example: retentionDays 30 deletes rows created more than 30 × 86400 = 2,592,000
            // seconds ago; zero or negative skips cleanup.
            p.setLong(1, Instant.now().minusSeconds(config.retentionDays() * 86400L).toEpochMilli());
            p.executeUpdate();
        }
    }

    @Override
    public void testConnection() throws SQLException {
        try (Connection c = open(); PreparedStatement p = c.prepareStatement("SELECT 1"); ResultSet r = p.executeQuery()) {
            if (!r.next() || r.getInt(1) != 1) throw new SQLException("Connectivity check returned an unexpected result");
        }
    }

    @Override
    public boolean containsEvent(String serverId, String eventKey) throws SQLException {
        try (Connection c = open(); PreparedStatement p = c.prepareStatement("SELECT 1 FROM townyalerts_events WHERE server_id=? AND event_key=?")) {
            p.setString(1, serverId); p.setString(2, eventKey);
            try (ResultSet r = p.executeQuery()) {return r.next();}
        }
    }

    @Override
    public boolean containsNewDayNear(String serverId, long timestamp, long tolerance) throws SQLException {
        try (Connection c = open(); PreparedStatement p = c.prepareStatement(
                "SELECT 1 FROM townyalerts_events WHERE server_id=? AND event_type='NEW_DAY' AND occurred_at BETWEEN ? AND ?")) {
            // The range is inclusive on both ends, in occurred_at's milliseconds: timestamp
            // 1,000,000 with tolerance 5,000 matches 995,000 to 1,005,000.
            p.setString(1, serverId); p.setLong(2, timestamp - tolerance); p.setLong(3, timestamp + tolerance);
            try (ResultSet r = p.executeQuery()) {return r.next();}
        }
    }
}
