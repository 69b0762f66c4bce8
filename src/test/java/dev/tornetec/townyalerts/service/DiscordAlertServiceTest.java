/*
 * Drives DiscordAlertService with a gateway that records calls and a scheduler that runs retries
 * at once, so one send produces its whole call sequence in log. The states deque scripts what the
 * gateway reports for each query and yields READY once it is empty.
 */
package dev.tornetec.townyalerts.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.tornetec.townyalerts.config.PluginConfig;

import github.scarsz.discordsrv.dependencies.jda.api.EmbedBuilder;
import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class DiscordAlertServiceTest {
    private static final MessageEmbed EMBED = new EmbedBuilder().setTitle("t").build();
    private final List<String> log = new ArrayList<>();
    private final Deque<DiscordGateway.State> states = new ArrayDeque<>();

    private DiscordAlertService service(String channelId) {
        YamlConfiguration c = new YamlConfiguration();
        c.set("discord.channel-id", channelId);
        // The ruin event has its own channel, so send("ruin", …) uses it instead of the default
        // channel.
        c.set("discord.channels.ruin", "323456789012345678");
        PluginConfig config = PluginConfig.from(c);
        DiscordGateway gateway = new DiscordGateway() {
            @Override public State state(String id) { log.add("state " + id); return states.isEmpty() ? State.READY : states.poll(); }
            @Override public void send(String id, MessageEmbed embed, Runnable ok, Consumer<Throwable> failed) { log.add("sent " + id); }
        };
        // The scheduler logs the delay and runs the task at once, so every retry happens inside
        // send; warnings go to log and debug lines are dropped.
        return new DiscordAlertService(() -> config, gateway, (task, ticks) -> { log.add("retry in " + ticks); task.run(); },
                warning -> log.add(warning), debug -> { });
    }

    @Test
    void discardsAnInvalidChannelId() {
        service("12345").send(EMBED);
        // No state query is logged, so the channel id is checked before the gateway is asked
        // anything.
        assertEquals(List.of("Invalid Discord channel ID; alert discarded."), log);
    }

    @Test
    void retriesWhileNotReadyThenSendsOnTheEventChannel() {
        states.add(DiscordGateway.State.NOT_READY);
        service("123456789012345678").send("ruin", EMBED);
        // NOT_READY then READY gives one retry after 100 ticks, the default delay; each attempt
        // queries the ruin channel.
        assertEquals(List.of("state 323456789012345678", "retry in 100", "state 323456789012345678", "sent 323456789012345678"), log);
    }

    @Test
    void givesUpAfterTheLastAttemptOrAtOnceWhenTheChannelIsMissing() {
        // The first send sees three NOT_READY: attempts 1 and 2 retry, and attempt 3 reaches the
        // default max-attempts of 3 and discards. The second send sees CHANNEL_NOT_FOUND and
        // discards at attempt 1 with no retry.
        states.addAll(List.of(DiscordGateway.State.NOT_READY, DiscordGateway.State.NOT_READY, DiscordGateway.State.NOT_READY,
                DiscordGateway.State.CHANNEL_NOT_FOUND));
        DiscordAlertService service = service("123456789012345678");
        service.send(EMBED);
        service.send(EMBED);
        assertEquals(List.of("state 123456789012345678", "retry in 100", "state 123456789012345678", "retry in 100",
                "state 123456789012345678",
                "Discord is not ready or the configured channel was not found; alert discarded after attempt 3.",
                "state 123456789012345678",
                "Discord is not ready or the configured channel was not found; alert discarded after attempt 1."), log);
    }
}
