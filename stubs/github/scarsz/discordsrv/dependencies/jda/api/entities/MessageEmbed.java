/* Stand-in for JDA's MessageEmbed: the title, description, fields as "name: value", footer and timestamp. */
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import java.time.temporal.TemporalAccessor;
import java.util.List;

/**
 * Fields are strings here; JDA holds Field objects.
 */
public record MessageEmbed(String title, String description, List<String> fields, String footer, TemporalAccessor timestamp) {
}
