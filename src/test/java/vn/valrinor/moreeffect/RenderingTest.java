/*
 * Checks what the effect renderer sends each viewer over one render interval. It covers who sees
 * an owner's item and player effects, preview drawn only to its owner, thinning by distance and by
 * server load, and a single warning for particles it cannot build. The last test checks that the
 * data sanitizer keeps a colour only on dust.
 */
package vn.valrinor.moreeffect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import vn.valrinor.moreeffect.doctor.EffectDataSanitizer;
import vn.valrinor.moreeffect.effect.EffectColor;
import vn.valrinor.moreeffect.effect.EffectDefinition;
import vn.valrinor.moreeffect.effect.EffectShape;

class RenderingTest extends PluginTestSupport {

    private void moveTo(Player player, double x) {
        // Keeps y and z fixed, so moved players differ only in x.
        player.setLocation(new Location(server.getWorld(), x, 64.0D, 0.0D));
    }

    @Test
    void effectsAreDrawnToOwnerAndNearbyViewersButNotToThoseWhoOptedOut() throws Exception {
        startInEnglish();
        Player alex = admin("Alex");
        Player bob = member("Bob");
        Player cara = member("Cara");
        hold(alex, Material.DIAMOND_SWORD);
        // The item effect is dust with 24 particles; the player effect below takes the default 18.
        run(alex, "/me item add dust circle 1.5 head 1 24");
        run(alex, "/me player add flame circle 2 center 1");
        // Cara stops seeing other players' effects.
        run(cara, "/me effect off");
        moveTo(bob, 3.0D);
        moveTo(cara, 3.0D);

        assertEquals(24, renderedFor(alex, Particle.DUST));
        assertEquals(18, renderedFor(bob, Particle.FLAME));
        assertEquals(0, renderedFor(cara, Particle.FLAME));
        // Alex's list was last cleared before his own render above, so it still holds the dust.
        Player.ParticleRecord dust = alex.getParticles().stream().filter(record -> record.particle() == Particle.DUST).findFirst().orElseThrow();
        assertInstanceOf(Particle.DustOptions.class, dust.data());

        run(alex, "/me off");
        // With the owner's effects off, neither the player effect nor the item effect is drawn, to
        // him or to Bob.
        assertEquals(0, renderedFor(alex, Particle.FLAME));
        assertEquals(0, renderedFor(bob, Particle.DUST));
    }

    @Test
    void previewIsDrawnToItsOwnerOnlyUntilStopped() throws Exception {
        startInEnglish();
        Player bob = member("Bob");
        Player cara = member("Cara");
        // Bob's own effects are off, yet his preview is still drawn to him.
        run(bob, "/me off");

        assertTrue(run(bob, "/me preview heart circle 1 head 12").contains("Previewing heart."));
        assertEquals(12, renderedFor(bob, Particle.HEART));
        assertEquals(0, renderedFor(cara, Particle.HEART));
        assertTrue(run(bob, "/me preview inferno").contains("Previewing preset inferno."));
        assertEquals(24, renderedFor(bob, Particle.FLAME));
        assertTrue(run(bob, "/me preview preset nosuch").contains("No preset named nosuch."));
        assertTrue(run(bob, "/me preview stop").contains("Preview stopped."));
        assertEquals(0, renderedFor(bob, Particle.FLAME));
    }

    @Test
    void distanceAndDensityRulesThinOutParticles() throws Exception {
        startInEnglish();
        Player alex = admin("Alex");
        Player near = member("Near");
        Player far = member("Far");
        Player away = member("Away");
        // 40 end_rod particles, given as the amount after id 1.
        run(alex, "/me player add end_rod circle 1 head 1 40");
        moveTo(near, 10.0D);
        moveTo(far, 24.0D);
        moveTo(away, 40.0D);

        assertEquals(40, renderedFor(near, Particle.END_ROD));
        // At x 24 only 16 of the 40 arrive, and at x 40 none do.
        assertEquals(16, renderedFor(far, Particle.END_ROD));
        assertEquals(0, renderedFor(away, Particle.END_ROD));

        // Four players are online, so a threshold of 4 cuts Alex's own view from 40 to 30 and
        // records online as the reason.
        plugin.getSourceConfig().set("performance.online-player-threshold", 4);
        assertEquals(30, renderedFor(alex, Particle.END_ROD));
        assertEquals("online", plugin.getEffectRenderer().getLastPerformanceReason());
        // With the TPS threshold at 20 the count falls further to 20, and tps takes over as the
        // reason.
        plugin.getSourceConfig().set("performance.tps-threshold", 20.0D);
        assertEquals(20, renderedFor(alex, Particle.END_ROD));
        assertEquals("tps", plugin.getEffectRenderer().getLastPerformanceReason());
    }

    @Test
    void particlesNeedingDataTheFactoryCannotBuildWarnOnce() throws Exception {
        startInEnglish();
        Player alex = admin("Alex");
        run(alex, "/me player add block circle 1 head 1");
        renderedFor(alex, Particle.BLOCK);
        assertEquals(0, renderedFor(alex, Particle.BLOCK));
        // Two renders log the warning once; split with limit -1 keeps a trailing empty piece, so
        // the count is the pieces minus one.
        assertEquals(1, console().split("Particle minecraft:block needs unsupported data", -1).length - 1);
    }

    @Test
    void colourIsKeptOnDustAndDroppedElsewhere() throws Exception {
        start();
        EffectDataSanitizer sanitizer = new EffectDataSanitizer(plugin);
        EffectColor red = EffectColor.fromHex("#FF4141").orElseThrow();
        List<EffectDefinition> sanitized = sanitizer.sanitizeEffects(List.of(
                new EffectDefinition(1, "dust", EffectShape.CIRCLE, 1.0D, "head", 10, red),
                new EffectDefinition(2, "flame", EffectShape.CIRCLE, 1.0D, "head", 10, red)), "test").effects();
        assertEquals(red, sanitized.get(0).color());
        // Flame takes no colour, so the sanitizer drops it.
        assertNull(sanitized.get(1).color());
        assertEquals("#FF4141", red.hex());
        // Hex colours need the leading # and valid hex digits.
        assertTrue(EffectColor.fromHex("FF4141").isEmpty());
        assertTrue(EffectColor.fromHex("#GG0000").isEmpty());
    }
}
