// Stand-in for the Bukkit API: the server console, an operator that prints what it receives.
package org.bukkit.command;

import java.io.PrintStream;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Server;

public final class ConsoleCommandSender implements CommandSender {
    private final Server server;
    private final PrintStream output;

    public ConsoleCommandSender(Server server, PrintStream output) {
        this.server = server;
        this.output = output;
    }

    @Override
    public void sendMessage(String message) {
        // Colour codes are removed, whereas a real console turns them into terminal colours where
        // it can.
        output.println("[CONSOLE] " + ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String name) {
        return server.getPluginManager().hasPermission(name, true, Set.of());
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
