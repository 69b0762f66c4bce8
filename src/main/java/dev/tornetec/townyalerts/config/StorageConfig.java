package dev.tornetec.townyalerts.config;

import dev.tornetec.townyalerts.storage.StorageType;

import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Storage settings from the storage section of config.yml.
 *
 * @param type storage back-end
 * @param serverId logical server id stored with each row
 * @param historyEnabled whether events are stored
 * @param sqliteFile SQLite file, relative to the data folder
 * @param host database host
 * @param port database port
 * @param database database name
 * @param username database user
 * @param password database password from the file, if any
 * @param passwordEnv environment variable that holds the password, if any
 * @param ssl whether the connection uses TLS
 * @param connectionTimeoutMs connection and busy timeout
 * @param autoCreateTables whether the schema is created, or only verified
 * @param retentionDays days rows are kept; 0 keeps every row
 */
public record StorageConfig(StorageType type, String serverId, boolean historyEnabled, String sqliteFile, String host,
                            int port, String database, String username, String password, String passwordEnv,
                            boolean ssl, int connectionTimeoutMs, boolean autoCreateTables, int retentionDays) {

    public static StorageConfig from(ConfigurationSection section) {
        ConfigurationSection c = section == null ? new YamlConfiguration() : section;
        String typeName = c.getString("type", "sqlite").trim().toUpperCase(Locale.ROOT);
        StorageType type;
        try {
            type = StorageType.valueOf(typeName);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("storage.type must be sqlite, mariadb, mysql or memory, not '" + typeName + "'");
        }
        String serverId = c.getString("server-id", "default").trim();
        if (serverId.isEmpty() || serverId.length() > 64) {
            throw new IllegalArgumentException("storage.server-id must be 1 to 64 characters");
        }
        StorageConfig config = new StorageConfig(type, serverId, c.getBoolean("history-enabled", true),
                c.getString("sqlite-file", "townyalerts.db"), c.getString("host", "localhost"), c.getInt("port", 3306),
                c.getString("database", "townyalerts"), c.getString("username", "townyalerts"),
                c.getString("password", ""), c.getString("password-env", ""), c.getBoolean("ssl", false),
                c.getInt("connection-timeout-ms", 5000), c.getBoolean("auto-create-tables", true),
                c.getInt("retention-days", 0));
        config.resolveSqlite(Path.of("data"));
        return config;
    }

    /** The SQLite file inside the data folder; a path that leaves the data folder is rejected. */
    public Path resolveSqlite(Path dataFolder) {
        Path base = dataFolder.toAbsolutePath().normalize();
        Path file = base.resolve(sqliteFile).normalize();
        if (!file.startsWith(base) || file.equals(base)) {
            throw new IllegalArgumentException("storage.sqlite-file must stay inside the plugin data folder");
        }
        return file;
    }

    /** The password from the environment variable that password-env names, else from the password key. */
    public char[] resolvePassword(Function<String, String> env) {
        String fromEnv = passwordEnv.isBlank() ? null : env.apply(passwordEnv.trim());
        return (fromEnv != null ? fromEnv : password).toCharArray();
    }

    /** The storage target without user or password. */
    public String safeDescription() {
        return switch (type) {
            case MEMORY -> "in-memory";
            case SQLITE -> sqliteFile;
            default -> type.name().toLowerCase(Locale.ROOT) + "://" + host + ":" + port + "/" + database;
        };
    }
}
