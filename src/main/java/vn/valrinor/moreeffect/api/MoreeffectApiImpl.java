/*
 * Implements the public API by handing each call to a service reached through the plugin instance:
 * the player data manager, the item effect service, the preset service, or the static particle
 * data factory. The placeholder methods rebuild the whole placeholder map on every call, so
 * resolving one key or reading the total count costs as much as building every placeholder for the
 * player.
 */
package vn.valrinor.moreeffect.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import vn.valrinor.moreeffect.MoreeffectPlugin;
import vn.valrinor.moreeffect.Placeholders;
import vn.valrinor.moreeffect.data.PlayerProfile;
import vn.valrinor.moreeffect.effect.EffectDefinition;
import vn.valrinor.moreeffect.effect.HandSelection;
import vn.valrinor.moreeffect.effect.ParticleDataFactory;
import vn.valrinor.moreeffect.preset.PresetDefinition;

public final class MoreeffectApiImpl implements MoreeffectApi {

    private final MoreeffectPlugin plugin;

    public MoreeffectApiImpl(MoreeffectPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<EffectDefinition> getPlayerEffects(Player player) {
        return plugin.getPlayerDataManager().getProfile(player).getEffects();
    }

    @Override
    public List<EffectDefinition> getItemEffects(ItemStack itemStack) {
        return plugin.getItemEffectService().getEffects(itemStack);
    }

    @Override
    public Optional<PresetDefinition> findPreset(String rawInput) {
        return plugin.getPresetService().findPreset(rawInput);
    }

    @Override
    public List<PresetDefinition> getPresets() {
        return plugin.getPresetService().getPresets();
    }

    @Override
    public List<PresetDefinition> getPresetsByTheme(String theme) {
        return plugin.getPresetService().getPresetsByTheme(theme);
    }

    @Override
    public Map<String, String> getPlaceholders(Player player) {
        PlayerProfile profile = plugin.getPlayerDataManager().getProfile(player);
        // The hand chosen in the player's profile decides which held item feeds the item
        // placeholders; any selection other than OFF uses the main hand.
        ItemStack selectedItem = profile.getSelectedHand() == HandSelection.OFF
                ? player.getInventory().getItemInOffHand()
                : player.getInventory().getItemInMainHand();
        // The effect count on the selected item is computed here and passed to the placeholder
        // builder together with the item itself.
        int selectedItemCount = plugin.getItemEffectService().getEffects(selectedItem).size();
        return Placeholders.defaults(plugin, player, profile, selectedItem, selectedItemCount);
    }

    @Override
    public String resolvePlaceholder(Player player, String placeholder) {
        // A key that is not in the map yields an empty string rather than null.
        return getPlaceholders(player).getOrDefault(placeholder, "");
    }

    @Override
    public int getTotalEffectCount(Player player) {
        Map<String, String> placeholders = getPlaceholders(player);
        // A missing key falls back to 0, but parseInt throws NumberFormatException if the map
        // holds a non-numeric value under this key.
        return Integer.parseInt(placeholders.getOrDefault("%moreeffect_total_effect_count%", "0"));
    }

    @Override
    public boolean supportsParticleColor(String particleName) {
        return ParticleDataFactory.supportsColor(particleName);
    }
}
