// Stand-in for the Bukkit API: the base of a plugin's main class, set up by the server that loads it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;

public abstract class JavaPlugin {
    private Server server;
    private String name;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private boolean enabled;

    /**
     * Called once by the loading server before onEnable.
     */
    public final void initialize(Server owner, String pluginName, File folder, ClassLoader loader, Logger pluginLogger,
            Map<String, PluginCommand> pluginCommands) {
        server = owner;
        name = pluginName;
        dataFolder = folder;
        classLoader = loader;
        logger = pluginLogger;
        commands = pluginCommands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final String getName() {
        return name;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return server;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean state) {
        // This only sets the flag, whereas Bukkit's setEnabled also calls onEnable or onDisable
        // when the state changes.
        enabled = state;
    }

    public final InputStream getResource(String path) {
        return classLoader.getResourceAsStream(path);
    }

    public final void saveResource(String path, boolean replace) {
        File destination = new File(dataFolder, path);
        try (InputStream stream = getResource(path)) {
            if (stream == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            if (destination.exists() && !replace) {
                // This returns silently, whereas Bukkit logs a warning that the file already
                // exists.
                return;
            }
            Files.createDirectories(destination.getParentFile().toPath());
            Files.copy(stream, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.severe("Could not save " + destination + ": " + exception.getMessage());
        }
    }

    public final PluginCommand getCommand(String commandName) {
        // The name is looked up exactly as given, whereas Bukkit lowercases it first.
        return commands.get(commandName);
    }
}
