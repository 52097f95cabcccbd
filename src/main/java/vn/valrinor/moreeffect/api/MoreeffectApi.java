/*
 * Query interface for other plugins. It returns the effects on a player or an item stack, looks up
 * presets by raw input or theme, and builds a player's placeholder values. It also reports the
 * player's total effect count and whether a named particle accepts a color.
 */
package vn.valrinor.moreeffect.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import vn.valrinor.moreeffect.effect.EffectDefinition;
import vn.valrinor.moreeffect.preset.PresetDefinition;

public interface MoreeffectApi {

    List<EffectDefinition> getPlayerEffects(Player player);

    List<EffectDefinition> getItemEffects(ItemStack itemStack);

    Optional<PresetDefinition> findPreset(String rawInput);

    List<PresetDefinition> getPresets();

    List<PresetDefinition> getPresetsByTheme(String theme);

    Map<String, String> getPlaceholders(Player player);

    String resolvePlaceholder(Player player, String placeholder);

    int getTotalEffectCount(Player player);

    boolean supportsParticleColor(String particleName);
}
