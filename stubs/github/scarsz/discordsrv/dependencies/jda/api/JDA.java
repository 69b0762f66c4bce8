/* Stand-in for DiscordSRV's relocated JDA: connected, knowing the text channels listed in DISCORD_CHANNELS. */
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import java.util.List;

import org.bukkit.StandInServer;

public class JDA {
    public enum Status { CONNECTED }

    private final List<String> channels = List.of(StandInServer.setting("DISCORD_CHANNELS", "").split("\\s*,\\s*"));

    public Status getStatus() { return Status.CONNECTED; }

    public TextChannel getTextChannelById(String id) { return channels.contains(id) ? new TextChannel(id) : null; }
}
