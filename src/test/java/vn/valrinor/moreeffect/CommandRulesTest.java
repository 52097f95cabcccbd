/*
 * Runs commands and parsers against malformed and conflicting input. It checks which error message
 * each bad command gives and how duplicate or missing ids are refused. It checks how an
 * eight-token player add is read, how the "|"-separated item string is parsed and written back,
 * and how the effect sanitizer repairs, removes and renumbers effects.
 */
package vn.valrinor.moreeffect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import vn.valrinor.moreeffect.doctor.EffectDataSanitizer;
import vn.valrinor.moreeffect.effect.EffectColor;
import vn.valrinor.moreeffect.effect.EffectDefinition;
import vn.valrinor.moreeffect.effect.EffectShape;

class CommandRulesTest extends PluginTestSupport {

    @Test
    void badArgumentsAreReportedOneAtATimeInParseOrder() throws Exception {
        startInEnglish();
        Player alex = admin("Alex");
        hold(alex, Material.STICK);
        assertTrue(run(alex, "/me item add nosuch circle 1 head 1").contains("Unknown particle"));
        // Both the shape and the size are bad, and only the shape is reported, so the shape is
        // checked before the size.
        assertTrue(run(alex, "/me item add flame hexagon x head 1").contains("Unknown shape"));
        // Size 1 is accepted elsewhere in this test, while "x", 0 and 21 are refused.
        assertTrue(run(alex, "/me item add flame circle x head 1").contains("The size must be"));
        assertTrue(run(alex, "/me item add flame circle 0 head 1").contains("The size must be"));
        assertTrue(run(alex, "/me item add flame circle 21 head 1").contains("The size must be"));
        assertTrue(run(alex, "/me item add flame circle 1 knee 1").contains("The height must be"));
        // A number such as 2.5 passes as a height, so the error falls on the id 0 that follows.
        assertTrue(run(alex, "/me item add flame circle 1 2.5 0").contains("The id must be"));
        assertTrue(run(alex, "/me item add flame circle 1 head x").contains("The id must be"));
        assertTrue(run(alex, "/me item add flame circle 1 head 1 0").contains("The amount must be"));
        // An amount of 0 or 81 is refused; the sanitizer test below clamps 999 down to 80.
        assertTrue(run(alex, "/me item add flame circle 1 head 1 81").contains("The amount must be"));
        // A command that stops before the id gets a pointer to the help text rather than a
        // per-argument message.
        assertTrue(run(alex, "/me item add flame circle 1 head").contains("/me help"));
        assertTrue(run(alex, "/me nosuch").contains("Unknown command"));
    }

    @Test
    void duplicateIdsAreRefusedAndMissingIdsReported() throws Exception {
        startInEnglish();
        Player alex = admin("Alex");
        hold(alex, Material.STICK);
        run(alex, "/me item add flame circle 1 head 1");
        // An id already in use is refused even when the particle differs.
        assertTrue(run(alex, "/me item add heart circle 1 head 1").contains("An effect with id 1 already exists."));
        // Set and clear need both the particle and the id to match an existing effect.
        assertTrue(run(alex, "/me item set 2 heart circle 1 head").contains("No effect with that particle and id 2"));
        assertTrue(run(alex, "/me item clear heart 1").contains("No effect with that particle and id 1"));
        run(alex, "/me player add flame circle 1 head 1");
        assertTrue(run(alex, "/me player add heart circle 1 head 1").contains("already exists"));
        assertTrue(run(alex, "/me player set 3 heart circle 1 head").contains("id 3"));
    }

