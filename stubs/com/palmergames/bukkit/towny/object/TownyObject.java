/* Stand-in for Towny's TownyObject: a named town, resident or nation. */
package com.palmergames.bukkit.towny.object;

public class TownyObject {
    private final String name;

    public TownyObject(String name) { this.name = name; }

    public String getName() { return name; }
}
