package dev.tornetec.townyalerts.service;

import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;

import java.util.function.Consumer;

/**
 * Minimal Discord boundary.
 */
public interface DiscordGateway {
    enum State { READY, NOT_READY, CHANNEL_NOT_FOUND }

    /**
     * Resolves the current runtime state.
     *
     * @param configuredChannelId configured Discord channel ID
     * @return current JDA/channel availability
     */
    State state(String configuredChannelId);

    /**
     * Queues an embed without resolving mentions from rendered text.
     *
     * @param configuredChannelId configured channel ID
     * @param embed prebuilt embed payload
     * @param onSuccess success callback
     * @param onFailure failure callback
     */
    void send(String configuredChannelId, MessageEmbed embed, Runnable onSuccess, Consumer<Throwable> onFailure);
}
