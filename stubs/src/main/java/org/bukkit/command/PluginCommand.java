// Stand-in for the Bukkit API: a command declared in plugin.yml, bound to its executor.
package org.bukkit.command;

import java.util.List;

public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor commandExecutor) {
        executor = commandExecutor;
    }

    public void setTabCompleter(TabCompleter completer) {
        tabCompleter = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // Unlike Bukkit: no permission or enabled-plugin check, no usage message on false, and
        // with no executor set the result is false instead of the plugin.
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return tabCompleter == null ? List.of() : tabCompleter.onTabComplete(sender, this, alias, args);
    }
}
