// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.command.CommandSender;

public interface HumanEntity extends CommandSender {
    UUID getUniqueId();
}
