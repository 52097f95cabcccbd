/*
 * Saves the held item's effects as named presets, loads them onto players, and exports and imports
 * them as a text token or as a YAML file under exports. Both tests start with Alex holding a sword
 * that carries a flame effect and a dust effect.
 */
package vn.valrinor.moreeffect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import vn.valrinor.moreeffect.effect.EffectDefinition;
import vn.valrinor.moreeffect.preset.PresetDefinition;

class PresetTest extends PluginTestSupport {

    private Player alexWithTwoItemEffects() {
        Player alex = admin("Alex");
        hold(alex, Material.DIAMOND_SWORD);
        // Id 3, with the default amount.
        run(alex, "/me item add flame circle 1.5 head 3");
        // Id 7, with 24 particles.
        run(alex, "/me item add dust star 2 center 7 24");
        return alex;
    }

    @Test
    void saveFromTheHeldItemThenLoadOntoAnotherPlayer() throws Exception {
        startInEnglish();
        Player alex = alexWithTwoItemEffects();
        Player dan = server.join("Dan", false, Set.of());

        assertTrue(run(alex, "/me save blaze fire").contains("Saved preset blaze from selected item."));
        // Lookup ignores case, since blaze was saved in lower case.
        PresetDefinition saved = plugin.getPresetService().findPreset("BLAZE").orElseThrow();
        assertEquals("fire", saved.theme());
        // The item effects had ids 3 and 7, but the preset stores them as 1 and 2, renumbered in
        // order.
        assertEquals(List.of(1, 2), saved.effects().stream().map(EffectDefinition::id).toList());
        assertTrue(run(alex, "/me save item blade").contains("Saved preset blade from selected item."));
        // Alex has item effects but no player effects, so there is nothing to save.
        assertTrue(run(alex, "/me save player mine").contains("There are no effects to save."));

        assertTrue(run(alex, "/me load player Dan blaze").contains("Loaded preset blaze onto Dan (2 effects)."));
        assertEquals(saved.effects(), plugin.getPlayerDataManager().getProfile(dan).getEffects());
        assertTrue(run(alex, "/me load nosuch").contains("No preset named nosuch."));

        restart();
        assertEquals(saved, plugin.getPresetService().findPreset("blaze").orElseThrow());
        // The saved theme fire now appears alongside the other preset themes.
        assertTrue(plugin.getPresetService().getPresetThemes().containsAll(List.of("boss", "samurai", "ice", "void", "storm", "fire")));
    }

    @Test
    void exportThenImportAsTextAndAsYaml() throws Exception {
        startInEnglish();
        Player alex = alexWithTwoItemEffects();
        run(alex, "/me save blaze fire");
        List<EffectDefinition> effects = plugin.getPresetService().findPreset("blaze").orElseThrow().effects();

        String exported = run(alex, "/me export text blaze");
        // The token is the last word of the export reply.
        String token = exported.substring(exported.lastIndexOf(' ') + 1);
        assertTrue(run(alex, "/me import text blaze2 " + token).contains("Imported preset blaze2 (theme fire, 2 effects)."));
        assertEquals(effects, plugin.getPresetService().findPreset("blaze2").orElseThrow().effects());

        assertTrue(run(alex, "/me export yml blaze").contains("Exported preset blaze to blaze.yml."));
        assertTrue(dataFile("exports/blaze.yml").isFile());
        assertTrue(run(alex, "/me import yml blaze.yml blaze3").contains("Imported preset blaze3"));
        assertEquals(effects, plugin.getPresetService().findPreset("blaze3").orElseThrow().effects());
        // Without .yml or a new name, blaze.yml is still found and the preset keeps the name
        // blaze; the trailing space keeps blaze2 and blaze3 from matching.
        assertTrue(run(alex, "/me import yml blaze").contains("Imported preset blaze "));

        assertTrue(run(alex, "/me import text x garbage").contains("That preset data could not be read."));
        assertTrue(run(alex, "/me import yml missing.yml").contains("That preset data could not be read."));
        assertTrue(run(alex, "/me export text nosuch").contains("No preset named nosuch."));
    }
}
