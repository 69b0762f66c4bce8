/* Stand-in for Bukkit's scheduler: tasks run on the one server thread; a tick is 50 ms. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);
    void runTaskLater(Plugin plugin, Runnable task, long ticks);
}
