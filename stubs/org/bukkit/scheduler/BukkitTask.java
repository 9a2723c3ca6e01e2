// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.scheduler;

public interface BukkitTask {
}
