package dev.tornetec.townyalerts.model;

import java.time.Instant;
import java.util.List;

/**
 * Event-scoped immutable snapshot of Towny's daily summary.
 *
 * @param timestamp cycle timestamp supplied by Towny
 * @param townUpkeepCollected Towny upkeep amount
 * @param nationUpkeepCollected Towny nation upkeep amount
 * @param bankruptedTowns towns marked bankrupt by Towny
 * @param fallenTowns towns ruined by Towny during the same cycle
 * @param fallenNations nations disbanded by Towny during the same cycle
 */
public record NewDaySummary(Instant timestamp, double townUpkeepCollected, double nationUpkeepCollected,
                            List<String> bankruptedTowns, List<String> fallenTowns, List<String> fallenNations) {
    public NewDaySummary {
        timestamp = timestamp == null ? Instant.now() : timestamp;
        bankruptedTowns = List.copyOf(bankruptedTowns == null ? List.of() : bankruptedTowns);
        fallenTowns = List.copyOf(fallenTowns == null ? List.of() : fallenTowns);
        fallenNations = List.copyOf(fallenNations == null ? List.of() : fallenNations);
    }
}
