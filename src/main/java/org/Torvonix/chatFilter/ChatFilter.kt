package org.Torvonix.chatFilter

import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

import org.Torvonix.chatFilter.Commands.ChatFilterCommand
import org.Torvonix.chatFilter.Listeners.AnvilListener
import org.Torvonix.chatFilter.Listeners.ChatListener
import org.Torvonix.chatFilter.Listeners.ItemListener
import org.Torvonix.chatFilter.Listeners.SignListener
import org.bukkit.plugin.java.JavaPlugin

class ChatFilter : JavaPlugin() {

    /**
     * Entries are kept lowercased by the loaders and by the add and remove commands, so text must
     * be lowercased before it is compared with them. Chat reads them off the main thread, so
     * they are copy-on-write sets that commands and reloads can change while chat iterates them.
     */
    val filteredWords = CopyOnWriteArraySet<String>()
    val whitelistedWords = CopyOnWriteArraySet<String>()
    var chatMuted: Boolean = false

    companion object {
        /**
         * Assigned first thing in onEnable, before commands and listeners exist; reading it
         * earlier throws UninitializedPropertyAccessException.
         */
        lateinit var instance: ChatFilter
            private set
    }

    override fun onEnable() {
        instance = this
        // Writes the bundled config only when none exists, so the loads below have lists to read.
        saveDefaultConfig()

        loadFilteredWords()
        loadWhitelistedWords() // Muat kata-kata dari whitelist

        val command = ChatFilterCommand()
        getCommand("chatfilter")?.setExecutor(command)
        getCommand("chatfilter")?.tabCompleter = command

        server.pluginManager.registerEvents(ChatListener(), this) // Daftarkan ChatListener
        server.pluginManager.registerEvents(AnvilListener(), this) // Daftarkan AnvilListener
        server.pluginManager.registerEvents(SignListener(), this) // Daftarkan SignListener
        server.pluginManager.registerEvents(ItemListener(), this) // Daftarkan ItemListener
        logger.info("ChatFilter has been enabled!")
    }

    override fun onDisable() {
        logger.info("ChatFilter has been disabled!")
    }

    fun reload() {
        // The file must be reread before loading, or the lists would be rebuilt from the cached
        // copy.
        reloadConfig()
        loadFilteredWords()
        loadWhitelistedWords() // Muat ulang kata-kata dari whitelist
    }

    fun loadFilteredWords() {
        // Clearing first makes each load a full replacement; a missing key gives an empty list.
        filteredWords.clear()
        config.getStringList("filtered-words").forEach {
            filteredWords.add(it.lowercase(Locale.getDefault()))
        }
    }

    fun loadWhitelistedWords() {
        whitelistedWords.clear()
        config.getStringList("whitelisted-words").forEach {
            whitelistedWords.add(it.lowercase(Locale.getDefault()))
        }
    }

    /**
     * Only the filter list is written back; the whitelist is only ever read from the file.
     */
    fun saveFilteredWords() {
        config.set("filtered-words", filteredWords.toList())
        saveConfig()
    }
}
