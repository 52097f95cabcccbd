/*
 * Checks the debug and doctor commands against data files written before the plugin starts. The
 * debug test asks the console for status, for lists of particles by kind, and for a single
 * particle's details. The doctor tests seed a config, a preset file and a player profile with
 * known faults. They check that a scan reports the faults, that "fix" repairs them until a new
 * scan finds none, and that the repair at enable also cleans profiles when it is left on.
 */
package vn.valrinor.moreeffect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import vn.valrinor.moreeffect.effect.EffectDefinition;
import vn.valrinor.moreeffect.effect.EffectShape;

class DebugDoctorTest extends PluginTestSupport {
    /**
     * The key is the UUID built from "OfflinePlayer:" plus the name, so this profile belongs to
     * the test player Alex. Its two effects have an unknown particle and a size of 99.
     */
    private static final String BAD_PROFILE = "players:\n  " + UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8))
            + ":\n    effects:\n"
            + "    - {id: 4, particle: 'minecraft:nosuch', shape: circle, size: 1.0, height: head, amount: 10}\n"
            + "    - {id: 7, particle: 'minecraft:flame', shape: circle, size: 99.0, height: head, amount: 10}\n";
    /**
     * The preset has no name field, a theme in mixed case, an upper-case height, a short particle
     * name and an amount of 500.
     */
    private static final String BAD_PRESETS = "custom:\n  broken:\n    theme: Fire\n    effects:\n"
            + "    - {id: 3, particle: flame, shape: circle, size: 1.0, height: HEAD, amount: 500}\n";

    @Test
    void debugShowsStatusParticleListsAndOneParticle() throws Exception {
        startInEnglish();
        CommandSender console = server.getConsoleSender();
        assertTrue(run(console, "/me debug").contains("TPS source: fallback"));
        // The colour list matches the particles whose data is dust options, dust transition or
        // trail.
        assertTrue(run(console, "/me debug color").contains("- dust, dust_color_transition, trail"));
        String special = run(console, "/me debug special");
        // shriek takes an Integer, which the plugin can build, while block_marker's data it cannot
        // build, so only shriek appears in the special list.
        assertTrue(special.contains("shriek") && !special.contains("block_marker"), special);
        String dust = run(console, "/me debug dust");
        assertTrue(dust.contains("Data type: DustOptions") && dust.contains("Color support: yes"), dust);
        assertTrue(run(console, "/me debug block").contains("Plugin can spawn it: no"));
        assertTrue(run(console, "/me debug nosuch").contains("Unknown particle"));
    }

    @Test
    void doctorReportsThenFixesConfigPresetAndProfile() throws Exception {
        // An interval of 0 is below the allowed minimum, and repair on load is off, so the scan
        // sees the seeded faults unchanged.
        writeDataFile("Source/config.yml", "language: en\nparticle:\n  interval-ticks: 0\ndoctor:\n  auto-repair-on-load: false\n");
        writeDataFile("Source/presets.yml", BAD_PRESETS);
        writeDataFile("player-data.yml", BAD_PROFILE);
        start();
        Player alex = admin("Alex");

        String scan = run(alex, "/me doctor");
        assertTrue(scan.contains("Config particle.interval-ticks is too low"), scan);
        assertTrue(scan.contains("Preset broken has 3 invalid data entries."), scan);
        assertTrue(scan.contains("Profile Alex has 3 invalid effects."), scan);
        assertTrue(scan.contains("Use /me doctor fix"), scan);

        // Fixing raises the interval to 5 and removes the unknown particle. It clamps the size 99
        // to 20 and renumbers the remaining effect to id 1.
        String fix = run(alex, "/me doctor fix");
        assertTrue(fix.contains("Mode: fix"), fix);
        assertEquals(5, plugin.getSourceConfig().getInt("particle.interval-ticks", 0));
        assertEquals(List.of(new EffectDefinition(1, "minecraft:flame", EffectShape.CIRCLE, 20.0D, "head", 10)),
                plugin.getPlayerDataManager().getProfile(alex).getEffects());
        YamlConfiguration presets = YamlConfiguration.loadConfiguration(dataFile("Source/presets.yml"));
        // The repaired preset now has its key written as its name, its theme lower-cased and its
        // amount cut from 500 to 80.
        assertEquals("broken", presets.getString("custom.broken.name"));
        assertEquals("fire", presets.getString("custom.broken.theme"));
        assertEquals(80, plugin.getPresetService().findPreset("broken").orElseThrow().effects().get(0).amount());
        assertTrue(run(alex, "/me doctor").contains("Total issues: 0"));
    }

    @Test
    void automaticRepairAtEnableFixesProfiles() throws Exception {
        writeDataFile("player-data.yml", BAD_PROFILE);
        startInEnglish();
        // Repair at enable is on by default here. The startup report, matched word for word in
        // Vietnamese, counts 3 problems and 1 repaired entry.
        assertTrue(console().contains("Doctor đã phát hiện 3 vấn đề và tự sửa 1 mục dữ liệu."), console());
        List<EffectDefinition> effects = plugin.getPlayerDataManager().getProfile(admin("Alex")).getEffects();
        assertEquals(1, effects.size());
        assertEquals(1, effects.get(0).id());
        assertFalse(run(server.getConsoleSender(), "/me doctor").contains("invalid effects"));
    }
}
