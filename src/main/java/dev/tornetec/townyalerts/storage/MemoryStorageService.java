/*
 * Keeps event keys in a concurrent set for the life of this object only, so duplicate suppression
 * starts empty with each new instance.
 */
package dev.tornetec.townyalerts.storage;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Disabled-storage implementation retaining only instance-lifetime duplicate suppression.
 */
public final class MemoryStorageService implements StorageService {
    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    @Override public StorageType type() {return StorageType.MEMORY;}
    @Override public StorageState state() {return StorageState.DISABLED;}
    @Override public String description() {return "in-memory";}
    @Override public void initialize() {}
    /**
     * Keys join server ID and event key with a colon; add returns false for a repeat, reporting it
     * as already stored.
     */
    @Override public boolean store(StorageEvent e) {return keys.add(e.serverId() + ":" + e.eventKey());}
    @Override public void testConnection() {}
    @Override public boolean containsEvent(String serverId, String eventKey) {return keys.contains(serverId + ":" + eventKey);}
    @Override public boolean containsNewDayNear(String serverId, long timestamp, long tolerance) {
        // Scans new-day keys, whose suffix is epoch millis: stored 1000, timestamp 1300 and
        // tolerance 500 give 300 ≤ 500, a match.
        String prefix = serverId + ":newday:"; return keys.stream().filter(k -> k.startsWith(prefix))
                .map(k -> k.substring(prefix.length())).anyMatch(v -> {try {return Math.abs(Long.parseLong(v) - timestamp) <= tolerance;}
                catch (NumberFormatException ignored) {return false;}});
    }
}
