// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();

    int broadcastMessage(String message);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();
}
