package dev.tornetec.townyalerts.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Immutable plug-in settings read from config.yml.
 *
 * @param language requested language pack id
 * @param startupBanner whether the banner is logged at start
 * @param debug whether debug lines are logged
 * @param serverName the name that fills {server} in notices
 * @param channelId default Discord channel id
 * @param channels channel ids set per event type; blank means the default channel
 * @param newDaySummary whether the new-day summary is sent
 * @param townBankruptcy whether bankruptcy alerts are sent
 * @param townRuined whether ruin alerts are sent
 * @param retryEnabled whether sends are retried while Discord is not ready
 * @param maxAttempts attempts before an alert is discarded
 * @param retryDelayTicks ticks between attempts
 */
public record PluginConfig(String language, boolean startupBanner, boolean debug, String serverName, String channelId,
                           Map<String, String> channels, boolean newDaySummary, boolean townBankruptcy,
                           boolean townRuined, boolean retryEnabled, int maxAttempts, int retryDelayTicks) {

    public static PluginConfig from(ConfigurationSection c) {
        Map<String, String> channels = new HashMap<>();
        for (String type : List.of("new-day", "bankruptcy", "ruin")) channels.put(type, c.getString("discord.channels." + type, ""));
        return new PluginConfig(c.getString("language", "en-us"), c.getBoolean("startup-banner", true),
                c.getBoolean("debug", false), c.getString("server-name", "Minecraft"),
                c.getString("discord.channel-id", "").trim(), Map.copyOf(channels),
                c.getBoolean("alerts.new-day-summary", true), c.getBoolean("alerts.town-bankruptcy", true),
                c.getBoolean("alerts.town-ruined", true), c.getBoolean("discord.retry.enabled", true),
                c.getInt("discord.retry.max-attempts", 3), c.getInt("discord.retry.delay-ticks", 100));
    }

    /** Whether the default channel id is a Discord id of 17 to 20 digits. */
    public boolean validChannelId() { return channelId.matches("[0-9]{17,20}"); }

    /** The channel set for the event type, else the default channel. */
    public String channelFor(String eventType) {
        String id = channels.getOrDefault(eventType, "").trim();
        return id.isEmpty() ? channelId : id;
    }
}
