/*
 * Reaches Discord through the DiscordSRV plugin's JDA client, reporting readiness and queueing
 * embeds to one channel looked up by ID. Both methods fetch the client again on each call, so
 * nothing is cached between calls.
 */
package dev.tornetec.townyalerts.service;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import java.util.Collections;
import java.util.function.Consumer;

/**
 * Production gateway backed by DiscordSRV's API; all JDA access remains isolated here.
 */
public final class DiscordSrvGateway implements DiscordGateway {
    @Override
    public State state(String configuredChannelId) {
        JDA api = jda();
        // A missing plugin, a missing client, or any status other than CONNECTED counts as not
        // ready, and the channel is not looked up.
        if (api == null || api.getStatus() != JDA.Status.CONNECTED) return State.NOT_READY;
        return api.getTextChannelById(configuredChannelId) == null ? State.CHANNEL_NOT_FOUND : State.READY;
    }

    @Override
    public void send(String configuredChannelId, MessageEmbed embed, Runnable onSuccess, Consumer<Throwable> onFailure) {
        JDA api = jda();
        TextChannel channel = api == null ? null : api.getTextChannelById(configuredChannelId);
        // An absent client or channel goes to the failure callback instead of being thrown, so
        // callers handle it like a failed send.
        if (channel == null) {
            onFailure.accept(new IllegalStateException("Discord channel is unavailable"));
            return;
        }
        // The empty allowed-mentions set stops mentions in the embed from pinging anyone; queue
        // sends asynchronously and runs a callback later.
        channel.sendMessageEmbeds(embed)
                .allowedMentions(Collections.emptySet())
                .queue(message -> onSuccess.run(), onFailure);
    }

    private JDA jda() {
        DiscordSRV discordSrv = DiscordSRV.getPlugin();
        return discordSrv == null ? null : discordSrv.getJda();
    }
}
