/*
 * Handles the admin command. onCommand checks the permission, then dispatches on the lowercased
 * first argument to private handlers that read and change the plugin's shared state through
 * ChatFilter.instance. Add and remove write the whole filtered set back to the config, but only
 * when the set actually changed. Reload rereads both lists from the config. The same object serves
 * tab completion, and every path needs onEnable to have set the instance first.
 */
package org.Torvonix.chatFilter.Commands

import java.util.Locale

import org.Torvonix.chatFilter.ChatFilter
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter

class ChatFilterCommand : CommandExecutor, TabCompleter {

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        // The permission check runs before anything else, so a sender without it gets no help text
        // either.
        if (!sender.hasPermission("chat.filter.admin")) {
            sender.sendMessage("${ChatColor.RED}You do not have permission to use this command.")
            return true
        }

        if (args.isEmpty()) {
            sendHelpMessage(sender)
            return true
        }

        // Subcommand matching ignores case, so "/chatfilter ADD Foo" reaches addWord; unknown
        // subcommands fall back to the help text.
        when (args[0].lowercase(Locale.getDefault())) {
            "add" -> addWord(sender, args)
            "remove" -> removeWord(sender, args)
            "list" -> listWords(sender)
            "reload" -> reloadConfig(sender)
            "mutechat" -> muteChat(sender)
            "clearchat" -> clearChat(sender)
            else -> sendHelpMessage(sender)
        }

        // Always true, even on bad usage, so Bukkit never adds its own usage message; each handler
        // reports for itself.
        return true
    }

    override fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): List<String> {
        if (command.name.equals("chatfilter", true)) {
            if (args.size == 1) {
                val subcommands = listOf("add", "remove", "list", "reload", "mutechat", "clearchat")
                // Case-insensitive prefix match: "re" suggests both remove and reload.
                return subcommands.filter { it.startsWith(args[0], true) }
            } else if (args.size == 2 && args[0].equals("remove", true)) {
                val plugin = ChatFilter.instance
                // Entries are stored lowercase, and ignoring case lets a typed "Fo" still suggest
                // "foo".
                return plugin.filteredWords.filter { it.startsWith(args[1], true) }
            }
        }
        return emptyList()
    }

    private fun addWord(sender: CommandSender, args: Array<out String>) {
        if (args.size < 2) {
            sender.sendMessage("${ChatColor.RED}Usage: /chatfilter add [word]")
            return
        }
        // Lowercased to match how the loaders store entries; only args[1] is used, so any further
        // words are ignored.
        val word = args[1].lowercase(Locale.getDefault())
        val plugin = ChatFilter.instance

        // add returns false for a duplicate, so the config is written only when the set grew.
        if (plugin.filteredWords.add(word)) {
            plugin.saveFilteredWords()
            sender.sendMessage("${ChatColor.GREEN}Word '$word' added to the filter.")
        } else {
            sender.sendMessage("${ChatColor.RED}Word '$word' is already in the filter.")
        }
    }

    private fun removeWord(sender: CommandSender, args: Array<out String>) {
        if (args.size < 2) {
            sender.sendMessage("${ChatColor.RED}Usage: /chatfilter remove [word]")
            return
        }
        val word = args[1].lowercase(Locale.getDefault())
        val plugin = ChatFilter.instance

        // remove returns false when the word is absent, so nothing is saved in that case.
        if (plugin.filteredWords.remove(word)) {
            plugin.saveFilteredWords()
            sender.sendMessage("${ChatColor.GREEN}Word '$word' removed from the filter.")
        } else {
            sender.sendMessage("${ChatColor.RED}Word '$word' is not in the filter.")
        }
    }

    private fun listWords(sender: CommandSender) {
        val plugin = ChatFilter.instance
        sender.sendMessage("${ChatColor.YELLOW}Filtered words:")
        // An empty filter sends an empty line after the header.
        sender.sendMessage(plugin.filteredWords.joinToString(", "))
    }

    private fun reloadConfig(sender: CommandSender) {
        val plugin = ChatFilter.instance
        plugin.reload()
        sender.sendMessage("${ChatColor.GREEN}Configuration reloaded.")
    }

    private fun muteChat(sender: CommandSender) {
        val plugin = ChatFilter.instance
        // The flag lives only in memory and is not saved to the config, so it starts false again
        // on each enable.
        plugin.chatMuted = !plugin.chatMuted
        if (plugin.chatMuted) {
            Bukkit.broadcastMessage("${ChatColor.RED}Chat has been muted.")
        } else {
            Bukkit.broadcastMessage("${ChatColor.GREEN}Chat has been unmuted.")
        }
    }

    private fun clearChat(sender: CommandSender) {
        repeat(100) { // Clear 100 lines of chat
            Bukkit.broadcastMessage("")
        }
        Bukkit.broadcastMessage("${ChatColor.GREEN}Chat has been cleared.")
    }

    private fun sendHelpMessage(sender: CommandSender) {
        // If the key is missing, nothing is sent; '&' codes in the text become colors.
        val helpMessage = ChatFilter.instance.config.getString("help-message")
        if (helpMessage != null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', helpMessage))
        }
    }
}
