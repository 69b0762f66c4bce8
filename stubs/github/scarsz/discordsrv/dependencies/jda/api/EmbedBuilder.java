/* Stand-in for JDA's EmbedBuilder. */
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;

import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;

public class EmbedBuilder {
    private final List<String> fields = new ArrayList<>();
    private String title;
    private String description;
    private String footer;
    private TemporalAccessor timestamp;

    public EmbedBuilder setTitle(String title) { this.title = title; return this; }
    public EmbedBuilder setDescription(CharSequence description) { this.description = description.toString(); return this; }
    public EmbedBuilder addField(String name, String value, boolean inline) { fields.add(name + ": " + value); return this; }
    public EmbedBuilder setFooter(String footer) { this.footer = footer; return this; }
    public EmbedBuilder setTimestamp(TemporalAccessor timestamp) { this.timestamp = timestamp; return this; }
    /**
     * Checks no Discord length limits, unlike JDA, which throws on an overlong title, field value
     * or description.
     */
    public MessageEmbed build() { return new MessageEmbed(title, description, List.copyOf(fields), footer, timestamp); }
}
