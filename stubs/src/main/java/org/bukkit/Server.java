// Stand-in for a Minecraft server: one world, joined players, a console, and the plugins it loads.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private final File root;
    private final PrintStream output;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World(this, "world");
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commandsByLabel = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final ConsoleCommandSender console;

    /**
     * The server's folder holds plugins/&lt;name&gt;/ for each plugin; everything the console or
     * a player receives, and every log line, is printed to output.
     */
    public Server(File root, PrintStream output) {
        this.root = root;
        this.output = output;
        this.console = new ConsoleCommandSender(this, output);
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public synchronized Collection<? extends Player> getOnlinePlayers() {
        // Returns a snapshot taken under the lock, so players who join or quit later do not show
        // up in it; Bukkit documents its collection as a live view.
        return List.copyOf(players.values());
    }

    public synchronized Player getPlayer(UUID uniqueId) {
        return players.get(uniqueId);
    }

    public synchronized Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public World getWorld() {
        return world;
    }

    /**
     * Loads the plugin whose plugin.yml the class loader holds, binds its commands and aliases,
     * and enables it; a plugin whose enable throws is logged and disabled, as a server does.
     */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        YamlConfiguration description;
        try (InputStream stream = loader.getResourceAsStream("plugin.yml")) {
            if (stream == null) {
                throw new IOException("No plugin.yml found");
            }
            description = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        }
        String name = description.getString("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> commands = new HashMap<>();
        ConfigurationSection commandSection = description.getConfigurationSection("commands");
        for (String commandName : commandSection == null ? Set.<String>of() : commandSection.getKeys(false)) {
            PluginCommand command = new PluginCommand(commandName);
            commands.put(commandName, command);
            commandsByLabel.put(commandName.toLowerCase(Locale.ROOT), command);
            for (String alias : commandSection.getStringList(commandName + ".aliases")) {
                commandsByLabel.put(alias.toLowerCase(Locale.ROOT), command);
            }
        }
        plugin.initialize(this, name, new File(root, "plugins/" + name), loader, createLogger(name), commands);
        plugins.add(plugin);
        plugin.getLogger().info("Enabling " + name);
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (RuntimeException exception) {
            plugin.getLogger().severe("Error occurred while enabling " + name + ": " + exception);
            disable(plugin);
        }
        return plugin;
    }

    public Player join(String name, boolean op, Set<String> grantedPermissions) {
        // Offline-mode servers derive a player's id from the name, so it is the same on every join.
        UUID uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // Every player starts at 0, 64, 0 in the single world, whereas a real server places them
        // at their saved position or the world spawn.
        Player player = new Player(this, output, name, uniqueId, op, grantedPermissions, new Location(world, 0.0D, 64.0D, 0.0D));
        synchronized (this) {
            players.put(uniqueId, player);
        }
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        synchronized (this) {
            players.remove(player.getUniqueId());
        }
        player.setOnline(false);
    }

    /**
     * Runs a typed command line, with or without its slash, as the sender.
     */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.strip().replaceFirst("^/", "").split(" +");
        PluginCommand command = commandsByLabel.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Completes the last word of a partly typed line; a trailing space starts a new, empty word.
     */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commandsByLabel.get(words[0].toLowerCase(Locale.ROOT));
        return command == null || words.length < 2 ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Fires the chat event off the main thread, as a server does, and broadcasts the line unless
     * a listener cancelled it.
     */
    public void chat(Player player, String message) throws InterruptedException {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        Thread chatThread = new Thread(() -> pluginManager.callEvent(event), "Async Chat Thread");
        chatThread.start();
        chatThread.join();
        if (!event.isCancelled()) {
            // Broadcasts the original text to every online player, whereas a real server would
            // build the line from the message, format and recipients as the listeners left them on
            // the event.
            getOnlinePlayers().forEach(receiver -> receiver.sendMessage("<" + player.getName() + "> " + message));
        }
    }

    /**
     * Clicks a slot of the inventory the player has open and tells whether the click went through.
     */
    public boolean click(Player player, int rawSlot) {
        Inventory open = player.getOpenInventory();
        if (open == null) {
            return false;
        }
        InventoryClickEvent event = new InventoryClickEvent(player, open, rawSlot);
        pluginManager.callEvent(event);
        return !event.isCancelled();
    }

    public boolean drag(Player player) {
        Inventory open = player.getOpenInventory();
        if (open == null) {
            return false;
        }
        InventoryDragEvent event = new InventoryDragEvent(open);
        pluginManager.callEvent(event);
        return !event.isCancelled();
    }

    public void tick(int count) {
        for (int index = 0; index < count; index++) {
            scheduler.tick();
        }
    }

    /**
     * Disables every plugin, newest first, after the async work already started has finished.
     */
    public void stop() throws Exception {
        scheduler.awaitAsyncTasks();
        for (int index = plugins.size() - 1; index >= 0; index--) {
            disable(plugins.get(index));
        }
        plugins.clear();
        scheduler.awaitAsyncTasks();
    }

    private void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName());
        // A real server logs an error thrown by onDisable and carries on; here it propagates once
        // the finally block has run, so during stop the older plugins are then never disabled.
        try {
            plugin.onDisable();
        } finally {
            plugin.setEnabled(false);
            scheduler.cancelTasks(plugin);
            pluginManager.unregisterAll(plugin);
        }
    }

    private Logger createLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                output.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
                output.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
