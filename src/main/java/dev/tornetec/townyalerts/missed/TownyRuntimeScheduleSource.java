package dev.tornetec.townyalerts.missed;

import com.palmergames.bukkit.towny.TownySettings;
import com.palmergames.util.TimeMgmt;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

/** Normal-server source using Towny's own scheduler calculation. */
public final class TownyRuntimeScheduleSource implements NewDayScheduleSource {

    @Override
    public Optional<ExpectedCycle> previousExpectedCycle(Instant now) {
        long intervalSeconds = TownySettings.getDayInterval();
        long until = TimeMgmt.townyTime();
        if (intervalSeconds <= 0L || until < 0L) return Optional.empty();
        // townyTime() counts whole seconds, rounded down: align now up to the second so that a cycle keeps one timestamp.
        return Optional.of(new ExpectedCycle(now.plusNanos(999_999_999L).truncatedTo(ChronoUnit.SECONDS)
                .plusSeconds(until).minusSeconds(intervalSeconds), intervalSeconds));
    }
}
