/*
 * Opens the dashboard inventory through commands and drives it with simulated clicks, chat
 * messages and server ticks. The first test covers paging, searching through chat, picking a
 * particle and applying the built effect first to the held item and then to the player. It ends by
 * going back to the search results and clearing the search. The second test checks that the
 * builder's colour control gives a dust particle a colour.
 */
package vn.valrinor.moreeffect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import vn.valrinor.moreeffect.command.DashboardHolder;
import vn.valrinor.moreeffect.command.EffectBuilderHolder;
import vn.valrinor.moreeffect.effect.EffectDefinition;
import vn.valrinor.moreeffect.effect.EffectShape;

class DashboardTest extends PluginTestSupport {

    /**
     * Colour codes are removed so titles and names compare as plain text.
     */
    private static String title(Player player) {
        return ChatColor.stripColor(player.getOpenInventory().getTitle());
    }

    /**
     * Only slots 0 to 44 are scanned, since the bottom row from 45 to 53 holds the page controls.
     */
    private static int slotOf(Inventory inventory, String particleKey) {
        for (int slot = 0; slot < 45; slot++) {
            if (ChatColor.stripColor(inventory.getItem(slot).getItemMeta().getDisplayName()).equals(particleKey)) {
                return slot;
            }
        }
        throw new AssertionError(particleKey + " is not on this page");
    }

    @Test
    void openSearchPickAndApplyToItemAndPlayer() throws Exception {
        startInEnglish();
        Player alex = admin("Alex");
        Player bob = member("Bob");
        ItemStack sword = hold(alex, Material.DIAMOND_SWORD);

        run(alex, "/me gui");
        assertEquals(54, alex.getOpenInventory().getSize());
        // Slot 53 moves to the next page and slot 45 back to the previous one.
        assertEquals("Moreeffect Dashboard (1/3)", title(alex));
        assertFalse(server.click(alex, 53));
        assertEquals("Moreeffect Dashboard (2/3)", title(alex));
        server.click(alex, 45);
        assertEquals("Moreeffect Dashboard (1/3)", title(alex));
        assertFalse(server.drag(alex));

        // Slot 46 asks for a search word in chat. The next chat line is taken as the query and is
        // not shown to Bob, and one tick lets the dashboard reopen with the results.
        server.click(alex, 46);
        assertTrue(alex.getMessages().get(alex.getMessages().size() - 1).contains("Type a search word"));
        server.chat(alex, "fire");
        server.tick(1);
        assertTrue(bob.getMessages().stream().noneMatch(message -> message.contains("fire")));
        DashboardHolder dashboard = assertInstanceOf(DashboardHolder.class, alex.getOpenInventory().getHolder());
        assertEquals("fire", dashboard.getQuery());
        assertEquals("minecraft:ash", ChatColor.stripColor(alex.getOpenInventory().getItem(0).getItemMeta().getDisplayName()));

        // Picking a particle opens the three-row builder for it.
        server.click(alex, slotOf(alex.getOpenInventory(), "minecraft:flame"));
        assertEquals(27, alex.getOpenInventory().getSize());
        assertInstanceOf(EffectBuilderHolder.class, alex.getOpenInventory().getHolder());
        assertFalse(server.drag(alex));
        server.click(alex, 11);
        server.click(alex, 12);
        server.click(alex, 17);
        server.click(alex, 22);
        // After these clicks the sword holds one flame effect: id 1, cube, size 1.0, height
        // center, amount 18 and no colour.
        assertEquals(List.of(new EffectDefinition(1, "minecraft:flame", EffectShape.CUBE, 1.0D, "center", 18, null)),
                plugin.getItemEffectService().getEffects(sword));

        // After slot 15, applying again with slot 22 gives the player one effect.
        server.click(alex, 15);
        server.click(alex, 22);
        assertEquals(1, plugin.getPlayerDataManager().getProfile(alex).getEffects().size());

        // Slot 23 returns to the dashboard with the query kept, and slot 47 then clears it to an
        // empty string.
        server.click(alex, 23);
        assertEquals("fire", assertInstanceOf(DashboardHolder.class, alex.getOpenInventory().getHolder()).getQuery());
        server.click(alex, 47);
        assertEquals("", assertInstanceOf(DashboardHolder.class, alex.getOpenInventory().getHolder()).getQuery());
    }

    @Test
    void builderColourCyclesOnlyForColourCapableParticles() throws Exception {
        startInEnglish();
        Player alex = admin("Alex");
        ItemStack sword = hold(alex, Material.DIAMOND_SWORD);
        run(alex, "/me dashboard");
        server.click(alex, 46);
        server.chat(alex, "dust");
        server.tick(1);
        server.click(alex, slotOf(alex.getOpenInventory(), "minecraft:dust"));
        // The same slot 17 click that left the flame effect without a colour in the test above
        // gives dust the colour #FF4141, and the confirmation message shows it.
        server.click(alex, 17);
        server.click(alex, 22);
        assertEquals("#FF4141", plugin.getItemEffectService().getEffects(sword).get(0).color().hex());
        assertTrue(alex.getMessages().get(alex.getMessages().size() - 1).contains("colour #FF4141"));
    }
}
