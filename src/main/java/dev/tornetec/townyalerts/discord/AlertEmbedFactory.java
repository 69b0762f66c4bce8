/*
 * Turns new-day, bankruptcy, ruin, test and missed-new-day snapshots into Discord embeds. Each
 * public method fetches the language pack once from its supplier, starts from builder() for title,
 * footer and timestamp, then adds fields whose values pass through amount, text or list, so a
 * missing value shows the pack's none text. Both suppliers are asked at every call, so reloaded
 * settings or language apply to the next embed without building a new factory. Only the
 * missed-new-day notice reads the settings, and only for the server name.
 */
package dev.tornetec.townyalerts.discord;

import dev.tornetec.townyalerts.config.PluginConfig;
import dev.tornetec.townyalerts.language.LanguageMessages;
import dev.tornetec.townyalerts.missed.MissedNewDayService;
import dev.tornetec.townyalerts.model.BankruptcyAlert;
import dev.tornetec.townyalerts.model.NewDaySummary;
import dev.tornetec.townyalerts.model.RuinAlert;

import github.scarsz.discordsrv.dependencies.jda.api.EmbedBuilder;
import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/** Builds the Discord embeds from event snapshots, in the current language; settings are read at each call. */
public final class AlertEmbedFactory {
    /**
     * Uses the JVM's default zone, so the expected time in the notice text is local server time
     * with its zone name, while the embed timestamp itself stays the raw Instant.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z")
            .withZone(ZoneId.systemDefault());
    private final Supplier<PluginConfig> settings;
    private final Supplier<LanguageMessages> messages;

    public AlertEmbedFactory(Supplier<PluginConfig> settings, Supplier<LanguageMessages> messages) {
        this.settings = settings;
        this.messages = messages;
    }

    public MessageEmbed createNewDaySummary(NewDaySummary s) {
        LanguageMessages m = messages.get();
        // The two upkeep amounts are inline so they sit side by side; the three name lists are
        // full-width because they can be long.
        return builder(m, m.newDayTitle(), s.timestamp())
                .addField(m.townUpkeep(), amount(s.townUpkeepCollected(), m), true)
                .addField(m.nationUpkeep(), amount(s.nationUpkeepCollected(), m), true)
                .addField(m.bankruptcies(), list(s.bankruptedTowns(), m), false)
                .addField(m.fallenTowns(), list(s.fallenTowns(), m), false)
                .addField(m.fallenNations(), list(s.fallenNations(), m), false)
                .build();
    }

    public MessageEmbed createBankruptcyAlert(BankruptcyAlert a) {
        LanguageMessages m = messages.get();
        return builder(m, m.bankruptcyTitle(), a.timestamp())
                .addField(m.town(), text(a.townName(), m), true)
                .addField(m.mayor(), text(a.mayorName(), m), true)
                .addField(m.nation(), text(a.nationName(), m), true)
                .addField(m.balance(), amount(a.balance(), m), true)
                .addField(m.residents(), text(a.residentCount(), m), true)
                .build();
    }

    public MessageEmbed createRuinAlert(RuinAlert a) {
        LanguageMessages m = messages.get();
        return builder(m, m.ruinTitle(), a.timestamp())
                .addField(m.town(), text(a.townName(), m), true)
                .addField(m.oldMayor(), text(a.oldMayorName(), m), true)
                .addField(m.nation(), text(a.nationName(), m), true)
                .addField(m.residents(), text(a.residentCount(), m), true)
                .build();
    }

    public MessageEmbed createTestAlert() {
        LanguageMessages m = messages.get();
        return builder(m, m.testTitle(), Instant.now()).setDescription(m.testDescription()).build();
    }

    /**
     * The count of hours, the server name and the formatted expected time fill the template's
     * placeholders in that order; only CONFIRMED_MISSED_NEW_DAY picks the confirmed title and
     * text, and every other detection gets the schedule-based ones.
     */
    public MessageEmbed createMissedNewDayNotice(int lookbackHours, Instant expected, MissedNewDayService.Detection detection) {
        LanguageMessages m = messages.get();
        boolean confirmed = detection == MissedNewDayService.Detection.CONFIRMED_MISSED_NEW_DAY;
        String detected = m.format(confirmed ? m.confirmedDetected() : m.scheduleDetected(),
                String.valueOf(lookbackHours), settings.get().serverName(), TIME.format(expected));
        // The timestamp is the expected new-day time, not the time the notice is built.
        return builder(m, confirmed ? m.confirmedTitle() : m.scheduleTitle(), expected)
                .setDescription(detected + "\n\n" + m.missedNoDetails() + "\n" + m.missedNoAction())
                .build();
    }

    private static EmbedBuilder builder(LanguageMessages m, String title, Instant time) {
        return new EmbedBuilder().setTitle(title).setFooter(m.footer()).setTimestamp(time);
    }

    /**
     * Locale.ROOT fixes the separators whatever the server locale is, so 1234.5 becomes
     * "1,234.50"; null shows the pack's none text.
     */
    private static String amount(Double value, LanguageMessages m) {
        return value == null ? m.none() : String.format(Locale.ROOT, "%,.2f", value);
    }

    /**
     * Takes Object so counts as well as names can be shown; null shows the none text.
     */
    private static String text(Object value, LanguageMessages m) { return value == null ? m.none() : value.toString(); }

    /**
     * An empty list shows the none text; otherwise the names are joined, so ["A", "B"] becomes "A,
     * B".
     */
    private static String list(List<String> values, LanguageMessages m) {
        return values.isEmpty() ? m.none() : String.join(", ", values);
    }
}
