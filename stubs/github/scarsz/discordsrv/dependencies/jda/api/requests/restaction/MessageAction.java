/* Stand-in for JDA's MessageAction: queueing prints the embed on standard output as Discord would show it. */
package github.scarsz.discordsrv.dependencies.jda.api.requests.restaction;

import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public class MessageAction {
    private final String channelId;
    private final MessageEmbed embed;
    private Collection<?> mentions;

    public MessageAction(String channelId, MessageEmbed embed) {
        this.channelId = channelId;
        this.embed = embed;
    }

    public MessageAction allowedMentions(Collection<?> mentions) {
        this.mentions = mentions;
        return this;
    }

    /**
     * Calls success at once on the calling thread with the embed, unlike JDA, which sends
     * asynchronously and passes the sent Message or calls failure.
     */
    public void queue(Consumer<Object> success, Consumer<? super Throwable> failure) {
        List<String> lines = new ArrayList<>(List.of("channel " + channelId + ", mentions allowed: "
                + (mentions == null ? "all" : mentions), "**" + embed.title() + "**"));
        if (embed.description() != null) lines.add(embed.description());
        lines.addAll(embed.fields());
        lines.add(embed.footer() + " | " + embed.timestamp());
        System.out.println("[Discord] " + String.join("\n", lines).replace("\n", "\n[Discord] "));
        success.accept(embed);
    }
}
