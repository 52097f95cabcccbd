/*
 * Manages a single JDBC connection to SQLite or MySQL, chosen in Source/database.yml, and stores
 * each profile as one row of moreeffect_players, with the effect list packed into one text column.
 * Until initialize succeeds, and after shutdown or a failed initialize, loads return empty, counts
 * return zero and saves do nothing. Use of the connection is serialized on databaseLock, and SQL
 * errors are logged rather than thrown to callers.
 */
package vn.valrinor.moreeffect.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;

import vn.valrinor.moreeffect.MoreeffectPlugin;
import vn.valrinor.moreeffect.data.PlayerProfile;
import vn.valrinor.moreeffect.effect.EffectDefinition;
import vn.valrinor.moreeffect.effect.HandSelection;

public final class DatabaseManager {
    private final MoreeffectPlugin plugin;
    private final Object databaseLock = new Object();
    private Connection connection;
    private DatabaseType databaseType = DatabaseType.SQLITE;
    /**
     * True only between a successful initialize and the next shutdown or failure.
     */
    private boolean enabled;

    public DatabaseManager(MoreeffectPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Closes any existing connection first, so calling it again reconnects with freshly read
     * settings. The nested shutdown takes the same lock again, which Java monitors allow. Returns
     * whether both the connection and the table creation succeeded.
     */
    public boolean initialize() {
        synchronized (databaseLock) {
            shutdown();

            File configFile = new File(plugin.getDataFolder(), "Source/database.yml");
            YamlConfiguration configuration = YamlConfiguration.loadConfiguration(configFile);
            databaseType = DatabaseType.fromInput(configuration.getString("type", "SQLITE"));

            try {
                if (databaseType == DatabaseType.SQLITE) {
                    String fileName = configuration.getString("sqlite.file", "database.db");
                    // The file name is resolved against the plugin data folder, and missing parent
                    // directories are created, so a value with subfolders can be used.
                    File databaseFile = new File(plugin.getDataFolder(), fileName);
                    File parent = databaseFile.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    // Loading the driver class fails with ClassNotFoundException when the driver
                    // is not on the classpath, and the catch below reports that as a failed
                    // initialization.
                    Class.forName("org.sqlite.JDBC");
                    connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
                } else {
                    Class.forName("com.mysql.cj.jdbc.Driver");
                    String host = configuration.getString("mysql.host", "localhost");
                    int port = configuration.getInt("mysql.port", 3306);
                    String database = configuration.getString("mysql.database", "minecraft");
                    String username = configuration.getString("mysql.username", "root");
                    String password = configuration.getString("mysql.password", "password");
                    boolean useSsl = configuration.getBoolean("settings.use_ssl", false);
                    boolean autoReconnect = configuration.getBoolean("settings.auto_reconnect", true);
                    String url = "jdbc:mysql://" + host + ":" + port + "/" + database
                        + "?useSSL=" + useSsl
                        + "&allowPublicKeyRetrieval=true"
                        + "&autoReconnect=" + autoReconnect
                        + "&characterEncoding=UTF-8";
                    connection = DriverManager.getConnection(url, username, password);
                }

                createTables();
                // Set only after the table exists, so loads and saves are not attempted before it
                // is created.
                enabled = true;
                plugin.getLogger().info("Database connected using " + databaseType + ".");
                return true;
            } catch (Exception exception) {
                shutdown();
                enabled = false;
                plugin.getLogger().warning("Database initialization failed: " + exception.getMessage());
                return false;
            }
        }
    }

    /**
     * Each row becomes one profile. On an SQLException, the rows already read are kept, so a
     * failure partway through returns a partial map.
     */
    public Map<UUID, PlayerProfile> loadAllProfiles() {
        synchronized (databaseLock) {
            Map<UUID, PlayerProfile> profiles = new LinkedHashMap<>();
            if (!enabled || connection == null) {
                return profiles;
            }
            String sql = "SELECT uuid, self_enabled, view_other_enabled, selected_hand, effects FROM moreeffect_players";
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery(sql)) {
                while (resultSet.next()) {
                    // UUID.fromString throws IllegalArgumentException for a malformed uuid value,
                    // and the catch below handles only SQLException.
                    UUID uniqueId = UUID.fromString(resultSet.getString("uuid"));
                    PlayerProfile profile = new PlayerProfile(uniqueId);
                    profile.setSelfEffectEnabled(resultSet.getBoolean("self_enabled"));
                    profile.setViewOtherEffectsEnabled(resultSet.getBoolean("view_other_enabled"));
                    profile.setSelectedHand(HandSelection.fromInput(resultSet.getString("selected_hand")));
                    profile.replaceEffects(deserializeEffects(resultSet.getString("effects")));
                    profiles.put(uniqueId, profile);
                }
            } catch (SQLException exception) {
                plugin.getLogger().warning("Could not load player profiles from database: " + exception.getMessage());
            }
            return profiles;
        }
    }