    @Test
    void eightTokenPlayerAddReadsAnOnlineNameAsTargetAndOtherwiseAnAmount() throws Exception {
        startInEnglish();
        Player alex = admin("Alex");
        Player dan = member("Dan");
        // Both commands have eight tokens after /me. An online player name in the third place
        // makes it the target, and the amount takes the default of 18. Otherwise the last token is
        // read as the amount, here 40.
        run(alex, "/me player add Dan heart circle 1 head 4");
        run(alex, "/me player add heart circle 1 head 4 40");
        assertEquals(List.of("4 18"), summary(dan));
        assertEquals(List.of("4 40"), summary(alex));
        // The set aimed at Dan names no amount, and his effect keeps 18; Alex's trailing 12
        // replaces his 40.
        run(alex, "/me player set Dan 4 flame circle 1 head");
        run(alex, "/me player set 4 flame circle 1 head 12");
        assertEquals(List.of("4 18 minecraft:flame"), summaryWithParticle(dan));
        assertEquals(List.of("4 12 minecraft:flame"), summaryWithParticle(alex));
    }

    private List<String> summary(Player player) {
        return plugin.getPlayerDataManager().getProfile(player).getEffects().stream().map(effect -> effect.id() + " " + effect.amount()).toList();
    }

    private List<String> summaryWithParticle(Player player) {
        return plugin.getPlayerDataManager().getProfile(player).getEffects().stream()
                .map(effect -> effect.id() + " " + effect.amount() + " " + effect.particleKey()).toList();
    }

    @Test
    void itemStringsWithFiveSixAndSevenFieldsAreRead() {
        // Five fields give the default amount, a sixth adds the amount, and a seventh adds the
        // colour.
        assertEquals(Optional.of(new EffectDefinition(2, "minecraft:flame", EffectShape.STAR, 1.5D, "head", EffectDefinition.DEFAULT_AMOUNT)),
                EffectDefinition.deserializeForItem("2|minecraft:flame|star|1.5|head"));
        assertEquals(30, EffectDefinition.deserializeForItem("2|minecraft:flame|star|1.5|head|30").orElseThrow().amount());
        EffectDefinition coloured = EffectDefinition.deserializeForItem("2|minecraft:dust|star|1.5|head|30|#66E8FF").orElseThrow();
        assertEquals(30, coloured.amount());
        // The hex pairs 66, E8 and FF are 102, 232 and 255 in decimal.
        assertEquals(new EffectColor(102, 232, 255), coloured.color());
        // Serialising a parsed seven-field string gives back the same text, with the colour in
        // upper-case hex.
        assertEquals("2|minecraft:dust|star|1.5|head|30|#66E8FF", coloured.serializeForItem());
        // Too few fields, an unknown shape or a non-numeric id each make the whole string
        // unreadable.
        assertTrue(EffectDefinition.deserializeForItem("2|minecraft:flame|star|1.5").isEmpty());
        assertTrue(EffectDefinition.deserializeForItem("2|minecraft:flame|hexagon|1.5|head").isEmpty());
        assertTrue(EffectDefinition.deserializeForItem("x|minecraft:flame|star|1.5|head").isEmpty());
    }

    @Test
    void sanitizerRemovesUnknownParticlesClampsAndResequencesIds() throws Exception {
        start();
        // The unknown particle is removed. FLAME and heart come back as namespaced keys, "Top" is
        // lower-cased, size 0.01 is raised to 0.1, amount 999 drops to 80 and the bad height
        // "knee" becomes "center". The ids are renumbered from 1 in the order of the old ids, so
        // heart (old 3) comes before flame (old 5).
        EffectDataSanitizer.SanitizedEffectList result = new EffectDataSanitizer(plugin).sanitizeEffects(List.of(
                new EffectDefinition(5, "FLAME", EffectShape.CIRCLE, 0.01D, "Top", 999),
                new EffectDefinition(2, "minecraft:nosuch", EffectShape.CIRCLE, 1.0D, "head", 10),
                new EffectDefinition(3, "heart", EffectShape.RANDOM, 1.0D, "knee", 10)), "test");
        assertEquals(List.of(
                new EffectDefinition(1, "minecraft:heart", EffectShape.RANDOM, 1.0D, "center", 10),
                new EffectDefinition(2, "minecraft:flame", EffectShape.CIRCLE, 0.1D, "top", 80)), result.effects());
        assertEquals(2, result.repairedEffects());
        assertEquals(1, result.removedEffects());
        assertEquals(4, result.issueCount());
    }
}
