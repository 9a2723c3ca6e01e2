// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.inventory;

import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private ItemMeta meta;

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy: changes reach the stack only through setItemMeta. */
    public ItemMeta getItemMeta() {
        // Gives null when no meta is set, where Bukkit makes one for non-air items.
        return meta == null ? null : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }
}
