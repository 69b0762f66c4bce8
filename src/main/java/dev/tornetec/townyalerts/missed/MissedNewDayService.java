/*
 * Decides whether the most recent scheduled new-day cycle passed without a normal NewDayEvent and,
 * if so, records and announces it. check asks the schedule source for the previous expected cycle
 * and discards it when it lies in the future or beyond the lookback window. It then consults
 * NewDayCycleCoordinator and, optionally, the log source. A storage claim gates the notifier, so a
 * cycle is announced only when the claim succeeds.
 */
package dev.tornetec.townyalerts.missed;

import dev.tornetec.townyalerts.config.MissedNewDayConfig;
import dev.tornetec.townyalerts.storage.StorageEvent;
import dev.tornetec.townyalerts.storage.StorageEventFactory;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.function.Consumer;

public final class MissedNewDayService {

    public enum Detection { SCHEDULE_PASSED, CONFIRMED_MISSED_NEW_DAY }

    public record Notice(Instant expected, Detection detection) { }

    private final Clock clock;
    private final NewDayScheduleSource runtime;
    private final LogEvidenceSource logs;
    private final NewDayCycleCoordinator cycles;
    private final MissedHistory storage;
    private final String serverId;
    private final Consumer<Notice> notifier;

    public MissedNewDayService(Clock clock, NewDayScheduleSource runtime,
                               LogEvidenceSource logs, NewDayCycleCoordinator cycles,
                               MissedHistory storage, String serverId,
                               Consumer<Notice> notifier) {
        this.clock = clock;
        this.runtime = runtime;
        this.logs = logs;
        this.cycles = cycles;
        this.storage = storage;
        this.serverId = serverId;
        this.notifier = notifier;
    }

    public void check(MissedNewDayConfig config) {
        if (!config.enabled()) return;
        runtime.previousExpectedCycle(clock.instant()).ifPresent(cycle -> {
            Instant now = clock.instant();
            Instant expected = cycle.timestamp();
            Duration age = Duration.between(expected, now);
            // Example: expected 00:00 and now 05:00 give an age of 5h, which proceeds with
            // lookbackHours 6; with lookbackHours 4 the cycle is ignored.
            if (age.isNegative() || age.compareTo(Duration.ofHours(config.lookbackHours())) > 0) return;
            // A normal NewDayEvent near the expected time means the cycle was not missed.
            if (cycles.hasNormalNear(expected)) return;

            // Log evidence is consulted only when the fallback is allowed. A matching log line
            // near the expected time makes the notice CONFIRMED_MISSED_NEW_DAY; otherwise it stays
            // SCHEDULE_PASSED.
            boolean confirmed = config.allowLogFallback()
                    && logs.confirmsCycle(expected, cycles.toleranceMillis());
            Detection detection = confirmed
                    ? Detection.CONFIRMED_MISSED_NEW_DAY
                    : Detection.SCHEDULE_PASSED;
            StorageEvent event = StorageEventFactory.missedNewDay(serverId, expected);
            // The claim uses the same tolerance as the coordinator, and the callback's flag says
            // whether the claim succeeded.
            storage.claim(event, cycles.toleranceMillis(), claimed -> {
                // Notify only if the claim succeeded and no normal cycle has arrived in the meantime.
                if (claimed && !cycles.hasNormalNear(expected)) {
                    try {
                        notifier.accept(new Notice(expected, detection));
                    } catch (RuntimeException ignored) {
                        // A failing notifier must not break the check.
                    }
                }
            });
        });
    }
}
