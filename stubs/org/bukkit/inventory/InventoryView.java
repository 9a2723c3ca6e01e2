// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    HumanEntity getPlayer();
}
