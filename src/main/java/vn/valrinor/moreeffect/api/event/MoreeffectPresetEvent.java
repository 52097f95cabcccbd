/*
 * Cancellable Bukkit event raised for a preset operation. It names the sender, which save, load,
 * export or import action is involved, the preset, a display string for the target, and an
 * associated file. Unlike the effect change event, it keeps every reference as passed in, without
 * copying or null checks.
 */
package vn.valrinor.moreeffect.api.event;

import java.io.File;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import vn.valrinor.moreeffect.preset.PresetDefinition;

public final class MoreeffectPresetEvent extends Event implements Cancellable {

    /**
     * One list is shared by every instance; Bukkit reads it through the static getHandlerList to
     * register listeners for this event type.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender actor;
    private final Action action;
    private final PresetDefinition preset;
    private final String targetDisplay;
    private final File relatedFile;
    private boolean cancelled;

    public MoreeffectPresetEvent(CommandSender actor,
                                 Action action,
                                 PresetDefinition preset,
                                 String targetDisplay,
                                 File relatedFile) {
        this.actor = actor;
        this.action = action;
        this.preset = preset;
        this.targetDisplay = targetDisplay;
        this.relatedFile = relatedFile;
    }

    public CommandSender getActor() {
        return actor;
    }

    public Action getAction() {
        return action;
    }

    public PresetDefinition getPreset() {
        return preset;
    }

    public String getTargetDisplay() {
        return targetDisplay;
    }

    public File getRelatedFile() {
        return relatedFile;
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

    public enum Action {
        SAVE,
        LOAD,
        EXPORT_TEXT,
        EXPORT_YAML,
        IMPORT_TEXT,
        IMPORT_YAML
    }
}