    /**
     * Upserts the profiles one at a time while holding the lock once. No transaction is used, so a
     * failure on one profile is logged and the others are still saved.
     */
    public void saveAllProfiles(Collection<PlayerProfile> profiles) {
        synchronized (databaseLock) {
            if (!enabled || connection == null) {
                return;
            }
            for (PlayerProfile profile : profiles) {
                saveProfileInternal(profile);
            }
        }
    }

    public void saveProfile(PlayerProfile profile) {
        synchronized (databaseLock) {
            saveProfileInternal(profile);
        }
    }

    private void saveProfileInternal(PlayerProfile profile) {
        if (!enabled || connection == null) {
            return;
        }
        // Serialized once, because the MySQL statement binds the same text twice.
        String effects = serializeEffects(profile.getEffects());
        try (PreparedStatement statement = connection.prepareStatement(upsertSql())) {
            statement.setString(1, profile.getUniqueId().toString());
            statement.setBoolean(2, profile.isSelfEffectEnabled());
            statement.setBoolean(3, profile.isViewOtherEffectsEnabled());
            statement.setString(4, profile.getSelectedHand().key());
            statement.setString(5, effects);

            // The MySQL upsert repeats the four value columns in its ON DUPLICATE KEY UPDATE
            // clause as placeholders 6 to 9. The SQLite form has only five placeholders.
            if (databaseType == DatabaseType.MYSQL) {
                statement.setBoolean(6, profile.isSelfEffectEnabled());
                statement.setBoolean(7, profile.isViewOtherEffectsEnabled());
                statement.setString(8, profile.getSelectedHand().key());
                statement.setString(9, effects);
            }

            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Could not save player profile " + profile.getUniqueId() + ": " + exception.getMessage());
        }
    }

    public int countProfiles() {
        synchronized (databaseLock) {
            if (!enabled || connection == null) {
                return 0;
            }
            String sql = "SELECT COUNT(*) FROM moreeffect_players";
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery(sql)) {
                // Returns zero when disabled, when the query fails and when the table is empty, so
                // a caller cannot tell these cases apart.
                return resultSet.next() ? resultSet.getInt(1) : 0;
            } catch (SQLException exception) {
                plugin.getLogger().warning("Could not count player profiles: " + exception.getMessage());
                return 0;
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Can be called repeatedly. Close errors are ignored, and the field is nulled either way, so
     * the next initialize starts from a clean state.
     */
    public void shutdown() {
        synchronized (databaseLock) {
            enabled = false;
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ignored) {
                }
                connection = null;
            }
        }
    }

    private void createTables() throws SQLException {
        // IF NOT EXISTS makes repeated initialization harmless. The 36-character uuid column fits
        // the canonical UUID string and is the primary key that both upserts match on.
        String sql = """
            CREATE TABLE IF NOT EXISTS moreeffect_players (
                uuid VARCHAR(36) PRIMARY KEY,
                self_enabled BOOLEAN NOT NULL,
                view_other_enabled BOOLEAN NOT NULL,
                selected_hand VARCHAR(16) NOT NULL,
                effects TEXT NOT NULL
            )
            """;
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * SQLite's INSERT OR REPLACE swaps in a new row for a conflicting uuid, and MySQL's ON
     * DUPLICATE KEY UPDATE updates the existing row in place.
     */
    private String upsertSql() {
        if (databaseType == DatabaseType.SQLITE) {
            return "INSERT OR REPLACE INTO moreeffect_players (uuid, self_enabled, view_other_enabled, selected_hand, effects) VALUES (?, ?, ?, ?, ?)";
        }
        return "INSERT INTO moreeffect_players (uuid, self_enabled, view_other_enabled, selected_hand, effects) VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE self_enabled = ?, view_other_enabled = ?, selected_hand = ?, effects = ?";
    }

    /**
     * Three effects become "a;;b;;c". Reading them back splits on the same ";;", so this
     * round-trips only when no single serialized effect contains ";;".
     */
    private String serializeEffects(List<EffectDefinition> effects) {
        return effects.stream()
            .map(EffectDefinition::serializeForItem)
            .collect(Collectors.joining(";;"));
    }

    /**
     * Null or blank text gives an empty list. Tokens for which deserializeForItem returns an empty
     * Optional are dropped, and String.split discards trailing empty tokens.
     */
    private List<EffectDefinition> deserializeEffects(String raw) {
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        List<EffectDefinition> effects = new ArrayList<>();
        for (String token : raw.split(";;")) {
            EffectDefinition.deserializeForItem(token).ifPresent(effects::add);
        }
        return effects;
    }
}
