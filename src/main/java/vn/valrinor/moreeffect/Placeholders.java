/*
 * Builds and applies the %moreeffect_...% text substitutions. defaults gathers one string per
 * token from the profile, the held item and the plugin's services, and falls back to fixed values
 * when the player or profile is null. apply replaces each token in a text, following the map's
 * iteration order.
 */
package vn.valrinor.moreeffect;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import vn.valrinor.moreeffect.data.PlayerProfile;
import vn.valrinor.moreeffect.effect.EffectDefinition;
import vn.valrinor.moreeffect.effect.HandSelection;

public final class Placeholders {
    private Placeholders() {
    }

    /**
     * String.replace substitutes every occurrence, and later keys also act on values inserted by
     * earlier ones. An empty map returns the text unchanged. Every key ends in a percent sign, so
     * %moreeffect_player% does not match inside %moreeffect_player_effect_count%.
     */
    public static String apply(String text, Map<String, String> values) {
        String resolved = text;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            resolved = resolved.replace(entry.getKey(), entry.getValue());
        }
        return resolved;
    }

    /**
     * itemEffectCount comes from the caller and feeds both the item and selected-hand counts. The
     * main-hand and off-hand counts are read from the player's inventory, so they can disagree
     * with heldItem.
     */
    public static Map<String, String> defaults(
        MoreeffectPlugin plugin,
        Player player,
        PlayerProfile profile,
        ItemStack heldItem,
        int itemEffectCount
    ) {
        // Insertion order is kept, so apply replaces tokens in the order they are put below.
        Map<String, String> values = new LinkedHashMap<>();
        List<EffectDefinition> playerEffects = profile != null ? profile.getEffects() : List.of();
        // Names are deduplicated and joined in list order: short names a, a, b give "a, b", and an
        // empty list gives "none".
        String playerEffectNames = playerEffects.stream()
                .map(EffectDefinition::shortParticleName)
                .distinct()
                .reduce((first, second) -> first + ", " + second)
                .orElse("none");
        String itemEffectNames = heldItem == null ? "none"
                : plugin.getItemEffectService().getEffects(heldItem).stream()
                .map(EffectDefinition::shortParticleName)
                .distinct()
                .reduce((first, second) -> first + ", " + second)
                .orElse("none");
        HandSelection selectedHand = profile != null ? profile.getSelectedHand() : HandSelection.MAIN;
        int mainHandEffectCount = 0;
        int offHandEffectCount = 0;
        if (player != null) {
            mainHandEffectCount = plugin.getItemEffectService().getEffects(player.getInventory().getItemInMainHand()).size();
            offHandEffectCount = plugin.getItemEffectService().getEffects(player.getInventory().getItemInOffHand()).size();
        }
        // Example: 2 player effects, 3 on the main-hand item and 1 on the off-hand item give an
        // equipped count of 4 and a total of 6. Without a player, both hand counts stay 0.
        int totalEffectCount = playerEffects.size() + mainHandEffectCount + offHandEffectCount;
        int equippedItemEffectCount = mainHandEffectCount + offHandEffectCount;
        values.put("%moreeffect_language%", plugin.getLanguageManager().getLanguageKey());
        values.put("%moreeffect_player%", player != null ? player.getName() : "Console");
        values.put("%moreeffect_player_effect_count%", String.valueOf(playerEffects.size()));
        values.put("%moreeffect_item_effect_count%", String.valueOf(itemEffectCount));
        values.put("%moreeffect_selected_hand_effect_count%", String.valueOf(itemEffectCount));
        values.put("%moreeffect_mainhand_effect_count%", String.valueOf(mainHandEffectCount));
        values.put("%moreeffect_offhand_effect_count%", String.valueOf(offHandEffectCount));
        values.put("%moreeffect_equipped_item_effect_count%", String.valueOf(equippedItemEffectCount));
        values.put("%moreeffect_total_effect_count%", String.valueOf(totalEffectCount));
        // Reads "on" when there is no profile, so "off" appears only for a loaded profile with the
        // feature disabled.
        values.put("%moreeffect_self_effect_state%", profile != null && !profile.isSelfEffectEnabled() ? "off" : "on");
        values.put("%moreeffect_view_other_effect_state%", profile != null && !profile.isViewOtherEffectsEnabled() ? "off" : "on");
        // An air stack counts as no item, the same as null.
        values.put("%moreeffect_has_item%", heldItem != null && !heldItem.getType().isAir() ? "true" : "false");
        values.put("%moreeffect_selected_hand%", selectedHand.key());
        values.put("%moreeffect_player_effects%", playerEffectNames);
        values.put("%moreeffect_item_effects%", itemEffectNames);
        // Preview counts are looked up per player, so a console caller gets "0".
        values.put("%moreeffect_preview_effect_count%", player != null ? String.valueOf(plugin.getPreviewManager().getActivePreviewCount(player)) : "0");
        values.put("%moreeffect_preset_count%", String.valueOf(plugin.getPresetService().getPresetCount()));
        return values;
    }
}
