/*
 * Keeps each player's profile in memory, keyed by UUID, and stores the profiles either through
 * DatabaseManager or in player-data.yml in the plugin data folder. load fills the map from the
 * database when one is enabled, and otherwise from YAML alone. Every save works on a snapshot of
 * copied profiles, so the map and the profiles are locked only while they are copied, not while
 * they are written. Async saves coalesce: calls that arrive while a save task runs only set a
 * flag, and the running task loops on that flag. Joins make sure a profile exists, and quits
 * schedule a save.
 */
package vn.valrinor.moreeffect.data;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import vn.valrinor.moreeffect.MoreeffectPlugin;
import vn.valrinor.moreeffect.database.DatabaseManager;

public final class PlayerDataManager implements Listener {
    private final MoreeffectPlugin plugin;
    private final File playerDataFile;
    /**
     * Guarded by synchronizing on the map itself. Insertion order is kept, so snapshots and the
     * YAML file list players in the order they were loaded or first seen.
     */
    private final Map<UUID, PlayerProfile> profiles = new LinkedHashMap<>();
    /**
     * Claimed with compareAndSet in saveAsync, so at most one scheduled save task writes at a
     * time.
     */
    private final AtomicBoolean asyncSaveInFlight = new AtomicBoolean(false);
    /**
     * Set by every saveAsync call and cleared by the task before each pass, so a request made
     * during a write causes exactly one more pass.
     */
    private final AtomicBoolean asyncSaveRequested = new AtomicBoolean(false);
    /**
     * Held from snapshot to written file or rows, so an async save and a shutdown save never write
     * at once and an older snapshot is never written after a newer one.
     */
    private final Object saveLock = new Object();

    public PlayerDataManager(MoreeffectPlugin plugin) {
        this.plugin = plugin;
        this.playerDataFile = new File(plugin.getDataFolder(), "player-data.yml");
    }

    public void load() {
        // Cleared first, so a reload drops players that are no longer in storage.
        synchronized (profiles) {
            profiles.clear();
        }

        DatabaseManager databaseManager = plugin.getDatabaseManager();
        if (databaseManager != null && databaseManager.isEnabled()) {
            Map<UUID, PlayerProfile> loadedProfiles = databaseManager.loadAllProfiles();
            synchronized (profiles) {
                profiles.putAll(loadedProfiles);
            }

            // An empty result is treated as first use of the database, and the YAML profiles are
            // copied into it. loadAllProfiles also returns an empty map when its query fails at
            // the first row. If the YAML file holds no players either, nothing is written.
            if (loadedProfiles.isEmpty()) {
                Map<UUID, PlayerProfile> importedProfiles = new LinkedHashMap<>();
                loadFromYaml(importedProfiles);
                synchronized (profiles) {
                    profiles.putAll(importedProfiles);
                }
                if (!importedProfiles.isEmpty()) {
                    databaseManager.saveAllProfiles(importedProfiles.values());
                    plugin.getLogger().info("Imported existing YAML player data into database.");
                }
            }
            return;
        }

        // Reached when there is no database manager or it is not enabled.
        Map<UUID, PlayerProfile> yamlProfiles = new LinkedHashMap<>();
        loadFromYaml(yamlProfiles);
        synchronized (profiles) {
            profiles.putAll(yamlProfiles);
        }
    }

    private void loadFromYaml(Map<UUID, PlayerProfile> destination) {
        // A missing file gives an empty configuration, so there is no players section and nothing
        // is added.
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(playerDataFile);
        ConfigurationSection playersSection = configuration.getConfigurationSection("players");
        if (playersSection == null) {
            return;
        }
        // Only the direct children are read, and each key must be a UUID string. A key whose value
        // is not a section is skipped without a warning.
        for (String key : playersSection.getKeys(false)) {
            try {
                UUID uniqueId = UUID.fromString(key);
                ConfigurationSection playerSection = playersSection.getConfigurationSection(key);
                if (playerSection == null) {
                    continue;
                }
                destination.put(uniqueId, PlayerProfile.fromSection(uniqueId, playerSection));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Skipped invalid UUID in player-data.yml: " + key);
            }
        }
    }

    /**
     * Blocks the calling thread. Taking saveLock makes it wait until any async pass has finished
     * writing.
     */
    public void saveNow() {
        synchronized (saveLock) {
            saveSnapshot(snapshotProfiles());
        }
    }

    public void saveAsync() {
        if (!plugin.isEnabled()) {
            return;
        }

        // The request is set before the in-flight flag is claimed, so a task that is already
        // running sees it, either in its loop or in its finally check.
        asyncSaveRequested.set(true);
        if (!asyncSaveInFlight.compareAndSet(false, true)) {
            return;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Each pass clears the flag and then takes a snapshot. For example, three quits
                // during one write lead to one extra pass, not three.
                while (asyncSaveRequested.getAndSet(false)) {
                    synchronized (saveLock) {
                        saveSnapshot(snapshotProfiles());
                    }
                }
            } finally {
                asyncSaveInFlight.set(false);
                // Without this check, a request made after the loop's last getAndSet but before
                // the flag was cleared would get no task.
                if (asyncSaveRequested.get()) {
                    saveAsync();
                }
            }
        });
    }

    /**
     * The database path upserts rows. The YAML path rebuilds the whole file from the snapshot, so
     * players missing from the snapshot disappear from the file. Write failures are only logged.
     */
    private void saveSnapshot(Map<UUID, PlayerProfile> snapshot) {
        DatabaseManager databaseManager = plugin.getDatabaseManager();
        if (databaseManager != null && databaseManager.isEnabled()) {
            databaseManager.saveAllProfiles(snapshot.values());
            return;
        }

        YamlConfiguration configuration = new YamlConfiguration();
        ConfigurationSection playersSection = configuration.createSection("players");
        for (Map.Entry<UUID, PlayerProfile> entry : snapshot.entrySet()) {
            ConfigurationSection playerSection = playersSection.createSection(entry.getKey().toString());
            entry.getValue().writeToSection(playerSection);
        }

        try {
            configuration.save(playerDataFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save player-data.yml: " + exception.getMessage());
        }
    }

    /**
     * An unknown UUID gets a new default profile, so this never returns null. Callers receive the
     * live stored object, and their edits reach storage on the next save.
     */
    public PlayerProfile getProfile(UUID uniqueId) {
        synchronized (profiles) {
            return profiles.computeIfAbsent(uniqueId, PlayerProfile::new);
        }
    }

    public PlayerProfile getProfile(Player player) {
        return getProfile(player.getUniqueId());
    }

    /**
     * The list is unmodifiable and holds copies, so editing them does not change the managed
     * profiles.
     */
    public Collection<PlayerProfile> getProfiles() {
        return List.copyOf(snapshotProfiles().values());
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        getProfile(event.getPlayer());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        getProfile(event.getPlayer());
        saveAsync();
    }

    /**
     * Each copy() call takes that profile's own lock while the map lock is held, so every copied
     * profile is internally consistent.
     */
    private Map<UUID, PlayerProfile> snapshotProfiles() {
        Map<UUID, PlayerProfile> snapshot = new LinkedHashMap<>();
        synchronized (profiles) {
            for (Map.Entry<UUID, PlayerProfile> entry : profiles.entrySet()) {
                snapshot.put(entry.getKey(), entry.getValue().copy());
            }
        }
        return snapshot;
    }
}
