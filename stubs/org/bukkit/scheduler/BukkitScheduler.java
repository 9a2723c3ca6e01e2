// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on another thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
