// Stand-in for the Bukkit API: fired when a player quits.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class PlayerQuitEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * There is no quit message here, unlike Bukkit's quit event.
     */
    private final Player player;

    public PlayerQuitEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
