package dev.tornetec.townyalerts.model;

import java.time.Instant;

/**
 * Event-scoped town ruin alert snapshot.
 *
 * @param timestamp detection timestamp
 * @param townName town becoming ruined
 * @param oldMayorName last mayor name when available
 * @param nationName nation name when available
 * @param residentCount resident count at detection time
 */
public record RuinAlert(Instant timestamp, String townName, String oldMayorName, String nationName,
                        Integer residentCount) {
}
