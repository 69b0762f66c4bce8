/* Stand-in for Towny's settings: the day interval in seconds, from TOWNY_DAY_INTERVAL (default 86400). */
package com.palmergames.bukkit.towny;

import org.bukkit.StandInServer;

public final class TownySettings {
    private TownySettings() {}

    public static long getDayInterval() { return Long.parseLong(StandInServer.setting("TOWNY_DAY_INTERVAL", "86400")); }
}
