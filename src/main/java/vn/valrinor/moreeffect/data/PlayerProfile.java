/*
 * Holds one player's effect settings: a list of EffectDefinition kept sorted by id, two on/off
 * flags and a chosen hand. The accessors and mutators synchronize on the instance, so the async
 * save path can copy a profile while the game thread edits it. A profile converts to and from a
 * Bukkit configuration section for YAML storage, and copy gives the snapshot that
 * PlayerDataManager saves.
 */
package vn.valrinor.moreeffect.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

import vn.valrinor.moreeffect.effect.EffectDefinition;
import vn.valrinor.moreeffect.effect.HandSelection;

public final class PlayerProfile {
    private final UUID uniqueId;
    /**
     * Kept in ascending id order after every change made here. addEffect rejects an id that is
     * already present. fromSection, setEffect and replaceEffects do not check ids.
     */
    private final List<EffectDefinition> effects = new ArrayList<>();
    private boolean selfEffectEnabled = true;
    private boolean viewOtherEffectsEnabled = true;
    private HandSelection selectedHand = HandSelection.MAIN;

    public PlayerProfile(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Missing keys fall back to true, true and "main". Map entries for which
     * EffectDefinition.fromMap returns an empty Optional are dropped. This method is not
     * synchronized because the profile is not shared before it returns.
     */
    public static PlayerProfile fromSection(UUID uniqueId, ConfigurationSection section) {
        PlayerProfile profile = new PlayerProfile(uniqueId);
        profile.selfEffectEnabled = section.getBoolean("self-enabled", true);
        profile.viewOtherEffectsEnabled = section.getBoolean("view-other-effects-enabled", true);
        profile.selectedHand = HandSelection.fromInput(section.getString("selected-hand", "main"));
        List<Map<?, ?>> serializedEffects = section.getMapList("effects");
        for (Map<?, ?> serializedEffect : serializedEffects) {
            EffectDefinition.fromMap(serializedEffect).ifPresent(profile.effects::add);
        }
        profile.effects.sort(Comparator.comparingInt(EffectDefinition::id));
        return profile;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    public synchronized List<EffectDefinition> getEffects() {
        return new ArrayList<>(effects);
    }

    /**
     * Returns false and changes nothing when the id already exists. Otherwise it inserts and
     * re-sorts: with ids [1, 4], adding 3 gives [1, 3, 4].
     */
    public synchronized boolean addEffect(EffectDefinition effectDefinition) {
        if (findEffectById(effectDefinition.id()).isPresent()) {
            return false;
        }
        effects.add(effectDefinition);
        effects.sort(Comparator.comparingInt(EffectDefinition::id));
        return true;
    }

    public synchronized boolean clearEffect(String particleKey, int id) {
        // Removes every effect whose id matches and whose particle key matches ignoring case.
        // Returns true if at least one was removed.
        return effects.removeIf(effect -> effect.id() == id && effect.particleKey().equalsIgnoreCase(particleKey));
    }

    /**
     * Only the first match is replaced. The replacement may carry a different id, which is why the
     * list is re-sorted: replacing id 2 in [1, 2, 5] with an id-7 effect gives [1, 5, 7].
     */
    public synchronized boolean setEffect(int id, EffectDefinition replacement) {
        for (int index = 0; index < effects.size(); index++) {
            EffectDefinition current = effects.get(index);
            if (current.id() != id) {
                continue;
            }
            effects.set(index, replacement);
            effects.sort(Comparator.comparingInt(EffectDefinition::id));
            return true;
        }
        return false;
    }

    public synchronized Optional<EffectDefinition> findEffectById(int id) {
        return effects.stream().filter(effect -> effect.id() == id).findFirst();
    }

    /**
     * The sorted copy is taken from the caller's list, which is left unmodified.
     */
    public synchronized void replaceEffects(List<EffectDefinition> replacement) {
        effects.clear();
        effects.addAll(replacement.stream()
            .sorted(Comparator.comparingInt(EffectDefinition::id))
            .toList());
    }

    public synchronized boolean isSelfEffectEnabled() {
        return selfEffectEnabled;
    }

    public synchronized void setSelfEffectEnabled(boolean selfEffectEnabled) {
        this.selfEffectEnabled = selfEffectEnabled;
    }

    public synchronized boolean isViewOtherEffectsEnabled() {
        return viewOtherEffectsEnabled;
    }

    public synchronized void setViewOtherEffectsEnabled(boolean viewOtherEffectsEnabled) {
        this.viewOtherEffectsEnabled = viewOtherEffectsEnabled;
    }

    public synchronized HandSelection getSelectedHand() {
        return selectedHand;
    }

    public synchronized void setSelectedHand(HandSelection selectedHand) {
        this.selectedHand = selectedHand;
    }

    public synchronized void writeToSection(ConfigurationSection section) {
        section.set("self-enabled", selfEffectEnabled);
        section.set("view-other-effects-enabled", viewOtherEffectsEnabled);
        section.set("selected-hand", selectedHand.key());
        // Effects are written as a list of maps in id order; fromSection reads them back with
        // getMapList.
        section.set("effects", effects.stream().map(EffectDefinition::toMap).toList());
    }

    /**
     * A new list is built, but it holds the same EffectDefinition objects as the original.
     */
    public synchronized PlayerProfile copy() {
        PlayerProfile snapshot = new PlayerProfile(uniqueId);
        snapshot.selfEffectEnabled = selfEffectEnabled;
        snapshot.viewOtherEffectsEnabled = viewOtherEffectsEnabled;
        snapshot.selectedHand = selectedHand;
        snapshot.effects.addAll(effects);
        return snapshot;
    }
}
