package dev.tornetec.townyalerts.missed;

import com.palmergames.bukkit.towny.TownySettings;
import com.palmergames.util.TimeMgmt;

import java.time.Instant;
import java.util.Optional;

/** Normal-server source using Towny's own scheduler calculation. */
public final class TownyRuntimeScheduleSource implements NewDayScheduleSource {

    @Override
    public Optional<ExpectedCycle> previousExpectedCycle(Instant now) {
        long intervalSeconds = TownySettings.getDayInterval();
        long until = TimeMgmt.townyTime();
        if (intervalSeconds <= 0L || until < 0L) return Optional.empty();
        return Optional.of(new ExpectedCycle(
                now.plusSeconds(until).minusSeconds(intervalSeconds), intervalSeconds));
    }
}
