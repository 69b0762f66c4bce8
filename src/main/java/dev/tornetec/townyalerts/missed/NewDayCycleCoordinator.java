/*
 * Keeps the 16 most recently marked normal cycle times in epoch milliseconds and answers whether
 * any of them lies within two minutes of an expected instant. Every access is synchronized on the
 * instance.
 */
package dev.tornetec.townyalerts.missed;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;

/** Remembers the most recent normal NewDayEvent timestamps. */
public final class NewDayCycleCoordinator {
    private static final long TOLERANCE = 120_000L;
    private final Deque<Long> normal = new ArrayDeque<>();

    public synchronized void markNormal(Instant time) {
        normal.addLast(time.toEpochMilli());
        while (normal.size() > 16) normal.removeFirst();
    }

    public synchronized boolean hasNormalNear(Instant expected) {
        long expectedMillis = expected.toEpochMilli();
        // Example: a normal run at 12:00:00 and an expected time of 12:01:30 differ by 90,000 ms,
        // which is within 120,000, so this returns true.
        return normal.stream().anyMatch(
                value -> Math.abs(value - expectedMillis) <= TOLERANCE);
    }

    public long toleranceMillis() { return TOLERANCE; }
}
