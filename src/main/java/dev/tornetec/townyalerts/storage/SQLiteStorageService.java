/*
 * Supplies the SQLite connection and table definition to the JDBC storage base class, opening a
 * fresh connection to a file resolved under the data folder for each operation.
 */
package dev.tornetec.townyalerts.storage;

import dev.tornetec.townyalerts.config.StorageConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/** Local SQLite strategy using per-operation connections and a bounded busy timeout. */
public final class SQLiteStorageService extends JdbcStorageService {
    private final Path file;

    public SQLiteStorageService(StorageConfig config, Path dataFolder) {
        super(config);
        this.file = config.resolveSqlite(dataFolder);
    }

    @Override
    protected Connection open() throws SQLException {
        // Creating the parent directories before each connect recreates a missing folder; an I/O
        // failure surfaces as SQLException like other connection errors.
        try {Files.createDirectories(file.getParent());} catch (IOException e) {throw new SQLException("Cannot prepare SQLite storage directory", e);}
        Properties p = new Properties();
        // The configured timeout in milliseconds becomes SQLite's busy timeout, bounding the wait
        // on a locked database.
        p.setProperty("busy_timeout", String.valueOf(config.connectionTimeoutMs()));
        return DriverManager.getConnection("jdbc:sqlite:" + file, p);
    }

    @Override
    protected String createEventsSql() {
        // UNIQUE(server_id,event_key) matches the in-memory key, so one event per server cannot be
        // inserted twice.
        return "CREATE TABLE IF NOT EXISTS townyalerts_events (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "event_key TEXT NOT NULL,server_id TEXT NOT NULL,event_type TEXT NOT NULL,occurred_at INTEGER NOT NULL,"
                + "town_name TEXT,nation_name TEXT,mayor_name TEXT,amount REAL,payload TEXT,created_at INTEGER NOT NULL,"
                + "UNIQUE(server_id,event_key))";
    }

    @Override
    public String description() {return config.sqliteFile();}
}
