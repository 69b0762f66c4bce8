package dev.tornetec.townyalerts.config;

import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Settings of the missed-new-day check.
 *
 * @param enabled whether the check runs at start
 * @param lookbackHours how far back an expected new day is looked for
 * @param allowLogFallback whether Towny's line in logs/latest.log may confirm the missed cycle
 */
public record MissedNewDayConfig(boolean enabled, int lookbackHours, boolean allowLogFallback) {
    private static final int DEFAULT_LOOKBACK = 24;

    public static MissedNewDayConfig from(ConfigurationSection section, Consumer<String> warning) {
        ConfigurationSection c = section == null ? new YamlConfiguration() : section;
        int hours = c.getInt("lookback-hours", DEFAULT_LOOKBACK);
        if (hours < 1 || hours > 168) {
            warning.accept("missed-new-day.lookback-hours must be between 1 and 168; using " + DEFAULT_LOOKBACK + ".");
            hours = DEFAULT_LOOKBACK;
        }
        return new MissedNewDayConfig(c.getBoolean("enabled", true), hours, c.getBoolean("allow-log-fallback", true));
    }
}
