package dev.tornetec.townyalerts.model;

import java.time.Instant;

/**
 * Event-scoped town bankruptcy alert snapshot.
 *
 * @param timestamp detection timestamp
 * @param townName town entering bankruptcy
 * @param mayorName mayor name when available
 * @param nationName nation name when available
 * @param balance town balance snapshot when available
 * @param residentCount resident count at detection time
 */
public record BankruptcyAlert(Instant timestamp, String townName, String mayorName, String nationName, Double balance,
                              Integer residentCount) {
}
