package dev.tornetec.townyalerts.storage;

import java.time.Instant;

/**
 * Immutable persisted event snapshot.
 *
 * @param eventKey deterministic duplicate guard key
 * @param serverId configured logical server identifier
 * @param eventType Towny event classification
 * @param occurredAt Towny or synchronous detection timestamp
 * @param townName town when applicable
 * @param nationName nation when applicable
 * @param mayorName mayor when applicable
 * @param amount amount when applicable
 * @param payload minimal escaped JSON payload
 */
public record StorageEvent(String eventKey, String serverId, String eventType, Instant occurredAt,
                           String townName, String nationName, String mayorName, Double amount,
                           String payload) {
}
