// Stand-in for a Minecraft server, not a real one: it loads the plugin that plugin.yml names and
// turns console lines into commands and player events (see the README for the lines it takes).
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final File pluginsFolder;
    private final PrintStream out;
    private final Map<String, User> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            out.println("[console] " + message);
        }

        public String getName() {
            return "CONSOLE";
        }

        public boolean hasPermission(String name) {
            return true;
        }
    };
    private JavaPlugin plugin;

    public StandInServer(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("plugins"), System.out);
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            try {
                server.handle(line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        server.disable();
    }

    /** Loads the plugin as a server does: its main class, data folder and commands from plugin.yml. */
    public void enable() throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(command -> commands.put(command.toString(), new PluginCommand(command.toString())));
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name), commands);
        Bukkit.setServer(this);
        plugin.onEnable();
    }

    public void disable() {
        // Only onDisable runs and the listeners stay registered, where disabling a plugin in
        // Bukkit also unregisters its listeners and cancels its tasks.
        plugin.onDisable();
    }

    /** Runs one console line. */
    public void handle(String line) {
        if (line.startsWith("/")) {
            run(console, line.substring(1));
            return;
        }
        String[] words = line.split(" ", 3);
        if (words[0].equals("join")) {
            String[] permissions = line.split(" ");
            players.put(words[1], new User(words[1], new HashSet<>(Arrays.asList(permissions).subList(2, permissions.length))));
            return;
        }
        User player = players.get(words.length > 1 ? words[1] : "");
        if (player == null) {
            out.println("No player has joined by that name: " + line);
            return;
        }
        String text = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "chat" -> {
                if (text.startsWith("/")) {
                    run(player, text.substring(1));
                    return;
                }
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
                // Handlers run on the calling thread and the original text is broadcast, where
                // Bukkit fires this event off the main thread and formats the event's message.
                callEvent(event);
                if (!event.isCancelled()) broadcastMessage("<" + player.getName() + "> " + text);
            }
            case "tab" -> {
                // A trailing space leaves an empty last argument, as when Tab is pressed after one.
                String[] parts = text.substring(1).split(" ", -1);
                PluginCommand command = commands.get(parts[0].toLowerCase());
                String[] args = Arrays.copyOfRange(parts, 1, parts.length);
                out.println("tab: " + String.join(", ", command == null ? List.of() : command.tabComplete(player, parts[0], args)));
            }
            case "anvil" -> {
                PrepareAnvilEvent event = new PrepareAnvilEvent(() -> player, named(text));
                callEvent(event);
                ItemStack result = event.getResult();
                out.println("anvil result: " + (result == null ? "none" : result.getItemMeta().getDisplayName()));
            }
            case "sign" -> {
                String[] lines = {"", "", "", ""};
                String[] given = text.split("\\|", -1);
                System.arraycopy(given, 0, lines, 0, Math.min(given.length, 4));
                callEvent(new SignChangeEvent(player, lines));
                out.println("sign: " + String.join("|", lines));
            }
            case "click", "pickup" -> {
                ItemStack stack = named(text);
                callEvent(words[0].equals("click") ? new InventoryClickEvent(stack) : new PlayerPickupItemEvent(player, () -> stack));
                out.println("item: " + stack.getItemMeta().getDisplayName());
            }
            default -> out.println("Unknown console line: " + line);
        }
    }

    private void run(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else {
            // The result is dropped, where Bukkit sends the command's usage text from plugin.yml
            // when execute returns false.
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
    }

    private static ItemStack named(String displayName) {
        ItemStack stack = new ItemStack();
        stack.setItemMeta(new Meta(displayName));
        return stack;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public int broadcastMessage(String message) {
        players.values().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return players.size() + 1;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            // Only public methods are taken, in the unspecified order getMethods gives and with no
            // priority, where Bukkit also takes non-public handlers and calls them by priority.
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (!handler.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.getValue().invoke(handler.getKey(), event);
            } catch (ReflectiveOperationException e) {
                // A handler's exception reaches the caller, where Bukkit logs it and goes on with
                // the other handlers.
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
            }
        }
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // Each task gets a new thread and a task object with no id or cancel, where Bukkit runs it
        // on its scheduler's pool.
        new Thread(task).start();
        return new BukkitTask() {
        };
    }

    private final class User implements Player {
        private final String name;
        private final Set<String> permissions;
        private final UUID uniqueId = UUID.randomUUID();

        User(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        public String getName() {
            return name;
        }

        public boolean hasPermission(String permission) {
            // Only the permissions named at join count, where a Bukkit player also holds the
            // permissions granted by default.
            return permissions.contains(permission);
        }

        public UUID getUniqueId() {
            return uniqueId;
        }
    }

    private static final class Meta implements ItemMeta {
        private String displayName;

        Meta(String displayName) {
            this.displayName = displayName;
        }

        public boolean hasDisplayName() {
            return displayName != null;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String name) {
            displayName = name;
        }

        public Meta clone() {
            return new Meta(displayName);
        }
    }
}
