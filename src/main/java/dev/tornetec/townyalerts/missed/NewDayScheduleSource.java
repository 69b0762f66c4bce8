/*
 * Supplies the previous expected cycle for an instant; an empty result means there is nothing to
 * check.
 */
package dev.tornetec.townyalerts.missed;

import java.time.Instant;
import java.util.Optional;

public interface NewDayScheduleSource {
    Optional<ExpectedCycle> previousExpectedCycle(Instant now);

    record ExpectedCycle(Instant timestamp, long intervalSeconds) { }
}
