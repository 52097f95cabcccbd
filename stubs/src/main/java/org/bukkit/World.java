// Stand-in for the Bukkit API: a world, which here only knows the players in it.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public final class World {
    private final Server server;
    private final String name;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(player -> player.getWorld() == this).map(player -> (Player) player).toList();
    }
}
