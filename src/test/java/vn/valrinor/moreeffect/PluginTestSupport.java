package vn.valrinor.moreeffect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boots the plugin from this build's classes on the stand-in server, in a fresh server folder for
 * each test, and stops it afterwards.
 */
abstract class PluginTestSupport {
    /**
     * JUnit gives each test its own empty folder, so no files carry over between tests.
     */
    @TempDir
    Path serverFolder;
    /**
     * The same buffer is reused on restart, so console() holds the output of every run in the
     * test.
     */
    final ByteArrayOutputStream consoleBytes = new ByteArrayOutputStream();
    Server server;
    MoreeffectPlugin plugin;

    /**
     * Writes a file into the data folder before the plugin starts, as a server owner would.
     */
    void writeDataFile(String path, String content) throws IOException {
        Path file = serverFolder.resolve("plugins/Moreeffect").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    String readDataFile(String path) throws IOException {
        return Files.readString(serverFolder.resolve("plugins/Moreeffect").resolve(path));
    }

    void start() throws Exception {
        server = new Server(serverFolder.toFile(), new PrintStream(consoleBytes, true, StandardCharsets.UTF_8));
        // The plugin is loaded from the test class loader, which holds this build's classes.
        plugin = (MoreeffectPlugin) server.loadPlugin(getClass().getClassLoader());
    }

    void startInEnglish() throws Exception {
        start();
        // The language is switched only after enabling, so messages logged while enabling use the
        // default language.
        plugin.getLanguageManager().updateLanguage("en");
    }

    void restart() throws Exception {
        // The new server starts on the same folder, so whatever the first run saved is read back.
        // The plugin field then points at the new instance.
        server.stop();
        start();
    }

    @AfterEach
    void stopServer() throws Exception {
        // Tests that stop the server themselves set it to null beforehand.
        if (server != null) {
            server.stop();
        }
    }

    String console() {
        return consoleBytes.toString(StandardCharsets.UTF_8);
    }

    File dataFile(String path) {
        return new File(plugin.getDataFolder(), path);
    }

    Player admin(String name) {
        return server.join(name, true, Set.of());
    }

    Player member(String name) {
        return server.join(name, false, Set.of(Permissions.USE));
    }

    /**
     * Runs a command and returns what the sender received from it, one message a line.
     */
    String run(CommandSender sender, String command) {
        // The message count is taken before dispatch so that only this command's replies are
        // returned. The console is sliced by character offset instead.
        if (sender instanceof Player player) {
            int before = player.getMessages().size();
            server.dispatchCommand(player, command);
            List<String> messages = player.getMessages();
            return String.join("\n", messages.subList(before, messages.size()));
        }
        int before = console().length();
        server.dispatchCommand(sender, command);
        return console().substring(before);
    }

    ItemStack hold(Player player, Material material) {
        ItemStack item = new ItemStack(material);
        player.getInventory().setItemInMainHand(item);
        return item;
    }

    static List<String> lore(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        // Colour codes are stripped, and an item with no lore gives an empty list.
        return meta.hasLore() ? meta.getLore().stream().map(ChatColor::stripColor).toList() : List.of();
    }

    /**
     * Advances the server by one render interval and returns how many particles of the kind the
     * viewer was sent in it.
     */
    long renderedFor(Player viewer, Particle particle) {
        // Clearing first means the count covers only this interval; five ticks make up one
        // interval.
        viewer.clearReceived();
        server.tick(5);
        return viewer.getParticles().stream().filter(record -> record.particle() == particle).count();
    }
}
