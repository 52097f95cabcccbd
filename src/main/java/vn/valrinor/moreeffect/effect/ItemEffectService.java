/*
 * Stores a list of particle effects on an item and keeps its lore in step with it. The effects
 * live in the item's persistent data as one string of serialized entries joined by ";;", beside a
 * byte flag that hides the lore lines. Reads go through inspectItem, which parses, sanitizes and
 * can write repaired data back. Each change reads the current list, edits it and hands it to save,
 * which rewrites both the data and the managed lore lines.
 */
package vn.valrinor.moreeffect.effect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import vn.valrinor.moreeffect.MoreeffectPlugin;
import vn.valrinor.moreeffect.doctor.EffectDataSanitizer;

public final class ItemEffectService {
    private static final String SERIALIZED_SEPARATOR = ";;";
    /**
     * Lore lines whose color-stripped text starts with this marker are owned by this service and
     * replaced on each save; other lore is kept.
     */
    private static final String LORE_MARKER = "[Moreeffect]";

    private final MoreeffectPlugin plugin;
    private final NamespacedKey effectDataKey;
    private final NamespacedKey hiddenLoreKey;
    private final EffectDataSanitizer sanitizer;

    public ItemEffectService(MoreeffectPlugin plugin) {
        this.plugin = plugin;
        this.effectDataKey = new NamespacedKey(plugin, "item-effects");
        this.hiddenLoreKey = new NamespacedKey(plugin, "item-effects-hidden");
        this.sanitizer = new EffectDataSanitizer(plugin);
    }

    /**
     * Returns a mutable copy that callers may edit before saving; the item itself may be repaired
     * when live auto-repair is on, which is the default.
     */
    public List<EffectDefinition> getEffects(ItemStack itemStack) {
        return new ArrayList<>(inspectItem(itemStack, "runtime item", shouldAutoRepairLiveItemData()).effects());
    }

    public boolean hasEffects(ItemStack itemStack) {
        return !getEffects(itemStack).isEmpty();
    }

    public boolean isLoreHidden(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir() || !itemStack.hasItemMeta()) {
            return false;
        }

