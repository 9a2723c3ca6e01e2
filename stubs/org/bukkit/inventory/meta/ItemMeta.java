// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.inventory.meta;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    ItemMeta clone();
}
