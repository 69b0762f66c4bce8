/*
 * Runs the plug-in end to end through StandIn, in a new temporary server root for each test. Each
 * test feeds console lines and asserts on the log, on the "[Discord]" lines that show posted
 * embeds, and on the SQLite rows read after the server stops. The tests cover start and status
 * output, disabling without Towny, alert content and per-event channels, duplicates, reload,
 * channel checks, language fallback, missed new days and the command's permission and completion.
 */
package dev.tornetec.townyalerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tornetec.townyalerts.command.TownyAlertsCommand;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TownyAlertsPluginTest {
    /**
     * JUnit gives every test an empty directory, so config.yml, language packs and the database
     * never carry over between tests.
     */
    @TempDir Path root;

    @Test
    void startsWritesItsFilesAndReportsStatus() throws Exception {
        // try-with-resources closes StandIn even when an assertion fails, which stops the server
        // and puts System.out back.
        try (StandIn s = StandIn.start(root)) {
            // Both lines run in one call, so status holds their joined output and the usage line
            // printed for the unknown subcommand comes last, as endsWith requires.
            String status = s.run("townyalerts status", "townyalerts nonsense");
            String log = s.output();
            // Language packs are written into the data folder at start even though en-us is the
            // one in use.
            assertTrue(Files.exists(root.resolve("plugins/TownyAlerts/languages/es-cl.yml")));
            assertTrue(log.contains("| TownyAlerts 1.0.0"), log);
            assertTrue(log.contains("Towny version: 0.101.2.0") && log.contains("DiscordSRV hook enabled."), log);
            assertTrue(log.contains("Discord channel resolved: " + StandIn.CHANNEL), log);
            // Status lines are matched with "\n" between them, so their order and adjacency
            // matter.
            assertTrue(status.contains("JDA ready: true\nChannel ID: " + StandIn.CHANNEL), status);
            assertTrue(status.contains("Language file: en-us.yml\nStorage type: SQLITE\nStorage state: READY\nServer ID: default"), status);
            assertTrue(status.endsWith("Usage: /townyalerts <status|test|reload|storage>\n"), status);
        }
    }

    @Test
    void disablesItselfWithoutTowny() throws Exception {
        try (StandIn s = StandIn.startWithoutTowny(root)) {
            assertTrue(s.output().contains("[SEVERE] [TownyAlerts] Towny and DiscordSRV must both be enabled."), s.output());
            assertFalse(s.plugin.isEnabled());
        }
    }

    @Test
    void postsNewDaySummaryOnItsChannelAndStoresIt() throws Exception {
        // Not in try-with-resources because rows() must run after close. The edit gives new-day
        // its own channel, so PluginConfig.channelFor sends the summary there instead of to
        // CHANNEL.
        StandIn s = StandIn.start(root, "new-day: \"\"", "new-day: \"" + StandIn.NEW_DAY_CHANNEL + "\"");
        String full = s.run("towny newday 1250.5 300 bankrupt=Alpha fallen=Beta fallen-nations=Gamma");
        // Amounts print with grouping and two decimals: 1250.5 becomes "1,250.50" and 300 becomes
        // "300.00".
        assertTrue(full.contains("channel " + StandIn.NEW_DAY_CHANNEL + ", mentions allowed: []\n[Discord] **New day summary**\n"
                + "[Discord] Town upkeep collected: 1,250.50\n[Discord] Nation upkeep collected: 300.00\n"
                + "[Discord] Bankrupt towns: Alpha\n[Discord] Fallen towns: Beta\n[Discord] Fallen nations: Gamma"), full);
        // Empty lists of bankrupt and fallen towns print as "None".
        assertTrue(s.run("towny newday 0 0").contains("Bankrupt towns: None\n[Discord] Fallen towns: None"));
        // Stopping the server first makes sure the history is written before the file is read.
        s.close();
        // A new day has no town, nation or mayor, so those columns are null; the amount stored is
        // the first number, 1250.5, then 0.0.
        assertEquals(List.of("NEW_DAY null null null 1250.5", "NEW_DAY null null null 0.0"), s.rows());
    }

    @Test
    void postsBankruptcyOnceAndRuinWithoutNation() throws Exception {
        StandIn s = StandIn.start(root);
        // The same bankruptcy is sent twice, then a ruin whose nation is given as "-".
        String out = s.run("towny bankrupt Alpha mayor1 Northland -42.5 3", "towny bankrupt Alpha mayor1 Northland -42.5 3",
                "towny ruin Beta mayor2 - 0");
        // A limit of -1 keeps trailing empty parts, so the number of pieces minus one counts every
        // "Town bankruptcy"; exactly one means the repeat was not posted.
        assertEquals(1, out.split("Town bankruptcy", -1).length - 1, out);
        assertTrue(out.contains("Town: Alpha\n[Discord] Mayor: mayor1\n[Discord] Nation: Northland\n"
                + "[Discord] Balance: -42.50\n[Discord] Residents: 3"), out);
        assertTrue(out.contains("**Town ruined**\n[Discord] Town: Beta\n[Discord] Old mayor: mayor2\n"
                + "[Discord] Nation: None\n[Discord] Residents: 0"), out);
        s.close();
        // Only one bankruptcy row exists, the "-" nation is stored as null, and a ruin has no
        // amount.
        assertEquals(List.of("TOWN_BANKRUPTCY Alpha Northland mayor1 -42.5", "TOWN_RUINED Beta null mayor2 null"), s.rows());
    }

    @Test
    void reloadAppliesTogglesAndKeepsOldSettingsWhenRejected() throws Exception {
        StandIn s = StandIn.start(root);
        // edit rewrites config.yml while the plug-in runs; nothing changes until reload. The id
        // es_CL, with an underscore, resolves to the es-cl pack.
        StandIn.edit(root, "town-ruined: true", "town-ruined: false", "language: en-us", "language: es_CL");
        assertTrue(s.run("townyalerts reload").contains("TownyAlerts configuration and storage reloaded."));
        String out = s.run("towny ruin Beta mayor2 - 0", "towny bankrupt Alpha m - 1 1");
        // Ruin alerts are off after reload, so no Spanish ruin title appears, while the bankruptcy
        // alert is still sent and uses Spanish text.
        assertFalse(out.contains("Ciudad en ruinas"), out);
        assertTrue(out.contains("**Ciudad en quiebra**\n[Discord] Ciudad: Alpha"), out);
        // edit starts again from the shipped resource, so the language and town-ruined go back to
        // their shipped values and only the storage type is made invalid; a rejected reload must
        // therefore keep the previous settings, which the status check below shows.
        StandIn.edit(root, "type: sqlite", "type: floppy");
        assertTrue(s.run("townyalerts reload").contains("Reload rejected: storage.type"));
        assertTrue(s.run("townyalerts status").contains("Language resolved: es-cl\nLanguage file: es-cl.yml\nStorage type: SQLITE"));
        s.close();
        // The ruin is stored even though its alert was off. Balance 1 becomes amount 1.0, and the
        // "-" nation becomes null.
        assertEquals(List.of("TOWN_RUINED Beta null mayor2 null", "TOWN_BANKRUPTCY Alpha null m 1.0"), s.rows());
    }

    @Test
    void testCommandPostsOrDiscardsByChannel() throws Exception {
        try (StandIn s = StandIn.start(root)) {
            String out = s.run("townyalerts test");
            assertTrue(out.contains("**TownyAlerts test**\n[Discord] TownyAlerts can post to this channel.") && out.contains("Test alert queued."), out);
            // This id has 18 digits, so it passes validChannelId, but the server does not know the
            // channel; the alert is dropped after the first attempt and no "[Discord]" line
            // appears.
            StandIn.edit(root, "channel-id: \"" + StandIn.CHANNEL, "channel-id: \"999999999999999999");
            out = s.run("townyalerts reload", "townyalerts test");
            assertTrue(out.contains("configured channel was not found; alert discarded after attempt 1.") && !out.contains("[Discord]"), out);
            // "12345" has 5 digits, fewer than the 17 that validChannelId needs, so the alert is
            // discarded before any attempt.
            StandIn.edit(root, "channel-id: \"" + StandIn.CHANNEL, "channel-id: \"12345");
            assertTrue(s.run("townyalerts reload", "townyalerts test").contains("Invalid Discord channel ID; alert discarded."));
        }
    }

    @Test
    void languagePacksFallBackAndFillMissingKeys() throws Exception {
        Files.createDirectories(root.resolve("plugins/TownyAlerts/languages"));
        // The de pack defines only ruin.title; every other key falls back to en-us, with a warning
        // for each missing key at load.
        Files.writeString(root.resolve("plugins/TownyAlerts/languages/de.yml"), "ruin:\n  title: \"Stadt zerfallen\"\n");
        try (StandIn s = StandIn.start(root, "language: en-us", "language: de")) {
            assertTrue(s.output().contains("Language 'de' is missing key 'bankruptcy.town'; using en-us fallback."), s.output());
            // The title comes from de while the field label "Town" comes from the en-us fallback.
            assertTrue(s.run("towny ruin Beta m - 0").contains("**Stadt zerfallen**\n[Discord] Town: Beta"));
            StandIn.edit(root, "language: en-us", "language: fr");
            // A pack that does not exist makes reload fall back to en-us and warn.
            assertTrue(s.run("townyalerts reload").contains("Language 'fr' was not found. Falling back to en-us."));
        }
    }

    @Test
    void announcesMissedNewDayOncePerCycle() throws Exception {
        // TOWNY_NEW_DAY_TIME is set to three minutes before now in HH:mm:ss, so the scheduled new
        // day has already passed when the plug-in starts.
        System.setProperty("TOWNY_NEW_DAY_TIME", LocalTime.now().minusMinutes(3).format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        try {
            try (StandIn s = StandIn.start(root)) {
                // Waits a fixed 7.6 seconds for the missed-new-day check started at enable to post
                // its notice.
                Thread.sleep(7600);
                assertTrue(s.output().contains("**New day may have been missed**\n[Discord] Towny's new day was due at"), s.output());
            }
            // The second start uses the same root and the same SQLite history, so the cycle is
            // already claimed and no Discord line may appear.
            try (StandIn s = StandIn.start(root)) {
                Thread.sleep(7600);
                assertFalse(s.output().contains("[Discord]"), s.output());
            }
        } finally {
            // Cleared in finally so the property cannot reach other tests even if an assertion
            // fails.
            System.clearProperty("TOWNY_NEW_DAY_TIME");
        }
    }

    @Test
    void commandGuardsPermissionAndCompletes() throws Exception {
        try (StandIn s = StandIn.start(root)) {
            StringBuilder said = new StringBuilder();
            // Records every message sent to it and denies every permission.
            CommandSender player = new CommandSender() {
                @Override public void sendMessage(String message) { said.append(message); }
                @Override public boolean hasPermission(String permission) { return false; }
            };
            TownyAlertsCommand command = new TownyAlertsCommand(s.plugin);
            // A null Command is passed; only the label and arguments matter to this call.
            command.onCommand(player, null, "townyalerts", new String[] {"reload"});
            assertTrue(said.toString().endsWith("You do not have permission."));
            // Completion matches the typed prefix: "s" gives status and storage, and "T" after
            // storage gives test, so case is ignored; completion still works for a sender without
            // permission.
            assertEquals(List.of("status", "storage"), command.onTabComplete(player, null, "townyalerts", new String[] {"s"}));
            assertEquals(List.of("test"), command.onTabComplete(player, null, "townyalerts", new String[] {"storage", "T"}));
        }
    }
}
