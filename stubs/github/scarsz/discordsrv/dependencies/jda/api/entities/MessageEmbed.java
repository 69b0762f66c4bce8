package github.scarsz.discordsrv.dependencies.jda.api.entities;

import java.time.temporal.TemporalAccessor;
import java.util.List;

/** Stand-in for JDA's MessageEmbed: the title, description, fields as "name: value", footer and timestamp. */
public record MessageEmbed(String title, String description, List<String> fields, String footer, TemporalAccessor timestamp) {
}
