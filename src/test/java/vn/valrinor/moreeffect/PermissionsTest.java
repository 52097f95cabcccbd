/*
 * Checks that commands and tab completion follow permissions. The admin helper's player may use
 * everything, while a member holds only the use permission. A player with no permissions is
 * refused even his own toggles, and an item-only player is held to an edit cooldown that the admin
 * skips.
 */
package vn.valrinor.moreeffect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PermissionsTest extends PluginTestSupport {

    @Test
    void tabCompletionOffersOnlyWhatTheSenderMayRun() throws Exception {
        startInEnglish();
        Player alex = admin("Alex");
        Player bob = member("Bob");
        assertEquals(List.of("clone", "dashboard", "debug", "doctor", "effect", "export", "gui", "help", "import", "item", "lang", "load",
                "off", "on", "player", "preview", "reload", "save"), server.tabComplete(alex, "/me "));
        // Members are offered only six player-facing subcommands, in the same alphabetical order.
        assertEquals(List.of("effect", "help", "item", "off", "on", "preview"), server.tabComplete(bob, "/me "));
        // A member may not add item effects, as the next test shows, so only flag and hand are
        // offered.
        assertEquals(List.of("flag", "hand"), server.tabComplete(bob, "/me item "));
        assertEquals(List.of(), server.tabComplete(bob, "/me load "));
        // Completion here mixes preset names with the item and player keywords.
        assertTrue(server.tabComplete(alex, "/me load ").containsAll(List.of("inferno", "overlord", "item", "player")));
        // The console is offered shape names filtered by the typed prefix st.
        assertEquals(List.of("star", "star2"), server.tabComplete(server.getConsoleSender(), "/me item add flame st"));
    }

    @Test
    void membersGetTheirOwnCommandsAndOthersAreRefused() throws Exception {
        startInEnglish();
        Player bob = member("Bob");
        Player dan = server.join("Dan", false, Set.of());
        assertTrue(run(bob, "/me reload").contains("You do not have permission"));
        assertTrue(run(bob, "/me item add flame circle 1 head 1").contains("You do not have permission"));
        assertTrue(run(bob, "/me help").contains("/me effect <on|off>"));
        assertTrue(run(bob, "/me on").contains("Your effects are on."));
        // Dan joined with no permissions, so even /me on and preview stop are refused.
        assertTrue(run(dan, "/me on").contains("You do not have permission"));
        assertTrue(run(dan, "/me preview stop").contains("You do not have permission"));
    }

    @Test
    void aSecondEditInsideTheCooldownIsRefusedForNonAdmins() throws Exception {
        startInEnglish();
        Player eve = server.join("Eve", false, Set.of(Permissions.ITEM));
        Player alex = admin("Alex");
        hold(eve, Material.STICK);
        hold(alex, Material.STICK);
        assertTrue(run(eve, "/me item add flame circle 1 head 1").contains("Added flame"));
        // Eve is not an admin, so a second edit straight after the first is held back by the
        // cooldown.
        assertTrue(run(eve, "/me item add heart circle 1 head 2").contains("Please wait 2s"));
        run(alex, "/me item add flame circle 1 head 1");
        // The admin makes the same two edits back to back and is not held back.
        assertTrue(run(alex, "/me item add heart circle 1 head 2").contains("Added heart"));
    }
}
