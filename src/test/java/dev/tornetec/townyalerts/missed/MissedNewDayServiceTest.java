/*
 * Checks which notice MissedNewDayService sends and how BoundedTownyLogEvidenceSource reads
 * Towny's daily line. check() builds the service with a fixed clock at NOW, a schedule that puts
 * the expected new day a chosen time before now with an 86400-second period, log evidence with a
 * fixed answer, a claim that answers at once and a chosen coordinator. It then returns the
 * detections sent.
 */
package dev.tornetec.townyalerts.missed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tornetec.townyalerts.config.MissedNewDayConfig;
import dev.tornetec.townyalerts.missed.MissedNewDayService.Detection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MissedNewDayServiceTest {
    private static final Instant NOW = Instant.parse("2026-12-11T12:10:00Z");
    private static final MissedNewDayConfig CONFIG = new MissedNewDayConfig(true, 24, true);

    /**
     * ago places the expected new day before NOW, logConfirms is the log's answer, and claimed is
     * what the history claim replies.
     */
    private static List<Detection> check(MissedNewDayConfig config, Duration ago, boolean logConfirms, boolean claimed,
                                         NewDayCycleCoordinator cycles) {
        List<Detection> notices = new ArrayList<>();
        // The evidence lambda ignores its arguments, and the claim callback answers synchronously,
        // so check returns only after any notice has been collected.
        new MissedNewDayService(Clock.fixed(NOW, ZoneId.of("UTC")),
                now -> Optional.of(new NewDayScheduleSource.ExpectedCycle(now.minus(ago), 86400)),
                (expected, tolerance) -> logConfirms, cycles, (event, tolerance, answer) -> answer.accept(claimed),
                "default", notice -> notices.add(notice.detection())).check(config);
        return notices;
    }

    @Test
    void decidesWhichNoticeIsSent() {
        Duration tenMinutes = Duration.ofMinutes(10);
        NewDayCycleCoordinator none = new NewDayCycleCoordinator();
        // Ten minutes ago lies within the 24-hour lookback; the claim is granted and the log does
        // not confirm, so the notice only says the schedule passed.
        assertEquals(List.of(Detection.SCHEDULE_PASSED), check(CONFIG, tenMinutes, false, true, none));
        // A log that confirms the cycle upgrades the notice to a confirmed missed new day.
        assertEquals(List.of(Detection.CONFIRMED_MISSED_NEW_DAY), check(CONFIG, tenMinutes, true, true, none));
        // With the log fallback off, the log's answer is ignored.
        assertEquals(List.of(Detection.SCHEDULE_PASSED), check(new MissedNewDayConfig(true, 24, false), tenMinutes, true, true, none));
        assertEquals(List.of(), check(new MissedNewDayConfig(false, 24, true), tenMinutes, false, true, none));
        // Two hours ago lies outside a one-hour lookback, so nothing is sent.
        assertEquals(List.of(), check(new MissedNewDayConfig(true, 1, true), Duration.ofHours(2), false, true, none));
        // A refused claim suppresses the notice.
        assertEquals(List.of(), check(CONFIG, tenMinutes, false, false, none));
        NewDayCycleCoordinator seen = new NewDayCycleCoordinator();
        // A normal new day recorded 30 seconds after the expected time counts as that cycle, so no
        // notice is sent.
        seen.markNormal(NOW.minus(tenMinutes).plusSeconds(30));
        assertEquals(List.of(), check(CONFIG, tenMinutes, false, true, seen));
    }

    @Test
    void logConfirmsOnlyTownysLineNearTheExpectedTime(@TempDir Path dir) throws Exception {
        // Relative to the real clock, because the log line holds only a time of day, formatted in
        // the system zone.
        Instant expected = Instant.now().minusSeconds(600);
        String at = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault()).format(expected.plusSeconds(5));
        Path log = dir.resolve("latest.log");
        Files.writeString(log, "[" + at + "] [Server thread/INFO]: [Towny] Towny DailyTimerTask took 12ms to process.\n");
        // The line is 5 seconds from the expected time, well inside the 120000 ms, or two minutes,
        // of tolerance.
        assertTrue(new BoundedTownyLogEvidenceSource(log).confirmsCycle(expected, 120_000L));
        assertFalse(new BoundedTownyLogEvidenceSource(log).confirmsCycle(expected.minusSeconds(3600), 120_000L));
        Files.writeString(log, "[" + at + "] [Server thread/INFO]: [Towny] Towny DailyTimerTask took many ms to process.\n");
        // "many ms" is not a number, so the line is not taken as Towny's daily line.
        assertFalse(new BoundedTownyLogEvidenceSource(log).confirmsCycle(expected, 120_000L));
    }
}
