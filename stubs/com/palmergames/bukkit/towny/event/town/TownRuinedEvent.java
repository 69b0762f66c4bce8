/* Stand-in for Towny's TownRuinedEvent. */
package com.palmergames.bukkit.towny.event.town;

import com.palmergames.bukkit.towny.object.Town;

import org.bukkit.event.Event;

public class TownRuinedEvent extends Event {
    private final Town town;
    private final String oldMayorName;

    public TownRuinedEvent(Town town, String oldMayorName) {
        this.town = town;
        this.oldMayorName = oldMayorName;
    }

    public Town getTown() { return town; }
    public String getOldMayorName() { return oldMayorName; }
}
