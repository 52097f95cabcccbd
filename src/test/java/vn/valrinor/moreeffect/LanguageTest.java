/*
 * Checks that the plugin starts in Vietnamese and refuses unknown or missing language codes.
 * Switching to English changes replies at once and is written to Source/config.yml, so it survives
 * a restart.
 */
package vn.valrinor.moreeffect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class LanguageTest extends PluginTestSupport {

    @Test
    void switchToEnglishIsSavedAndUnknownLanguageIsRefused() throws Exception {
        start();
        CommandSender console = server.getConsoleSender();
        assertTrue(run(console, "/me help").contains("xem hướng dẫn này"));
        assertTrue(run(console, "/me lang xx").contains("Ngôn ngữ không hợp lệ"));
        // A bare /me lang also counts as an invalid language.
        assertTrue(run(console, "/me lang").contains("Ngôn ngữ không hợp lệ"));

        assertTrue(run(console, "/me lang en").contains("Language changed to en."));
        assertEquals("en", YamlConfiguration.loadConfiguration(dataFile("Source/config.yml")).getString("language"));
        assertTrue(run(console, "/me help").contains("show this help"));

        restart();
        assertEquals("en", plugin.getLanguageManager().getLanguageKey());
    }
}
