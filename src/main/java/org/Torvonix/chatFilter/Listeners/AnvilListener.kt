/*
 * Blocks anvil renames whose result name contains a filtered word, by clearing the prepared result
 * so the renamed item cannot be taken out. The check lowercases the display name, blanks out each
 * whitelisted entry, and then looks for the first filtered word as a plain substring. Both word
 * lists come from the shared ChatFilter instance. On a match, the player and every online holder
 * of chat.filter.staff get messages built from config templates, but only if that player's last
 * notice was more than ten seconds ago. The UUID-keyed cooldown map carries that timing between
 * events.
 */
package org.Torvonix.chatFilter.Listeners

import org.Torvonix.chatFilter.ChatFilter
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.PrepareAnvilEvent
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AnvilListener : Listener {

    /**
     * This is the minimum gap between notices to one player. The result is still cleared on every
     * match inside the gap; only the messages are skipped.
     */
    private val cooldownMillis: Long = 10000 // 10 seconds cooldown
    /**
     * Holds each player's last notice time in epoch milliseconds. Entries are written only after
     * messages go out and are never removed.
     */
    private val cooldowns = ConcurrentHashMap<UUID, Long>()

    @EventHandler
    fun onPrepareAnvil(event: PrepareAnvilEvent) {
        val player = event.view.player
        val item = event.result

        val plugin = ChatFilter.instance

        val config = plugin.config

        item?.takeIf { it.hasItemMeta() }?.let {
            val meta = it.itemMeta

            meta?.takeIf { it.hasDisplayName() }?.let { metaDisplay ->
                val display = metaDisplay.displayName
                // The text is lowercased before substring matching, so filtered or whitelisted
                // entries stored with capital letters can never match.
                val displayLower = display.lowercase(Locale.getDefault())

                // Whitelisted words are blanked out first, so only matches outside them count
                val outsideWhitelist = plugin.whitelistedWords.fold(displayLower) { text, whitelisted -> text.replace(whitelisted, " ") }
                // Check for filtered words without regex
                val filteredWord = plugin.filteredWords.firstOrNull { word ->
                    outsideWhitelist.contains(word)
                }
                // Example: with whitelist "scatter" and filtered word "cat", the name "Scattered"
                // becomes "scattered" and then " ed", so "cat" no longer matches. A separate "cat"
                // elsewhere in the name would still match.
                if (filteredWord != null) {
                    // Reset the anvil result
                    event.result = null

                    val now = System.currentTimeMillis()
                    // A player who has never been notified defaults to 0, so their first match
                    // always passes the cooldown check.
                    val lastMessageTime = cooldowns.getOrDefault(player.uniqueId, 0)

                    // The comparison is strict, so a match exactly 10000 ms after the last notice
                    // is still suppressed.
                    if (now - lastMessageTime > cooldownMillis) {
                        // Player can receive the message
                        // A missing server-name becomes an empty string; a missing message key
                        // ends up sending an empty message.
                        val playerMessage = config.getString("messages.renamed-item")
                            ?.replace("%name%", config.getString("server-name") ?: "")
                            ?.replace("%filteredword%", filteredWord)

                        // Notify the player
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', playerMessage ?: ""))

                        // %message% receives the full original display name, with its case and
                        // colour codes kept.
                        val staffMessage = config.getString("messages.filtered-item-message")
                            ?.replace("%name%", config.getString("server-name") ?: "")
                            ?.replace("%player%", player.name)
                            ?.replace("%message%", display)
                            ?.replace("%filteredword%", filteredWord)

                        // Notify staff members
                        Bukkit.getOnlinePlayers().forEach { staff ->
                            if (staff.hasPermission("chat.filter.staff")) {
                                // Colour codes are translated after the placeholders are filled,
                                // so any & codes inside the display name are translated as well.
                                staff.sendMessage(ChatColor.translateAlternateColorCodes('&', staffMessage ?: ""))
                            }
                        }

                        // Update the cooldown
                        cooldowns[player.uniqueId] = now
                    }
                }
            }
        }
    }

}
