/*
 * Bukkit event describing a change to the effects on a player or an item. It carries the sender
 * who made the change, the target, the kind of change, and snapshots of the effect lists before
 * and after. Because it implements Cancellable, listeners can set the cancelled flag, which starts
 * as false.
 */
package vn.valrinor.moreeffect.api.event;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

import vn.valrinor.moreeffect.effect.EffectDefinition;

public final class MoreeffectEffectChangeEvent extends Event implements Cancellable {

    /**
     * Bukkit needs both getHandlers and a static getHandlerList returning this same shared list
     * before listeners can register for this event type.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender actor;
    private final Player targetPlayer;
    private final ItemStack targetItem;
    private final TargetType targetType;
    private final ChangeType changeType;
    private final List<EffectDefinition> beforeEffects;
    private final List<EffectDefinition> afterEffects;
    private boolean cancelled;

    public MoreeffectEffectChangeEvent(CommandSender actor,
                                       Player targetPlayer,
                                       ItemStack targetItem,
                                       TargetType targetType,
                                       ChangeType changeType,
                                       List<EffectDefinition> beforeEffects,
                                       List<EffectDefinition> afterEffects) {
        this.actor = actor;
        this.targetPlayer = targetPlayer;
        // The stack is cloned here and again in the getter. Later edits to the caller's stack, or
        // to a stack handed to a listener, therefore never alter the snapshot the event holds. A
        // null item stays null.
        this.targetItem = targetItem == null ? null : targetItem.clone();
        this.targetType = targetType;
        this.changeType = changeType;
        // List.copyOf makes unmodifiable snapshots, so the getters can return them directly. It
        // throws NullPointerException if either list is null or contains a null element.
        this.beforeEffects = List.copyOf(beforeEffects);
        this.afterEffects = List.copyOf(afterEffects);
    }

    public CommandSender getActor() {
        return actor;
    }

    public Player getTargetPlayer() {
        return targetPlayer;
    }

    public ItemStack getTargetItem() {
        return targetItem == null ? null : targetItem.clone();
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public List<EffectDefinition> getBeforeEffects() {
        return beforeEffects;
    }

    public List<EffectDefinition> getAfterEffects() {
        return afterEffects;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public enum TargetType {
        PLAYER,
        ITEM
    }

    public enum ChangeType {
        ADD,
        CLEAR,
        SET,
        REPLACE
    }
}
