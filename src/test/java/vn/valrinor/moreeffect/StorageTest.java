/*
 * Checks that profile edits survive a restart with SQLite, with a MySQL server that cannot be
 * reached, and with a reachable MySQL server. It also checks that existing YAML player data is
 * copied into an empty database. Each storage case reuses the same edit, restart and check
 * helpers. The MySQL test needs a server at the fixed local address with user root and an empty
 * password, and puts any existing players table back when it ends.
 */
package vn.valrinor.moreeffect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import vn.valrinor.moreeffect.data.PlayerProfile;
import vn.valrinor.moreeffect.effect.HandSelection;

class StorageTest extends PluginTestSupport {
    private static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/test";
    /**
     * Name an existing moreeffect_players table is moved to while the MySQL test runs.
     */
    private static final String KEPT_TABLE = "moreeffect_players_kept_by_test";

    private static UUID idOf(String name) {
        // Builds the name-based UUID of an offline player, which the YAML check below relies on
        // matching the id the server gives a player of that name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Edits a player's profile through commands, restarts the server and returns the profile read
     * back from storage.
     */
    private PlayerProfile editRestartAndReload() throws Exception {
        Player alex = admin("Alex");
        run(alex, "/me player add flame circle 1 head 1");
        run(alex, "/me effect off");
        run(alex, "/me item hand off");
        // The old Player belongs to the stopped server, so Alex joins again and his profile is
        // read back from storage.
        restart();
        return plugin.getPlayerDataManager().getProfile(admin("Alex"));
    }

    private static void assertEdited(PlayerProfile profile) {
        assertEquals(List.of("minecraft:flame"), profile.getEffects().stream().map(effect -> effect.particleKey()).toList());
        assertFalse(profile.isViewOtherEffectsEnabled());
        assertEquals(HandSelection.OFF, profile.getSelectedHand());
    }

    @Test
    void sqliteKeepsEffectsAndTogglesAcrossARestart() throws Exception {
        startInEnglish();
        assertEdited(editRestartAndReload());
        assertTrue(console().contains("Database connected using SQLITE."));
        assertEquals(1, plugin.getDatabaseManager().countProfiles());
    }

    @Test
    void unreachableDatabaseFallsBackToPlayerDataYaml() throws Exception {
        // Port 1 makes the MySQL connection fail, so storage falls back to player-data.yml.
        writeDataFile("Source/database.yml", "type: MYSQL\nmysql:\n  host: 127.0.0.1\n  port: 1\n");
        startInEnglish();
        assertEdited(editRestartAndReload());
        assertTrue(console().contains("Database initialization failed"));
        assertTrue(readDataFile("player-data.yml").contains(idOf("Alex").toString()));
    }

    @Test
    void yamlPlayerDataIsImportedIntoAnEmptyDatabase() throws Exception {
        // Written before start, so the plugin finds YAML data while the database is still empty.
        writeDataFile("player-data.yml", "players:\n  " + idOf("Alex") + ":\n    self-enabled: false\n    effects:\n"
                + "    - {id: 1, particle: 'minecraft:heart', shape: circle, size: 1.0, height: head, amount: 10}\n");
        start();
        assertTrue(console().contains("Imported existing YAML player data into database."));
        PlayerProfile profile = plugin.getPlayerDataManager().getProfile(admin("Alex"));
        assertFalse(profile.isSelfEffectEnabled());
        assertEquals("minecraft:heart", profile.getEffects().get(0).particleKey());
        assertEquals(1, plugin.getDatabaseManager().countProfiles());
    }

    @Test
    void mysqlKeepsEffectsAcrossARestartAndUpdatesTheSameRow() throws Exception {
        try (Connection connection = DriverManager.getConnection(MYSQL_URL, "root", "");
             Statement statement = connection.createStatement()) {
            boolean existed;
            try (ResultSet tables = connection.getMetaData().getTables("test", null, "moreeffect_players", null)) {
                existed = tables.next();
            }
            if (existed) {
                // Moves an existing table aside so the test starts with no table and can restore
                // it in the finally block.
                statement.execute("RENAME TABLE moreeffect_players TO " + KEPT_TABLE);
            }
            try {
                writeDataFile("Source/database.yml", "type: MYSQL\nmysql:\n  host: 127.0.0.1\n  port: 3306\n  database: test\n"
                        + "  username: root\n  password: ''\n");
                startInEnglish();
                assertEdited(editRestartAndReload());
                assertTrue(console().contains("Database connected using MYSQL."));
                // A second edit after the restart, for a profile whose row already exists.
                run(server.getPlayerExact("Alex"), "/me player add heart circle 1 head 2");
                // Stopping saves the profile; server is then cleared so the after-each hook does
                // not stop it again.
                server.stop();
                server = null;
                try (PreparedStatement query = connection.prepareStatement("SELECT effects FROM moreeffect_players WHERE uuid = ?")) {
                    query.setString(1, idOf("Alex").toString());
                    try (ResultSet rows = query.executeQuery()) {
                        assertTrue(rows.next());
                        assertTrue(rows.getString(1).contains("minecraft:heart"));
                        // Only one row exists for Alex, so the save updated his row rather than
                        // adding another.
                        assertFalse(rows.next());
                    }
                }
                assertFalse(console().contains("Could not save player profile"));
            } finally {
                statement.execute("DROP TABLE IF EXISTS moreeffect_players");
                if (existed) {
                    statement.execute("RENAME TABLE " + KEPT_TABLE + " TO moreeffect_players");
                }
            }
        }
    }
}
