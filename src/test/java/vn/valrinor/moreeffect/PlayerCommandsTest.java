/*
 * Drives the /me player, toggle and clone commands and checks the stored profiles through the
 * player data manager. Player effects live in the profile, separate from effects stored on items.
 * A command without a player name acts on the sender.
 */
package vn.valrinor.moreeffect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import vn.valrinor.moreeffect.data.PlayerProfile;
import vn.valrinor.moreeffect.effect.EffectDefinition;

class PlayerCommandsTest extends PluginTestSupport {

    /**
     * Formats each profile effect as id, short particle name and amount, such as 1 dust 18, so a
     * whole profile compares as one list.
     */
    private List<String> particles(Player player) {
        return plugin.getPlayerDataManager().getProfile(player).getEffects().stream()
                .map(effect -> effect.id() + " " + effect.shortParticleName() + " " + effect.amount()).toList();
    }

    @Test
    void addSetAndClearForSelfForANamedPlayerAndFromTheConsole() throws Exception {
        startInEnglish();
        Player alex = admin("Alex");
        Player dan = server.join("Dan", false, Set.of());
        CommandSender console = server.getConsoleSender();

        assertTrue(run(alex, "/me player add flame circle 1 head 1").contains("to Alex"));
        // The player name comes first, then heart star 2 center, with id 1 and amount 30.
        assertTrue(run(alex, "/me player add Dan heart star 2 center 1 30").contains("to Dan"));
        // No amount is given, so dust takes the default 18 and replaces Dan's heart at id 1.
        assertTrue(run(console, "/me player set Dan 1 dust square 1 leg").contains("Effect 1 of Dan is now dust (amount 18)"));
        assertTrue(run(console, "/me player add flame circle 1 head 2").contains("The console must name a player."));
        // The %player% placeholder does not count as a name when the console sends the command.
        assertTrue(run(console, "/me player add %player% flame circle 1 head 2").contains("The console must name a player."));
        assertTrue(run(console, "/me player add Nobody flame circle 1 head 2 5").contains("That player is not online."));
        assertTrue(run(alex, "/me player clear flame 1").contains("Removed flame with id 1 from Alex"));
        // This fails because the set above already turned Dan's id 1 from heart into dust.
        assertTrue(run(console, "/me player clear Dan heart 1").contains("No effect with that particle and id 1"));

        assertEquals(List.of(), particles(alex));
        assertEquals(List.of("1 dust 18"), particles(dan));
    }

    @Test
    void selfAndViewTogglesAreStoredInTheProfile() throws Exception {
        startInEnglish();
        Player bob = member("Bob");
        // The profile is fetched once; the toggles below change this same object, so the later
        // assertions see them without fetching again.
        PlayerProfile profile = plugin.getPlayerDataManager().getProfile(bob);

        // /me off turns off the player's own effects, while /me effect off stops him seeing other
        // players' effects.
        assertTrue(run(bob, "/me off").contains("Your effects are off."));
        assertTrue(run(bob, "/me effect off").contains("no longer see"));
        assertFalse(profile.isSelfEffectEnabled());
        assertFalse(profile.isViewOtherEffectsEnabled());
        assertTrue(run(bob, "/me effect maybe").contains("Use /me effect on"));
        run(bob, "/me on");
        run(bob, "/me effect on");
        assertTrue(profile.isSelfEffectEnabled());
        assertTrue(profile.isViewOtherEffectsEnabled());
    }

    @Test
    void cloneCopiesBetweenHandsAndBetweenPlayers() throws Exception {
        startInEnglish();
        Player alex = admin("Alex");
        Player dan = server.join("Dan", false, Set.of());
        ItemStack sword = hold(alex, Material.DIAMOND_SWORD);
        ItemStack stick = new ItemStack(Material.STICK);
        alex.getInventory().setItemInOffHand(stick);
        run(alex, "/me item add flame circle 1 head 1");
        // The hidden-lore flag set here is copied along with the effect by the clone below.
        run(alex, "/me item flag hide");
        run(alex, "/me player add dust circle 1 head 1");

        assertTrue(run(alex, "/me clone item main main").contains("Choose two different hands."));
        assertTrue(run(alex, "/me clone item main left").contains("The hand must be main or off."));
        // With no hands named, clone copies main to off; the count is 1 because only the flame
        // sits on the sword.
        assertTrue(run(alex, "/me clone item").contains("Copied 1 effects from your main hand to your off hand."));
        assertEquals(plugin.getItemEffectService().getEffects(sword), plugin.getItemEffectService().getEffects(stick));
        assertTrue(plugin.getItemEffectService().isLoreHidden(stick));

        // This copies profile effects, so the 1 is the dust player effect, not the flame on the
        // item.
        assertTrue(run(alex, "/me clone player Alex Dan").contains("Copied 1 effects from Alex to Dan."));
        List<EffectDefinition> danEffects = plugin.getPlayerDataManager().getProfile(dan).getEffects();
        assertEquals(plugin.getPlayerDataManager().getProfile(alex).getEffects(), danEffects);
    }
}
