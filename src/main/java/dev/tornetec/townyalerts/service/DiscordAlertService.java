/*
 * Delivers alert embeds to Discord through a DiscordGateway, choosing a channel per event type and
 * then discarding, retrying or sending based on the gateway's reported state. Both public send
 * overloads funnel into one private method that starts at attempt 1 and reschedules itself through
 * RetryScheduler while the gateway reports NOT_READY. Configuration is read from the supplier on
 * every attempt, so a reload between retries changes the next try.
 */
package dev.tornetec.townyalerts.service;

import dev.tornetec.townyalerts.config.PluginConfig;

import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Sends prebuilt embeds through DiscordSRV while performing all availability and retry
 * decisions before touching the JDA channel object.
 */
public final class DiscordAlertService {
    private final Supplier<PluginConfig> config;
    private final DiscordGateway gateway;
    private final RetryScheduler scheduler;
    private final Consumer<String> warning;
    private final Consumer<String> debug;

    public DiscordAlertService(JavaPlugin plugin, Supplier<PluginConfig> config, DiscordGateway gateway) {
        // Adapts the Bukkit scheduler's runTaskLater to RetryScheduler and sends warnings and
        // debug lines to the plugin logger at warning and info level.
        this(config, gateway, (task, ticks) -> plugin.getServer().getScheduler().runTaskLater(plugin, task, ticks),
                plugin.getLogger()::warning, plugin.getLogger()::info);
    }

    DiscordAlertService(Supplier<PluginConfig> config, DiscordGateway gateway, RetryScheduler scheduler,
                        Consumer<String> warning, Consumer<String> debug) {
        this.config = config;
        this.gateway = gateway;
        this.scheduler = scheduler;
        this.warning = warning;
        this.debug = debug;
    }

    /**
     * Sends a prebuilt DiscordSRV embed after applying the configured health checks and retry policy.
     *
     * @param embed prebuilt embed
     */
    public void send(MessageEmbed embed) {
        send("default", embed);
    }

    /**
     * Sends by event type, retaining the same retry/safety behavior.
     */
    public void send(String eventType, MessageEmbed embed) {
        send(eventType, embed, 1);
    }

    private void send(String eventType, MessageEmbed embed, int attempt) {
        PluginConfig c = config.get();
        String channelId = c.channelFor(eventType);
        // Only 17 to 20 digits are accepted; a null or malformed ID discards the alert without any
        // retry.
        if (channelId == null || !channelId.matches("[0-9]{17,20}")) {
            warning.accept("Invalid Discord channel ID; alert discarded.");
            return;
        }
        DiscordGateway.State state = gateway.state(channelId);
        // With maxAttempts 3 and a NOT_READY gateway, tries 1 and 2 reschedule, and try 3 fails
        // the attempt < maxAttempts test and falls through to the discard below.
        if (state == DiscordGateway.State.NOT_READY && c.retryEnabled() && attempt < c.maxAttempts()) {
            scheduler.later(() -> send(eventType, embed, attempt + 1), c.retryDelayTicks());
            return;
        }
        // Reached for CHANNEL_NOT_FOUND or any other non-READY state, and for NOT_READY once
        // retries are off or used up.
        if (state != DiscordGateway.State.READY) {
            warning.accept("Discord is not ready or the configured channel was not found; alert discarded after attempt " + attempt + ".");
            return;
        }
        gateway.send(channelId, embed, () -> {
            if (c.debug()) debug.accept("Discord alert sent.");
        }, error -> warning.accept("Discord rejected an alert: " + safe(error)));
    }

    /**
     * Current Discord state for the configured channel.
     */
    public DiscordGateway.State state() {
        PluginConfig c = config.get();
        return c.validChannelId() ? gateway.state(c.channelId()) : DiscordGateway.State.CHANNEL_NOT_FOUND;
    }

    private static String safe(Throwable error) {
        String message = error.getMessage();
        // Case-insensitively masks values after token= or password= in the error text, and uses
        // the exception's simple class name when it has no message.
        return message == null ? error.getClass().getSimpleName() : message.replaceAll("(?i)(token|password)=([^&\\s]+)", "$1=***");
    }

    interface RetryScheduler {
        void later(Runnable task, long ticks);
    }
}
