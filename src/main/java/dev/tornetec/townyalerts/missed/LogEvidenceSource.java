/*
 * Tells whether the logs show a daily cycle ran within toleranceMillis of expected.
 */
package dev.tornetec.townyalerts.missed;

import java.time.Instant;

public interface LogEvidenceSource {
    boolean confirmsCycle(Instant expected, long toleranceMillis);
}
