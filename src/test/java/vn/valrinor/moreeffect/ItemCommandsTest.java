/*
 * Exercises the /me item commands as a player would. Each command goes through the running plugin,
 * and the test then reads the stored effects from the item effect service and the item's lore with
 * colours stripped. The held item is shared, so each step sees the edits made before it.
 */
package vn.valrinor.moreeffect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import vn.valrinor.moreeffect.effect.EffectDefinition;

class ItemCommandsTest extends PluginTestSupport {

    @Test
    void addSetAndClearOnTheHeldItemRewriteItsLore() throws Exception {
        startInEnglish();
        Player alex = admin("Alex");
        ItemStack sword = hold(alex, Material.DIAMOND_SWORD);

        // No amount is given, so the reply shows 18, the default-amount from Source/config.yml;
        // the trailing 1 is the id.
        assertEquals("[Moreeffect] Added flame with id 1 (amount 18) to your item.", run(alex, "/me item add flame circle 1.5 head 1"));
        // Arguments run particle, shape, size, height, id, then amount, so this adds dust as id 2
        // with 24 particles.
        run(alex, "/me item add dust star 2 center 2 24");
        // Set replaces id 1 in place, which is why heart stays first in the effect list and in the
        // lore.
        assertTrue(run(alex, "/me item set 1 heart square 1 leg 12").contains("Effect 1 on your item is now heart"));

        List<EffectDefinition> effects = plugin.getItemEffectService().getEffects(sword);
        // Short particle names are stored with the minecraft: namespace.
        assertEquals(List.of("minecraft:heart", "minecraft:dust"), effects.stream().map(EffectDefinition::particleKey).toList());
        assertEquals(List.of("[Moreeffect] heart - square (id 1, x12)", "[Moreeffect] dust - star (id 2, x24)"), lore(sword));

        // Clear matches on both particle and id.
        assertTrue(run(alex, "/me item clear dust 2").contains("Removed dust with id 2"));
        assertEquals(List.of("[Moreeffect] heart - square (id 1, x12)"), lore(sword));
    }

    @Test
    void flagHideTogglesTheLoreAndHandOffMovesItemCommands() throws Exception {
        startInEnglish();
        Player alex = admin("Alex");
        ItemStack sword = hold(alex, Material.DIAMOND_SWORD);
        ItemStack stick = new ItemStack(Material.STICK);
        alex.getInventory().setItemInOffHand(stick);
        run(alex, "/me item add flame circle 1 head 1");

        // Hiding only blanks the lore; the effect itself stays stored, as the next assertions
        // show.
        assertTrue(run(alex, "/me item flag hide").contains("now hidden"));
        assertEquals(List.of(), lore(sword));
        assertEquals(1, plugin.getItemEffectService().getEffects(sword).size());
        assertTrue(run(alex, "/me item flag hide").contains("shown again"));
        assertEquals(1, lore(sword).size());

        // From here on, item commands act on the stick in the off hand and leave the sword alone.
        assertTrue(run(alex, "/me item hand off").contains("Item commands now use your off hand."));
        run(alex, "/me item add heart circle 1 head 1");
        assertEquals("minecraft:heart", plugin.getItemEffectService().getEffects(stick).get(0).particleKey());
        assertEquals(1, plugin.getItemEffectService().getEffects(sword).size());
    }

    @Test
    void itemCommandsNeedAPlayerHoldingAnItem() throws Exception {
        startInEnglish();
        Player alex = admin("Alex");
        assertTrue(run(alex, "/me item add flame circle 1 head 1").contains("Hold an item"));
        hold(alex, Material.STICK);
        // The stick carries no effects, so the lore flag is refused rather than toggled.
        assertTrue(run(alex, "/me item flag hide").contains("This item has no effects."));
        assertTrue(run(server.getConsoleSender(), "/me item add flame circle 1 head 1").contains("Only a player"));
    }
}
