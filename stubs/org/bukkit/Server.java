package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Bukkit's Server. */
public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    String getVersion();
}
