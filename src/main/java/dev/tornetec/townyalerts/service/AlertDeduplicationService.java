package dev.tornetec.townyalerts.service;

import java.time.Clock;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded expiring in-memory duplicate guard for alert keys.
 */
public final class AlertDeduplicationService {
    private final Map<String, Long> entries = new LinkedHashMap<>();
    private final long ttlMillis;
    private final int maxSize;
    private final Clock clock;

    public AlertDeduplicationService(Duration ttl, int maxSize) {
        this(ttl, maxSize, Clock.systemUTC());
    }

    AlertDeduplicationService(Duration ttl, int maxSize, Clock clock) {
        this.ttlMillis = ttl.toMillis();
        this.maxSize = maxSize;
        this.clock = clock;
    }

    /**
     * Atomically accepts a new key or rejects an active duplicate.
     *
     * @param key deterministic alert key
     * @return true when the key was accepted
     */
    public synchronized boolean accept(String key) {
        long now = clock.millis();
        entries.entrySet().removeIf(entry -> now - entry.getValue() >= ttlMillis);
        if (entries.containsKey(key)) return false;
        while (entries.size() >= maxSize) {
            Iterator<String> iterator = entries.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
        entries.put(key, now);
        return true;
    }
}
