/*
 * Runs the plugin in a test server and checks the public API from the side of another plugin. The
 * first test sets up effects with commands and then reads them back through
 * MoreeffectApiProvider.require(): effect lists, presets, placeholders and colour support. The
 * second test registers a listener that cancels every change to player effects. It checks that the
 * command reports the veto and stores nothing, while a preset save still goes through and raises
 * one preset event.
 */
package vn.valrinor.moreeffect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import vn.valrinor.moreeffect.api.MoreeffectApi;
import vn.valrinor.moreeffect.api.MoreeffectApiProvider;
import vn.valrinor.moreeffect.api.event.MoreeffectEffectChangeEvent;
import vn.valrinor.moreeffect.api.event.MoreeffectPresetEvent;

class ApiTest extends PluginTestSupport {

    /**
     * Another plugin's listener: vetoes every change to player effects and records preset actions.
     */
    public static final class VetoListener implements Listener {
        /**
         * Holds every preset event in the order it arrived; the test reads its size and its first
         * entry.
         */
        final List<MoreeffectPresetEvent> presetEvents = new ArrayList<>();

        @EventHandler
        public void onChange(MoreeffectEffectChangeEvent event) {
            // Only changes aimed at players are cancelled, so the item add in the second test
            // still succeeds before the save.
            if (event.getTargetType() == MoreeffectEffectChangeEvent.TargetType.PLAYER) {
                event.setCancelled(true);
            }
        }

        @EventHandler
        public void onPreset(MoreeffectPresetEvent event) {
            presetEvents.add(event);
        }
    }

    @Test
    void apiAnswersEffectsPresetsAndPlaceholders() throws Exception {
        startInEnglish();
        Player alex = admin("Alex");
        ItemStack sword = hold(alex, Material.DIAMOND_SWORD);
        // One effect goes on the held sword and two go on the player, with ids 1 and 2, which
        // gives the total of 3 checked below.
        run(alex, "/me item add dust circle 1 head 1");
        run(alex, "/me player add flame circle 1 head 1");
        run(alex, "/me player add flame star 1 head 2");

        MoreeffectApi api = MoreeffectApiProvider.require();
        assertEquals(2, api.getPlayerEffects(alex).size());
        assertEquals("minecraft:dust", api.getItemEffects(sword).get(0).particleKey());
        // Expects exactly one shipped preset with this theme.
        assertEquals(List.of("overlord"), api.getPresetsByTheme("BOSS").stream().map(preset -> preset.name()).toList());
        assertTrue(api.findPreset("Inferno").isPresent());
        // Both player effects use flame, and the placeholder's value is the single word "flame".
        assertEquals("flame", api.resolvePlaceholder(alex, "%moreeffect_player_effects%"));
        assertEquals("1", api.getPlaceholders(alex).get("%moreeffect_mainhand_effect_count%"));
        assertEquals(3, api.getTotalEffectCount(alex));
        assertTrue(api.supportsParticleColor("minecraft:dust"));
    }

    @Test
    void aCancelledChangeLeavesEffectsAndPresetListenersSeeSaves() throws Exception {
        startInEnglish();
        Player alex = admin("Alex");
        hold(alex, Material.DIAMOND_SWORD);
        VetoListener listener = new VetoListener();
        server.getPluginManager().registerEvents(listener, plugin);

        // The command reports the cancellation to the sender, and the profile afterwards shows the
        // change was not applied.
        assertTrue(run(alex, "/me player add flame circle 1 head 1").contains("Another plugin cancelled this action."));
        assertTrue(plugin.getPlayerDataManager().getProfile(alex).getEffects().isEmpty());

        run(alex, "/me item add flame circle 1 head 1");
        run(alex, "/me save blaze");
        // Exactly one preset event comes from the save, and none from the item add before it.
        assertEquals(1, listener.presetEvents.size());
        assertEquals(MoreeffectPresetEvent.Action.SAVE, listener.presetEvents.get(0).getAction());
        assertEquals("blaze", listener.presetEvents.get(0).getPreset().name());
    }
}
