/*
 * Replaces filtered item names when a player clicks an item in an inventory or picks one up. Both
 * handlers run the same check as the other listeners: lowercase the display name, blank out
 * whitelisted entries, then take the first filtered word found as a substring. On a match, the
 * display name is replaced with the top-level renamed-item config value and the changed meta is
 * written back to the stack. If that key is missing, the item is left unchanged. No messages are
 * sent.
 */
package org.Torvonix.chatFilter.Listeners

import org.Torvonix.chatFilter.ChatFilter
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.player.PlayerPickupItemEvent
import java.util.Locale

class ItemListener : Listener {

    @EventHandler
    fun onInventoryClick(event: InventoryClickEvent) {
        // When currentItem is null, the safe-call chain skips the whole check.
        val item = event.currentItem
        item?.takeIf { it.hasItemMeta() }?.let {
            val meta = it.itemMeta

            meta?.takeIf { it.hasDisplayName() }?.let { metaDisplay ->
                val display = metaDisplay.displayName

                val plugin = ChatFilter.instance

                val displayLower = display.lowercase(Locale.getDefault())

                // Whitelisted words are blanked out first, so only matches outside them count
                val outsideWhitelist = plugin.whitelistedWords.fold(displayLower) { text, whitelisted -> text.replace(whitelisted, " ") }
                // Check for filtered words without regex
                val filteredWord = plugin.filteredWords.firstOrNull { word ->
                    outsideWhitelist.contains(word)
                }

                // The configured name is applied exactly as written, with no & colour-code
                // translation, unlike the message templates.
                if (filteredWord != null) {
                    plugin.config.getString("renamed-item")?.let { newName ->
                        metaDisplay.setDisplayName(newName)
                        // Writing the edited meta back to the stack is what stores the new name on
                        // the item.
                        it.itemMeta = metaDisplay
                    }
                }
            }
        }
    }

    @EventHandler
    fun onPlayerPickupItem(event: PlayerPickupItemEvent) {
        val item = event.item.itemStack
        item.takeIf { it.hasItemMeta() }?.let {
            val meta = it.itemMeta

            meta?.takeIf { it.hasDisplayName() }?.let { metaDisplay ->
                val display = metaDisplay.displayName

                val plugin = ChatFilter.instance

                val displayLower = display.lowercase(Locale.getDefault())

                // Whitelisted words are blanked out first, so only matches outside them count
                val outsideWhitelist = plugin.whitelistedWords.fold(displayLower) { text, whitelisted -> text.replace(whitelisted, " ") }
                // Check for filtered words without regex
                val filteredWord = plugin.filteredWords.firstOrNull { word ->
                    outsideWhitelist.contains(word)
                }

                // Renamed items are checked again on later clicks and pickups. They only match
                // again if the configured replacement name itself contains a filtered word.
                if (filteredWord != null) {
                    plugin.config.getString("renamed-item")?.let { newName ->
                        metaDisplay.setDisplayName(newName)
                        it.itemMeta = metaDisplay
                    }
                }
            }
        }
    }
}
