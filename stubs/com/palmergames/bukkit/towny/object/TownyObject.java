package com.palmergames.bukkit.towny.object;

/** Stand-in for Towny's TownyObject: a named town, resident or nation. */
public class TownyObject {
    private final String name;

    public TownyObject(String name) { this.name = name; }

    public String getName() { return name; }
}