        ItemMeta itemMeta = itemStack.getItemMeta();
        // A missing flag means not hidden; only the value 1 means hidden.
        Byte hidden = itemMeta.getPersistentDataContainer().get(hiddenLoreKey, PersistentDataType.BYTE);
        return hidden != null && hidden == 1;
    }

    /**
     * An id already on the item is rejected with no change and false; otherwise the list is
     * re-sorted by id and saved with the current hidden state.
     */
    public boolean addEffect(ItemStack itemStack, EffectDefinition effectDefinition) {
        List<EffectDefinition> effects = getEffects(itemStack);
        boolean duplicateId = effects.stream().anyMatch(effect -> effect.id() == effectDefinition.id());
        if (duplicateId) {
            return false;
        }

        effects.add(effectDefinition);
        effects.sort(Comparator.comparingInt(EffectDefinition::id));
        save(itemStack, effects, isLoreHidden(itemStack));
        return true;
    }

    /**
     * Both the id and the particle key must match, the key ignoring case; nothing is saved when no
     * entry matched.
     */
    public boolean clearEffect(ItemStack itemStack, String particleKey, int id) {
        List<EffectDefinition> effects = getEffects(itemStack);
        boolean removed = effects.removeIf(effect -> effect.id() == id && effect.particleKey().equalsIgnoreCase(particleKey));
        if (!removed) {
            return false;
        }

        save(itemStack, effects, isLoreHidden(itemStack));
        return true;
    }

    /**
     * Replaces the first entry with this id; the replacement may carry another id, which is why
     * the list is re-sorted.
     */
    public boolean setEffect(ItemStack itemStack, int id, EffectDefinition replacement) {
        List<EffectDefinition> effects = getEffects(itemStack);
        for (int index = 0; index < effects.size(); index++) {
            EffectDefinition current = effects.get(index);
            if (current.id() == id) {
                effects.set(index, replacement);
                effects.sort(Comparator.comparingInt(EffectDefinition::id));
                save(itemStack, effects, isLoreHidden(itemStack));
                return true;
            }
        }

        return false;
    }

    /**
     * Saves the same effects with the flag flipped, which adds or removes the lore lines, and
     * returns the new state.
     */
    public boolean toggleLoreHidden(ItemStack itemStack) {
        boolean newState = !isLoreHidden(itemStack);
        save(itemStack, getEffects(itemStack), newState);
        return newState;
    }

    public void replaceEffects(ItemStack itemStack, List<EffectDefinition> effects) {
        save(itemStack, effects.stream().sorted(Comparator.comparingInt(EffectDefinition::id)).toList(), isLoreHidden(itemStack));
    }

    public void replaceEffects(ItemStack itemStack, List<EffectDefinition> effects, boolean hidden) {
        save(itemStack, effects.stream().sorted(Comparator.comparingInt(EffectDefinition::id)).toList(), hidden);
    }

    /**
     * Overwrites the target's effects and hidden flag with the source's and returns the count; an
     * empty source clears the target's effect data.
     */
    public int copyEffects(ItemStack sourceItem, ItemStack targetItem) {
        List<EffectDefinition> sourceEffects = getEffects(sourceItem);
        replaceEffects(targetItem, sourceEffects, isLoreHidden(sourceItem));
        return sourceEffects.size();
    }

    /**
     * One past the highest id, not the first gap: ids 1 and 4 give 5, and an item without effects
     * gives 1.
     */
    public int nextAvailableId(ItemStack itemStack) {
        return getEffects(itemStack).stream().mapToInt(EffectDefinition::id).max().orElse(0) + 1;
    }

    public ItemInspection inspectItem(ItemStack itemStack, String context, boolean applyFixes) {
        if (itemStack == null || itemStack.getType().isAir() || !itemStack.hasItemMeta()) {
            return new ItemInspection(context, false, 0, 0, 0, 0, 0, false, false, List.of());
        }

        ItemMeta itemMeta = itemStack.getItemMeta();
        if (itemMeta == null) {
            return new ItemInspection(context, true, 0, 0, 0, 0, 0, false, false, List.of());
        }

        PersistentDataContainer container = itemMeta.getPersistentDataContainer();
        String serialized = container.get(effectDataKey, PersistentDataType.STRING);
        List<EffectDefinition> parsedEffects = new ArrayList<>();
        int rawEntries = 0;
        int malformedEntries = 0;

        if (serialized != null && !serialized.isBlank()) {
            // split drops trailing empty pieces, so "a;;b;;" gives two raw entries; each token
            // that fails to parse counts as malformed and is dropped.
            String[] tokens = serialized.split(SERIALIZED_SEPARATOR);
            rawEntries = tokens.length;
            for (String token : tokens) {
                Optional<EffectDefinition> effectDefinition = EffectDefinition.deserializeForItem(token);
                if (effectDefinition.isPresent()) {
                    parsedEffects.add(effectDefinition.get());
                } else {
                    malformedEntries++;
                }
            }
        }

        EffectDataSanitizer.SanitizedEffectList sanitized = sanitizer.sanitizeEffects(parsedEffects, context);
        // Malformed entries alone trigger a repair even when the sanitizer changed nothing, so the
        // rewritten string leaves them out.
        boolean needsRepair = malformedEntries > 0 || sanitized.hasChanges();
        if (applyFixes && needsRepair) {
            save(itemStack, sanitized.effects(), isLoreHidden(itemStack));
        }

        // The sanitized list is returned whether or not it was saved; fixed is true only when it
        // was.
        return new ItemInspection(
                context,
                true,
                rawEntries,
                parsedEffects.size(),
                malformedEntries,
                sanitized.repairedEffects(),
                sanitized.removedEffects(),
                sanitized.resequenced(),
                applyFixes && needsRepair,
                sanitized.effects());
    }

    private boolean shouldAutoRepairLiveItemData() {
        return plugin.getSourceConfig().getBoolean("doctor.auto-repair-live-item-data", true);
    }

    /**
     * Does nothing for null or air items or null meta. Bukkit hands out a copy of the meta, so the
     * edits only apply once it is set back at the end.
     */
    private void save(ItemStack itemStack, List<EffectDefinition> effects, boolean hidden) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return;
        }

        ItemMeta itemMeta = itemStack.getItemMeta();
        if (itemMeta == null) {
            return;
        }

        PersistentDataContainer container = itemMeta.getPersistentDataContainer();
        // An empty list removes the data key, but the hidden flag is still written.
        if (effects.isEmpty()) {
            container.remove(effectDataKey);
        } else {
            String serialized = effects.stream()
                    .map(EffectDefinition::serializeForItem)
                    .collect(Collectors.joining(SERIALIZED_SEPARATOR));
            container.set(effectDataKey, PersistentDataType.STRING, serialized);
        }

        container.set(hiddenLoreKey, PersistentDataType.BYTE, hidden ? (byte) 1 : (byte) 0);

        List<String> lore = itemMeta.hasLore() ? new ArrayList<>(itemMeta.getLore()) : new ArrayList<>();
        // Managed lines are removed first, then new ones are appended after the remaining lore,
        // one per effect in list order, unless hidden.
        lore.removeIf(this::isManagedLoreLine);
        if (!hidden) {
            for (EffectDefinition effect : effects) {
                lore.add(buildLoreLine(effect));
            }
        }
        // null clears the lore rather than storing an empty list.
        itemMeta.setLore(lore.isEmpty() ? null : lore);

        itemStack.setItemMeta(itemMeta);
    }

    /**
     * If the rendered text does not begin with the lore marker after color stripping,
     * isManagedLoreLine will not see it, and later saves will add copies instead of replacing it.
     */
    private String buildLoreLine(EffectDefinition effectDefinition) {
        Map<String, String> placeholders = Map.of(
                "%effect%", effectDefinition.shortParticleName(),
                "%shape_display%", effectDefinition.shape().displayName(plugin.getLanguageManager().getLanguageKey()),
                "%id%", String.valueOf(effectDefinition.id()),
                "%amount%", effectDefinition.amountDisplay()
        );

        return plugin.getLanguageManager().text("item.effect-lore", placeholders);
    }

    private boolean isManagedLoreLine(String line) {
        String stripped = ChatColor.stripColor(line);
        return stripped != null && stripped.startsWith(LORE_MARKER);
    }

    public record ItemInspection(String context,
                                 boolean hasItem,
                                 int rawEntries,
                                 int parsedEntries,
                                 int malformedEntries,
                                 int repairedEffects,
                                 int removedEffects,
                                 boolean resequenced,
                                 boolean fixed,
                                 List<EffectDefinition> effects) {
        public boolean hasIssues() {
            return malformedEntries > 0 || repairedEffects > 0 || removedEffects > 0 || resequenced;
        }

        /**
         * Resequencing counts as one issue however many ids changed.
         */
        public int issueCount() {
            return malformedEntries + repairedEffects + removedEffects + (resequenced ? 1 : 0);
        }
    }
}
