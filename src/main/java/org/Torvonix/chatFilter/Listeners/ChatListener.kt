/*
 * Filters player chat and notifies the sender and staff when a message is blocked. While chat is
 * muted, messages from anyone without chat.filter.staff are refused. Holders of chat.filter.bypass
 * skip the word check. Every other message is lowercased, cleared of whitelisted entries and
 * searched for the first filtered word from the shared ChatFilter instance. A hit cancels the
 * message, tells the sender and all online staff through config templates, and passes the sender,
 * raw message and word to WebhookIntegrations.sendWebhook. There is no cooldown here, so every
 * blocked message produces notices.
 */
package org.Torvonix.chatFilter.Listeners

import org.Torvonix.chatFilter.ChatFilter
import org.Torvonix.chatFilter.Utils.WebhookIntegrations
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent
import java.util.Locale

class ChatListener : Listener {

    @EventHandler
    fun onPlayerChat(event: AsyncPlayerChatEvent) {
        val player = event.player
        val message = event.message

        val plugin = ChatFilter.instance

        val config = plugin.config

        // The mute check runs before the bypass check, so bypass holders are still muted unless
        // they also hold chat.filter.staff.
        if (plugin.chatMuted && !player.hasPermission("chat.filter.staff")) {
            event.isCancelled = true
            player.sendMessage(ChatColor.RED.toString() + "Chat is currently muted.")
            return
        }

        if (player.hasPermission("chat.filter.bypass")) return // Bypass permission check

        val messageLower = message.lowercase(Locale.getDefault())

        // Whitelisted words are blanked out first, so only matches outside them count
        val outsideWhitelist = plugin.whitelistedWords.fold(messageLower) { text, whitelisted -> text.replace(whitelisted, " ") }
        // Check for filtered words without regex
        val filteredWord = plugin.filteredWords.firstOrNull { word ->
            outsideWhitelist.contains(word)
        }

        // Only the first filtered word in list order is reported, even if the message contains
        // several.
        if (filteredWord != null) {
            event.isCancelled = true

            // If messages.chat-message is missing, an empty message is sent. If server-name is
            // missing, %name% is filled with nothing.
            val playerMessage = config.getString("messages.chat-message")?.replace("%name%", config.getString("server-name") ?: "")?.replace("%filteredword%", filteredWord)
            // Notify the player
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', playerMessage ?: ""))

            val staffMessage = config.getString("messages.staff-message")?.replace("%name%", config.getString("server-name") ?: "")?.replace("%player%", player.name)?.replace("%message%", message)?.replace("%filteredword%", filteredWord)
            // Notify staff members
            Bukkit.getOnlinePlayers().forEach { staff ->
                if (staff.hasPermission("chat.filter.staff")) {
                    staff.sendMessage(ChatColor.translateAlternateColorCodes('&', staffMessage ?: ""))
                }
            }

            // This runs for every blocked message and receives the unmodified original text rather
            // than the lowercased copy.
            WebhookIntegrations.sendWebhook(player.name, message, filteredWord)
        }
    }
}
