package org.Torvonix.chatFilter.Listeners

import org.Torvonix.chatFilter.ChatFilter
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.block.SignChangeEvent
import java.util.Locale

/**
 * Blocks sign text that matches a filtered word; a match inside a whitelisted word is let through.
 */
class SignListener : Listener {

    @EventHandler
    fun onSignChange(event: SignChangeEvent) {
        val player = event.player
        val lines = event.lines
        // Lines are joined with spaces, so a word split across two lines is not matched, and the
        // staff message shows the sign as one line.
        val combinedText = lines.joinToString(" ")

        val chatFilter = ChatFilter.instance
        val config = chatFilter.config
        // Matching is a plain substring test on lowercased text, so filtered and whitelisted
        // entries only match if stored in lowercase.
        val lowerCaseLines = combinedText.lowercase(Locale.getDefault())

        // Whitelisted words are blanked out first, so only matches outside them count
        val outsideWhitelist = chatFilter.whitelistedWords.fold(lowerCaseLines) { text, whitelistedWord -> text.replace(whitelistedWord, " ") }
        // Check if the sign contains any filtered words outside its whitelisted words
        val filteredWord = chatFilter.filteredWords.firstOrNull { word ->
            outsideWhitelist.contains(word)
        }

        if (filteredWord != null) {
            // Set the new sign content
            val renamedSign = config.getString("renamed-sign")
            // With no "renamed-sign" set, the original text stays on the sign even though the
            // player and staff are still told it was filtered.
            if (renamedSign != null) {
                event.setLine(0, ChatColor.translateAlternateColorCodes('&', renamedSign))
                event.setLine(1, "")
                event.setLine(2, "")
                event.setLine(3, "")
            }

            // Send message to the player
            val rawMessage = config.getString("messages.renamed-sign")
            // A missing message key yields an empty string, so the player still gets a blank
            // message.
            val formattedMessage = rawMessage?.replace("%name%", config.getString("server-name") ?: "")
                ?.replace("%filteredword%", filteredWord)
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', formattedMessage ?: ""))

            // Broadcast message to staff with chat.filter.staff permission
            val staffMessage = config.getString("messages.filtered-sign-message")
                ?.replace("%name%", config.getString("server-name") ?: "")
                ?.replace("%player%", player.name)
                ?.replace("%message%", combinedText) // Replace with the full lines of the sign
                ?.replace("%filteredword%", filteredWord)
            // Staff with chat.filter.staff get the alert, or a blank line if the message key is
            // missing.
            Bukkit.getOnlinePlayers().forEach { onlinePlayer ->
                if (onlinePlayer.hasPermission("chat.filter.staff")) {
                    onlinePlayer.sendMessage(ChatColor.translateAlternateColorCodes('&', staffMessage ?: ""))
                }
            }
        }
    }
}
