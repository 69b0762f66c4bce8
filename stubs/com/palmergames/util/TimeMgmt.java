/* Stand-in for Towny's TimeMgmt: new days fall every day interval, on the grid of TOWNY_NEW_DAY_TIME (local, default 12:00:00). */
package com.palmergames.util;

import com.palmergames.bukkit.towny.TownySettings;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZonedDateTime;

import org.bukkit.StandInServer;

public final class TimeMgmt {
    private TimeMgmt() {}

    /** Seconds until the next new day. */
    public static long townyTime() {
        ZonedDateTime now = ZonedDateTime.now();
        LocalTime newDay = LocalTime.parse(StandInServer.setting("TOWNY_NEW_DAY_TIME", "12:00:00"));
        return Math.floorMod(Duration.between(now, now.with(newDay)).getSeconds(), TownySettings.getDayInterval());
    }
}
