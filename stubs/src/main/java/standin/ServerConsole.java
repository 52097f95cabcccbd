// Stand-in for a Minecraft server's console: loads a plugin jar and reads typed lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Usage: java -jar bukkit-standin.jar &lt;plugin.jar&gt; [server folder]. Each line is one of:
 * /&lt;command&gt;, join &lt;name&gt; [op] [permission ...], quit &lt;name&gt;, as &lt;name&gt; &lt;command&gt;,
 * tab &lt;name|console&gt; &lt;partial command&gt;, hold &lt;name&gt; main|off &lt;material&gt;,
 * move &lt;name&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt;, click &lt;name&gt; &lt;slot&gt;, chat &lt;name&gt; &lt;message&gt;,
 * tick [count], show &lt;name&gt;, stop.
 */
public final class ServerConsole {
    private final Server server;
    private final PrintStream output;

    private ServerConsole(Server server, PrintStream output) {
        this.server = server;
        this.output = output;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar bukkit-standin.jar <plugin.jar> [server folder]");
            System.exit(2);
        }
        PrintStream output = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Server server = new Server(new File(args.length > 1 ? args[1] : "run"), output);
        URL pluginJar = new File(args[0]).toURI().toURL();
        server.loadPlugin(new URLClassLoader(new URL[]{pluginJar}, ServerConsole.class.getClassLoader()));
        ServerConsole console = new ServerConsole(server, output);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            try {
                if (!console.handle(line.stripLeading())) {
                    break;
                }
            } catch (IllegalArgumentException badLine) {
                // A server console reports a line it cannot run and keeps reading, so a later stop still disables the plugin.
                output.println("Bad console line: " + badLine.getMessage());
            }
            output.flush();
        }
        server.stop();
        output.println("Server stopped.");
    }

    /**
     * Runs one typed line and tells whether the console keeps reading.
     */
    private boolean handle(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        // Only slash lines run as commands, and other lines are console verbs, whereas a server
        // console runs plain typed lines such as "op name" as commands.
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line);
            return true;
        }
        String[] words = line.split(" +");
        String rest = words.length > 2 ? line.split(" +", 3)[2] : "";
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "stop" -> {
                return false;
            }
            case "join" -> {
                Set<String> granted = new HashSet<>(Arrays.asList(words).subList(2, words.length));
                boolean op = granted.remove("op");
                server.join(words[1], op, granted);
            }
            case "quit" -> server.quit(player(words[1]));
            case "as" -> server.dispatchCommand(player(words[1]), rest);
            case "tab" -> {
                CommandSender sender = words[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(words[1]);
                // The partial command keeps a trailing space, which starts a new word to complete.
                String partial = line.split(" ", 3)[2];
                output.println("[" + sender.getName() + "] tab: " + String.join(", ", server.tabComplete(sender, partial)));
            }
            case "hold" -> {
                ItemStack item = new ItemStack(Arrays.stream(Material.values())
                        .filter(material -> material.name().equalsIgnoreCase(words[3])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Unknown material " + words[3])));
                if (words[2].equalsIgnoreCase("off")) {
                    player(words[1]).getInventory().setItemInOffHand(item);
                } else {
                    player(words[1]).getInventory().setItemInMainHand(item);
                }
            }
            case "move" -> player(words[1]).setLocation(new Location(server.getWorld(),
                    Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
            case "click" -> output.println("[" + words[1] + "] click " + words[2] + ": "
                    + (server.click(player(words[1]), Integer.parseInt(words[2])) ? "allowed" : "cancelled"));
            case "chat" -> server.chat(player(words[1]), line.split(" +", 3)[2]);
            // Ticks advance by the typed count, one by default, whereas a server ticks on its own
            // clock.
            case "tick" -> server.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "show" -> show(player(words[1]));
            default -> output.println("Unknown console line: " + line);
        }
        return true;
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    /**
     * Prints the particles drawn to the player since the last show, one line per kind per tick,
     * the items in their hands, and the inventory they have open.
     */
    private void show(Player player) {
        String prefix = "[" + player.getName() + "] ";
        Map<String, Integer> particleLines = new LinkedHashMap<>();
        for (Player.ParticleRecord record : player.getParticles()) {
            String key = "tick " + record.tick() + ": " + record.particle().name().toLowerCase(Locale.ROOT)
                    + (record.data() == null ? "" : " (" + record.data() + ")");
            particleLines.merge(key, record.count(), Integer::sum);
        }
        particleLines.forEach((key, count) -> output.println(prefix + "particles " + key + " x" + count));
        output.println(prefix + "main hand: " + describe(player.getInventory().getItemInMainHand()));
        output.println(prefix + "off hand: " + describe(player.getInventory().getItemInOffHand()));
        Inventory open = player.getOpenInventory();
        if (open != null) {
            output.println(prefix + "open inventory: " + ChatColor.stripColor(open.getTitle()));
            for (int slot = 0; slot < open.getSize(); slot++) {
                if (open.getItem(slot) != null) {
                    output.println(prefix + "  slot " + slot + ": " + describe(open.getItem(slot)));
                }
            }
        }
        player.clearReceived();
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item.getType().name().toLowerCase(Locale.ROOT);
        }
        String name = meta.hasDisplayName() ? ChatColor.stripColor(meta.getDisplayName()) : item.getType().name().toLowerCase(Locale.ROOT);
        List<String> lore = meta.hasLore() ? meta.getLore().stream().map(ChatColor::stripColor).toList() : List.of();
        return lore.isEmpty() ? name : name + " | " + String.join(" | ", lore);
    }
}
