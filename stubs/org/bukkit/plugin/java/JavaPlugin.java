// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File configFile;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server that loads the plugin, before onEnable. */
    public final void init(Server server, String name, File dataFolder, Map<String, PluginCommand> commands) {
        this.server = server;
        this.configFile = new File(dataFolder, "config.yml");
        this.commands = commands;
        // This is a plain logger named for the plugin, where Bukkit gives a PluginLogger that
        // prefixes each message with the plugin's name.
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // No defaults are taken from the bundled config.yml, which Bukkit's reloadConfig does set.
        config = new FileConfiguration();
        try {
            config.load(configFile);
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Cannot load " + configFile, e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    /** Copies the config.yml bundled with the plugin into its folder, unless one is there. */
    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml");
        if (in == null) throw new IllegalArgumentException("The plugin holds no config.yml");
        try (in) {
            configFile.getParentFile().mkdirs();
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + configFile, e);
        }
    }

    /** The command that plugin.yml declares under this name, else null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public final Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }
}
