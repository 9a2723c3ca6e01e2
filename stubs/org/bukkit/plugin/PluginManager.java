// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Every @EventHandler method of the listener receives the events of its parameter's type. */
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
