/*
 * Applies add, clear, set and replace changes to the effect list of an item or of a player's
 * profile. Each method reads the current list as "before" and builds a separate "after" list
 * sorted by id. It then fires a cancellable change event carrying both lists and writes "after"
 * back only if no listener cancelled it. Validation failures return before any event fires. Player
 * changes also start an asynchronous save.
 */
package vn.valrinor.moreeffect.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import vn.valrinor.moreeffect.MoreeffectPlugin;
import vn.valrinor.moreeffect.api.event.MoreeffectEffectChangeEvent;
import vn.valrinor.moreeffect.data.PlayerProfile;
import vn.valrinor.moreeffect.effect.EffectDefinition;

public final class EffectMutationService {

    private final MoreeffectPlugin plugin;

    public EffectMutationService(MoreeffectPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Rejects an effect whose id is already on the item; otherwise it is appended and the list
     * re-sorted, so ids [1, 4] plus 3 give [1, 3, 4].
     */
    public MutationResult addItemEffect(CommandSender actor, ItemStack itemStack, EffectDefinition effectDefinition) {
        List<EffectDefinition> before = plugin.getItemEffectService().getEffects(itemStack);
        boolean duplicateId = before.stream().anyMatch(effect -> effect.id() == effectDefinition.id());
        if (duplicateId) {
            return MutationResult.DUPLICATE_ID;
        }

        // Working on a copy keeps "before" unchanged, so listeners can compare both states.
        List<EffectDefinition> after = new ArrayList<>(before);
        after.add(effectDefinition);
        after.sort(Comparator.comparingInt(EffectDefinition::id));
        // The event fires only after "after" is complete, so listeners see the exact result; on
        // cancel the item keeps its old effects.
        if (!fireEffectEvent(actor, null, itemStack, MoreeffectEffectChangeEvent.TargetType.ITEM, MoreeffectEffectChangeEvent.ChangeType.ADD, before, after)) {
            return MutationResult.CANCELLED;
        }

        plugin.getItemEffectService().replaceEffects(itemStack, after);
        return MutationResult.SUCCESS;
    }

    /**
     * Removes every entry matching both the id and the particle key, ignoring case, so "flame"
     * matches "FLAME". If the id exists under another key, the result is MISSING_ID.
     */
    public MutationResult clearItemEffect(CommandSender actor, ItemStack itemStack, String particleKey, int id) {
        List<EffectDefinition> before = plugin.getItemEffectService().getEffects(itemStack);
        List<EffectDefinition> after = new ArrayList<>(before);
        boolean removed = after.removeIf(effect -> effect.id() == id && effect.particleKey().equalsIgnoreCase(particleKey));
        if (!removed) {
            return MutationResult.MISSING_ID;
        }
        if (!fireEffectEvent(actor, null, itemStack, MoreeffectEffectChangeEvent.TargetType.ITEM, MoreeffectEffectChangeEvent.ChangeType.CLEAR, before, after)) {
            return MutationResult.CANCELLED;
        }
        plugin.getItemEffectService().replaceEffects(itemStack, after);
        return MutationResult.SUCCESS;
    }

    public MutationResult setItemEffect(CommandSender actor, ItemStack itemStack, int id, EffectDefinition replacement) {
        List<EffectDefinition> before = plugin.getItemEffectService().getEffects(itemStack);
        // The replacement may carry a different id, which must not already be taken, as for add.
        if (replacement.id() != id && before.stream().anyMatch(effect -> effect.id() == replacement.id())) {
            return MutationResult.DUPLICATE_ID;
        }
        List<EffectDefinition> after = new ArrayList<>(before);
        boolean updated = false;
        // Only the first entry with a matching id is replaced. A changed id is why the list is
        // sorted again afterwards.
        for (int index = 0; index < after.size(); index++) {
            if (after.get(index).id() == id) {
                after.set(index, replacement);
                updated = true;
                break;
            }
        }
        // The duplicate check runs first, so with ids [1, 2], setting id 5 to a replacement with
        // id 2 gives DUPLICATE_ID even though 5 is absent.
        if (!updated) {
            return MutationResult.MISSING_ID;
        }
        // For example, [1, 2, 5] with id 1 replaced by an effect with id 7 becomes [7, 2, 5] and
        // then sorts to [2, 5, 7].
        after.sort(Comparator.comparingInt(EffectDefinition::id));
        if (!fireEffectEvent(actor, null, itemStack, MoreeffectEffectChangeEvent.TargetType.ITEM, MoreeffectEffectChangeEvent.ChangeType.SET, before, after)) {
            return MutationResult.CANCELLED;
        }
        plugin.getItemEffectService().replaceEffects(itemStack, after);
        return MutationResult.SUCCESS;
    }

    /**
     * Makes no duplicate or existence checks. The given list, which may be empty, is sorted by id
     * into an unmodifiable list and replaces the whole set.
     */
    public MutationResult replaceItemEffects(CommandSender actor, ItemStack itemStack, List<EffectDefinition> replacement) {
        List<EffectDefinition> before = plugin.getItemEffectService().getEffects(itemStack);
        List<EffectDefinition> after = replacement.stream().sorted(Comparator.comparingInt(EffectDefinition::id)).toList();
        if (!fireEffectEvent(actor, null, itemStack, MoreeffectEffectChangeEvent.TargetType.ITEM, MoreeffectEffectChangeEvent.ChangeType.REPLACE, before, after)) {
            return MutationResult.CANCELLED;
        }
        plugin.getItemEffectService().replaceEffects(itemStack, after);
        return MutationResult.SUCCESS;
    }

    /**
     * Same flow as addItemEffect, applied to the target player's profile.
     */
    public MutationResult addPlayerEffect(CommandSender actor, Player targetPlayer, EffectDefinition effectDefinition) {
        PlayerProfile profile = plugin.getPlayerDataManager().getProfile(targetPlayer);
        List<EffectDefinition> before = profile.getEffects();
        boolean duplicateId = before.stream().anyMatch(effect -> effect.id() == effectDefinition.id());
        if (duplicateId) {
            return MutationResult.DUPLICATE_ID;
        }
        List<EffectDefinition> after = new ArrayList<>(before);
        after.add(effectDefinition);
        after.sort(Comparator.comparingInt(EffectDefinition::id));
        if (!fireEffectEvent(actor, targetPlayer, null, MoreeffectEffectChangeEvent.TargetType.PLAYER, MoreeffectEffectChangeEvent.ChangeType.ADD, before, after)) {
            return MutationResult.CANCELLED;
        }
        // The profile is updated before saveAsync is called, so the save starts from the changed
        // list.
        profile.replaceEffects(after);
        plugin.getPlayerDataManager().saveAsync();
        return MutationResult.SUCCESS;
    }

    /**
     * Same matching rule as clearItemEffect: the id and the case-insensitive particle key must
     * both match.
     */
    public MutationResult clearPlayerEffect(CommandSender actor, Player targetPlayer, String particleKey, int id) {
        PlayerProfile profile = plugin.getPlayerDataManager().getProfile(targetPlayer);
        List<EffectDefinition> before = profile.getEffects();
        List<EffectDefinition> after = new ArrayList<>(before);
        boolean removed = after.removeIf(effect -> effect.id() == id && effect.particleKey().equalsIgnoreCase(particleKey));
        if (!removed) {
            return MutationResult.MISSING_ID;
        }
        if (!fireEffectEvent(actor, targetPlayer, null, MoreeffectEffectChangeEvent.TargetType.PLAYER, MoreeffectEffectChangeEvent.ChangeType.CLEAR, before, after)) {
            return MutationResult.CANCELLED;
        }
        profile.replaceEffects(after);
        plugin.getPlayerDataManager().saveAsync();
        return MutationResult.SUCCESS;
    }

    /**
     * Unlike setItemEffect, the replacement's own id selects the entry. An id cannot change
     * through this method, so there is no duplicate check.
     */
    public MutationResult setPlayerEffect(CommandSender actor, Player targetPlayer, EffectDefinition replacement) {
        PlayerProfile profile = plugin.getPlayerDataManager().getProfile(targetPlayer);
        List<EffectDefinition> before = profile.getEffects();
        List<EffectDefinition> after = new ArrayList<>(before);
        boolean updated = false;
        for (int index = 0; index < after.size(); index++) {
            if (after.get(index).id() == replacement.id()) {
                after.set(index, replacement);
                updated = true;
                break;
            }
        }
        if (!updated) {
            return MutationResult.MISSING_ID;
        }
        after.sort(Comparator.comparingInt(EffectDefinition::id));
        if (!fireEffectEvent(actor, targetPlayer, null, MoreeffectEffectChangeEvent.TargetType.PLAYER, MoreeffectEffectChangeEvent.ChangeType.SET, before, after)) {
            return MutationResult.CANCELLED;
        }
        profile.replaceEffects(after);
        plugin.getPlayerDataManager().saveAsync();
        return MutationResult.SUCCESS;
    }

    /**
     * Like replaceItemEffects there are no checks, but the new list is stored on the profile and
     * then saved asynchronously.
     */
    public MutationResult replacePlayerEffects(CommandSender actor, Player targetPlayer, List<EffectDefinition> replacement) {
        PlayerProfile profile = plugin.getPlayerDataManager().getProfile(targetPlayer);
        List<EffectDefinition> before = profile.getEffects();
        List<EffectDefinition> after = replacement.stream().sorted(Comparator.comparingInt(EffectDefinition::id)).toList();
        if (!fireEffectEvent(actor, targetPlayer, null, MoreeffectEffectChangeEvent.TargetType.PLAYER, MoreeffectEffectChangeEvent.ChangeType.REPLACE, before, after)) {
            return MutationResult.CANCELLED;
        }
        profile.replaceEffects(after);
        plugin.getPlayerDataManager().saveAsync();
        return MutationResult.SUCCESS;
    }

    /**
     * Exactly one of targetPlayer and targetItem is non-null, matching targetType. Bukkit's
     * callEvent runs listeners synchronously, so cancellation is known on return; true means the
     * change may be written.
     */
    private boolean fireEffectEvent(CommandSender actor, Player targetPlayer, ItemStack targetItem,
                                    MoreeffectEffectChangeEvent.TargetType targetType,
                                    MoreeffectEffectChangeEvent.ChangeType changeType,
                                    List<EffectDefinition> before,
                                    List<EffectDefinition> after) {
        MoreeffectEffectChangeEvent event = new MoreeffectEffectChangeEvent(
                actor,
                targetPlayer,
                targetItem,
                targetType,
                changeType,
                before,
                after
        );
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    /**
     * Only SUCCESS means the target was changed. DUPLICATE_ID and MISSING_ID come from validation
     * before any event, and CANCELLED means a listener vetoed it.
     */
    public enum MutationResult {
        SUCCESS,
        DUPLICATE_ID,
        MISSING_ID,
        CANCELLED
    }
}
