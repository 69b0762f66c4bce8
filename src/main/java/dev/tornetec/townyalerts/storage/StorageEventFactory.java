/*
 * Builds StorageEvent records from alert snapshots, giving each a key derived from its type, town
 * and timestamp so the same event maps to the same stored entry. The new-day record keeps town
 * upkeep as its amount and packs the other totals and name lists into a hand-built JSON payload.
 */
package dev.tornetec.townyalerts.storage;

import dev.tornetec.townyalerts.model.BankruptcyAlert;
import dev.tornetec.townyalerts.model.NewDaySummary;
import dev.tornetec.townyalerts.model.RuinAlert;

import java.time.Instant;
import java.util.List;

/** Creates minimal deterministic persistence snapshots without retaining Towny objects. */
public final class StorageEventFactory {
    private StorageEventFactory() {}

    public static StorageEvent newDay(String serverId, NewDaySummary s) {
        return new StorageEvent("newday:" + s.timestamp().toEpochMilli(), serverId, "NEW_DAY", s.timestamp(), null, null,
                null, s.townUpkeepCollected(), payload(s));
    }
    public static StorageEvent bankruptcy(String serverId, BankruptcyAlert a) {
        return new StorageEvent("bankruptcy:" + a.townName() + ":" + a.timestamp().toEpochMilli(), serverId,
                "TOWN_BANKRUPTCY", a.timestamp(), a.townName(), a.nationName(), a.mayorName(), a.balance(), null);
    }
    public static StorageEvent ruin(String serverId, RuinAlert a) {
        return new StorageEvent("ruin:" + a.townName() + ":" + a.timestamp().toEpochMilli(), serverId,
                "TOWN_RUINED", a.timestamp(), a.townName(), a.nationName(), a.oldMayorName(), null, null);
    }
    /**
     * Unlike the other keys, this one also embeds the server ID, and the record has no amount or
     * names.
     */
    public static StorageEvent missedNewDay(String serverId, Instant expected) {
        return new StorageEvent("MISSED_NEW_DAY_NOTICE:" + serverId + ":" + expected.toEpochMilli(), serverId,
                "MISSED_NEW_DAY_NOTICE", expected, null, null, null, null, null);
    }
    private static String payload(NewDaySummary s) {
        return "{\"nationUpkeepCollected\":" + s.nationUpkeepCollected() + ",\"bankruptedTowns\":"
                + array(s.bankruptedTowns()) + ",\"fallenTowns\":" + array(s.fallenTowns())
                + ",\"fallenNations\":" + array(s.fallenNations()) + "}";
    }
    private static String array(List<String> values) {
        // Starts from "[" and adds a comma only after the first element: A and B give ["A", then
        // ["A","B" and finally ["A","B"]; an empty list gives [].
        return values.stream().map(StorageEventFactory::quote).reduce("[", (a, b) -> a + (a.length() > 1 ? "," : "") + b) + "]";
    }
    /**
     * Backslashes are escaped before quotes and line breaks so the escapes added afterwards are
     * not doubled; a null name becomes an empty string.
     */
    private static String quote(String s) {return '"' + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r")) + '"';}
}
