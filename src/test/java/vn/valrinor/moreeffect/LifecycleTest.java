/*
 * Covers the plugin's start, stop and reload. Starting copies the default language, source and
 * player-data files into the data folder, registers the admin permission and publishes the API
 * provider. Stopping the server disables the plugin and withdraws the provider. Reload rereads
 * Source/config.yml and Source/presets.yml after they are edited on disk.
 */
package vn.valrinor.moreeffect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import vn.valrinor.moreeffect.api.MoreeffectApiProvider;

class LifecycleTest extends PluginTestSupport {

    @Test
    void enableCopiesDefaultsShowsAdminHelpAndStopDisables() throws Exception {
        start();
        for (String path : new String[]{"Language/english.yml", "Language/vietnamese.yml", "Source/config.yml", "Source/database.yml",
                "Source/presets.yml", "player-data.yml"}) {
            assertTrue(dataFile(path).isFile(), path);
        }
        assertTrue(console().contains("Moreeffect enabled."));
        assertNotNull(Bukkit.getPluginManager().getPermission(Permissions.ADMIN));
        assertTrue(MoreeffectApiProvider.get().isPresent());

        String help = run(server.getConsoleSender(), "/me help");
        assertTrue(help.contains("/me doctor [fix]"), help);
        // The bare /moreeffect label gives exactly the same output as /me help.
        assertEquals(help, run(server.getConsoleSender(), "/moreeffect"));

        server.stop();
        // Cleared so the after-each hook does not stop the server a second time.
        server = null;
        assertFalse(plugin.isEnabled());
        assertTrue(MoreeffectApiProvider.get().isEmpty());
    }

    @Test
    void reloadReadsEditedConfigAndPresetsAgain() throws Exception {
        startInEnglish();
        String config = readDataFile("Source/config.yml");
        // Raises the default amount from 18 to 30 directly in the file, so the plugin can only see
        // the change through a reload.
        writeDataFile("Source/config.yml", config.replace("default-amount: 18", "default-amount: 30"));
        YamlConfiguration presets = YamlConfiguration.loadConfiguration(dataFile("Source/presets.yml"));
        presets.set("custom.sparkle.effects", List.of(Map.of("id", 1, "particle", "minecraft:glow", "shape", "circle",
                "size", 1.0, "height", "head", "amount", 10)));
        presets.save(dataFile("Source/presets.yml"));

        assertTrue(run(server.getConsoleSender(), "/me reload").contains("Moreeffect reloaded"));
        assertEquals(30, plugin.getSourceConfig().getInt("particle.default-amount", 0));
        assertTrue(plugin.getPresetService().findPreset("sparkle").isPresent());
        // With the default storage, a database.db file appears in the data folder.
        assertTrue(Files.exists(dataFile("database.db").toPath()));
    }
}
