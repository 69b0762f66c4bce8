/* Stand-in for Towny's NewDayEvent: the upkeep collected and what fell at a new day. */
package com.palmergames.bukkit.towny.event;

import java.util.List;

import org.bukkit.event.Event;

public class NewDayEvent extends Event {
    private final long time;
    private final double townUpkeep;
    private final double nationUpkeep;
    private final List<String> bankrupted;
    private final List<String> fallenTowns;
    private final List<String> fallenNations;

    public NewDayEvent(long time, double townUpkeep, double nationUpkeep, List<String> bankrupted,
                       List<String> fallenTowns, List<String> fallenNations) {
        this.time = time;
        this.townUpkeep = townUpkeep;
        this.nationUpkeep = nationUpkeep;
        this.bankrupted = bankrupted;
        this.fallenTowns = fallenTowns;
        this.fallenNations = fallenNations;
    }

    public long getTime() { return time; }
    public double getTownUpkeepCollected() { return townUpkeep; }
    public double getNationUpkeepCollected() { return nationUpkeep; }
    public List<String> getBankruptedTowns() { return bankrupted; }
    public List<String> getFallenTowns() { return fallenTowns; }
    public List<String> getFallenNations() { return fallenNations; }
}
