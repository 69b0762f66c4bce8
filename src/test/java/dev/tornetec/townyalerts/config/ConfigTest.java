/*
 * Checks StorageConfig and MissedNewDayConfig parsing on one-key YamlConfiguration sections, so
 * every other key takes its default.
 */
package dev.tornetec.townyalerts.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ConfigTest {
    /**
     * The section is passed as the storage section itself, so keys carry no "storage." prefix.
     */
    private static YamlConfiguration storage(String key, Object value) {
        YamlConfiguration c = new YamlConfiguration();
        c.set(key, value);
        return c;
    }

    private static String rejected(String key, Object value) {
        // The message is returned so each caller can check that it names the rejected key.
        return assertThrows(IllegalArgumentException.class, () -> StorageConfig.from(storage(key, value))).getMessage();
    }

    @Test
    void rejectsUnusableStorageValuesNamingTheKey() {
        assertTrue(rejected("type", "floppy").startsWith("storage.type"));
        // " " trims to an empty string, so it counts as an empty server id.
        assertTrue(rejected("server-id", " ").startsWith("storage.server-id"));
        // 65 characters is one more than the 64 allowed.
        assertTrue(rejected("server-id", "x".repeat(65)).startsWith("storage.server-id"));
        // from() already calls resolveSqlite with the folder "data", and "../../other.db"
        // normalizes to a path outside it, so parsing fails.
        assertTrue(rejected("sqlite-file", "../../other.db").startsWith("storage.sqlite-file"));
        // The file is resolved against the folder given here, not the "data" folder used when
        // checking in from().
        assertEquals(Path.of("/srv/plugins/TownyAlerts/data/h.db"),
                StorageConfig.from(storage("sqlite-file", "data/h.db")).resolveSqlite(Path.of("/srv/plugins/TownyAlerts")));
    }

    @Test
    void takesThePasswordFromTheNamedEnvironmentVariable() {
        YamlConfiguration c = storage("password", "in-file");
        // password-env is blank, so the environment function is not asked and the password from
        // the file is used.
        assertArrayEquals("in-file".toCharArray(), StorageConfig.from(c).resolvePassword(Map.of("DB_PASS", "secret")::get));
        c.set("password-env", "DB_PASS");
        // Once password-env names a variable that the environment function knows, its value wins
        // over the password in the file.
        assertArrayEquals("secret".toCharArray(), StorageConfig.from(c).resolvePassword(Map.of("DB_PASS", "secret")::get));
    }

    @Test
    void replacesAnOutOfRangeLookbackWithItsDefault() {
        List<String> warnings = new ArrayList<>();
        // 0 lies outside 1 to 168, so the default 24 is used and exactly one warning is reported.
        assertEquals(24, MissedNewDayConfig.from(storage("lookback-hours", 0), warnings::add).lookbackHours());
        assertEquals(List.of("missed-new-day.lookback-hours must be between 1 and 168; using 24."), warnings);
    }
}
