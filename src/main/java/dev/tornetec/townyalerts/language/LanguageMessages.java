/*
 * Holds every message text the alerts need, read once from a merged language configuration. from
 * pulls each field from a fixed dotted key, and format fills the {hours}, {server} and {time}
 * placeholders of one of those texts.
 */
package dev.tornetec.townyalerts.language;

import org.bukkit.configuration.file.YamlConfiguration;

/** Immutable cached message snapshot for listener/command paths. */
public record LanguageMessages(String newDayTitle, String townUpkeep,
                               String nationUpkeep, String bankruptcies, String fallenTowns,
                               String fallenNations, String none, String bankruptcyTitle,
                               String town, String mayor, String nation, String balance,
                               String residents, String ruinTitle, String oldMayor,
                               String testTitle, String testDescription,
                               String scheduleTitle, String scheduleDetected,
                               String confirmedTitle, String confirmedDetected,
                               String missedNoDetails, String missedNoAction,
                               String footer) {

    /**
     * LanguageManager calls this after merging in en-us fallback values, so a key falls back here
     * only when neither the selected pack nor en-us has it.
     */
    static LanguageMessages from(YamlConfiguration c) {
        return new LanguageMessages(
                string(c, "new-day.title"),
                string(c, "new-day.town-upkeep"),
                string(c, "new-day.nation-upkeep"),
                string(c, "new-day.bankruptcies"),
                string(c, "new-day.fallen-towns"),
                string(c, "new-day.fallen-nations"),
                string(c, "new-day.none"),
                string(c, "bankruptcy.title"),
                string(c, "bankruptcy.town"),
                string(c, "bankruptcy.mayor"),
                string(c, "bankruptcy.nation"),
                string(c, "bankruptcy.balance"),
                string(c, "bankruptcy.residents"),
                string(c, "ruin.title"),
                string(c, "ruin.old-mayor"),
                string(c, "test.title"),
                string(c, "test.description"),
                string(c, "missed-new-day.schedule-passed.title"),
                string(c, "missed-new-day.schedule-passed.detected"),
                string(c, "missed-new-day.confirmed.title"),
                string(c, "missed-new-day.confirmed.detected"),
                string(c, "missed-new-day.no-details"),
                string(c, "missed-new-day.no-action"),
                string(c, "footer")
        );
    }

    private static String string(YamlConfiguration c, String key) {
        // A missing value yields the key itself, e.g. "ruin.title", so the gap shows up in the
        // output text rather than as null.
        return c.getString(key, key);
    }

    /**
     * Replaces every occurrence of each placeholder and leaves text without placeholders
     * unchanged. String.replace throws on a null replacement, so all three arguments must be
     * non-null. Example: "{server} missed {hours}h" with hours "3" and server "s1" gives "s1
     * missed 3h".
     */
    public String format(String value, String hours, String server, String time) {
        return value
                .replace("{hours}", hours)
                .replace("{server}", server)
                .replace("{time}", time);
    }
}
