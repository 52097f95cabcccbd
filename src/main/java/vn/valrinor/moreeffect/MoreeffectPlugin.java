/*
 * Sets up the plugin on start. It copies default files into the data folder, loads
 * Source/config.yml and builds every service with a reference back to the plugin. It then
 * registers the public API, the permissions, the moreeffect command and two event listeners, and
 * starts the effect renderer last. Services reach each other through the getters here, so each
 * exists as one shared instance. A reload reuses those instances and does not create new ones.
 * Disable and reload both stop the renderer and save player data before anything else.
 */
package vn.valrinor.moreeffect;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import vn.valrinor.moreeffect.api.MoreeffectApi;
import vn.valrinor.moreeffect.api.MoreeffectApiImpl;
import vn.valrinor.moreeffect.api.MoreeffectApiProvider;
import vn.valrinor.moreeffect.command.Commands;
import vn.valrinor.moreeffect.command.DashboardMenu;
import vn.valrinor.moreeffect.config.LanguageManager;
import vn.valrinor.moreeffect.data.PlayerDataManager;
import vn.valrinor.moreeffect.database.DatabaseManager;
import vn.valrinor.moreeffect.doctor.DoctorService;
import vn.valrinor.moreeffect.effect.EffectRenderer;
import vn.valrinor.moreeffect.effect.ItemEffectService;
import vn.valrinor.moreeffect.preset.PresetService;
import vn.valrinor.moreeffect.preview.PreviewManager;
import vn.valrinor.moreeffect.service.CooldownService;
import vn.valrinor.moreeffect.service.EffectMutationService;

public final class MoreeffectPlugin extends JavaPlugin {
    private LanguageManager languageManager;
    private PlayerDataManager playerDataManager;
    private ItemEffectService itemEffectService;
    private DashboardMenu dashboardMenu;
    private EffectRenderer effectRenderer;
    private PresetService presetService;
    private PreviewManager previewManager;
    private CooldownService cooldownService;
    private DatabaseManager databaseManager;
    private EffectMutationService effectMutationService;
    private MoreeffectApi api;
    private DoctorService doctorService;
    /**
     * Replaced by a new object on each loadSourceConfig call, so a caller that kept an earlier
     * reference from getSourceConfig does not see reloaded values.
     */
    private YamlConfiguration sourceConfig;
    private File sourceConfigFile;

    /**
     * Steps run in a fixed order. bootstrapResources writes the default files before
     * loadSourceConfig reads them, and the API is registered before the database is initialized.
     * Player data is loaded only after database initialization, and automatic repair runs after
     * player data is loaded. The renderer starts once commands and listeners are registered.
     */
    @Override
    public void onEnable() {
        bootstrapResources();
        loadSourceConfig();

        languageManager = new LanguageManager(this);
        presetService = new PresetService(this);
        previewManager = new PreviewManager(this);
        cooldownService = new CooldownService();
        databaseManager = new DatabaseManager(this);
        effectMutationService = new EffectMutationService(this);
        api = new MoreeffectApiImpl(this);
        MoreeffectApiProvider.register(api);
        databaseManager.initialize();
        playerDataManager = new PlayerDataManager(this);
        playerDataManager.load();
        itemEffectService = new ItemEffectService(this);
        doctorService = new DoctorService(this);
        doctorService.runAutomaticRepair();
        dashboardMenu = new DashboardMenu(this);
        effectRenderer = new EffectRenderer(this);

        Permissions.register(this);
        registerCommands();
        registerListeners();
        effectRenderer.start();

        getLogger().info("Moreeffect enabled.");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have thrown before assigning it, leaving
        // the rest unset.
        if (effectRenderer != null) {
            effectRenderer.stop();
        }
        if (playerDataManager != null) {
            playerDataManager.saveNow();
        }
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
        MoreeffectApiProvider.unregister();
    }

    /**
     * Re-reads config, language, presets, database and player data into the existing service
     * objects. Default files are not re-bootstrapped, and commands, listeners and permissions stay
     * registered from onEnable. Only the first two calls are null-guarded, so onEnable must have
     * completed first.
     */
    public void reloadPluginState() {
        if (effectRenderer != null) {
            effectRenderer.stop();
        }
        // Player data is written out before it is read again by the load call below.
        if (playerDataManager != null) {
            playerDataManager.saveNow();
        }
        loadSourceConfig();
        languageManager.reload();
        presetService.reload();
        databaseManager.initialize();
        playerDataManager.load();
        doctorService.runAutomaticRepair();
        effectRenderer.start();
    }

    /**
     * A missing or unreadable file gives an empty configuration instead of an exception, so
     * getSourceConfig is non-null once this has run.
     */
    public void loadSourceConfig() {
        sourceConfigFile = new File(getDataFolder(), "Source/config.yml");
        sourceConfig = YamlConfiguration.loadConfiguration(sourceConfigFile);
    }

    /**
     * Reports failure through the return value instead of throwing. The in-memory configuration is
     * kept either way.
     */
    public boolean saveSourceConfig() {
        try {
            sourceConfig.save(sourceConfigFile);
            return true;
        } catch (IOException exception) {
            getLogger().warning("Could not save Source/config.yml: " + exception.getMessage());
            return false;
        }
    }

    /**
     * A failed folder creation is only logged, and the copy steps still run and log their own
     * failures. player-data.yml has no bundled default and starts as an empty file.
     */
    public void bootstrapResources() {
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().warning("Could not create plugin data folder.");
        }
        saveResourceIfMissing("Language/english.yml");
        saveResourceIfMissing("Language/vietnamese.yml");
        saveResourceIfMissing("Source/config.yml");
        saveResourceIfMissing("Source/database.yml");
        saveResourceIfMissing("Source/presets.yml");
        File playerDataFile = new File(getDataFolder(), "player-data.yml");
        if (!playerDataFile.exists()) {
            try {
                if (!playerDataFile.createNewFile()) {
                    getLogger().warning("Could not create player-data.yml.");
                }
            } catch (IOException exception) {
                getLogger().warning("Could not create player-data.yml: " + exception.getMessage());
            }
        }
    }

    /**
     * Copies a bundled resource only when the target is absent, so files the server owner has
     * edited are never overwritten. If the parent folder cannot be created, the copy is skipped
     * with a warning.
     */
    private void saveResourceIfMissing(String path) {
        File destination = new File(getDataFolder(), path);
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            getLogger().warning("Could not create folder for " + path);
            return;
        }
        if (!destination.exists()) {
            saveResource(path, false);
        }
    }

    private void registerCommands() {
        Commands commands = new Commands(this);
        // getCommand returns null when the command is not declared in the plugin descriptor, so
        // enabling fails here with a descriptive message. One Commands instance serves as both
        // executor and tab completer.
        Objects.requireNonNull(getCommand("moreeffect"), "Command moreeffect is not defined.").setExecutor(commands);
        Objects.requireNonNull(getCommand("moreeffect"), "Command moreeffect is not defined.").setTabCompleter(commands);
    }

    /**
     * Only these two objects receive Bukkit events.
     */
    private void registerListeners() {
        PluginManager pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(playerDataManager, this);
        pluginManager.registerEvents(dashboardMenu, this);
    }

    public YamlConfiguration getSourceConfig() {
        return sourceConfig;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    public ItemEffectService getItemEffectService() {
        return itemEffectService;
    }

    public DashboardMenu getDashboardMenu() {
        return dashboardMenu;
    }

    public EffectRenderer getEffectRenderer() {
        return effectRenderer;
    }

    public PresetService getPresetService() {
        return presetService;
    }

    public PreviewManager getPreviewManager() {
        return previewManager;
    }

    public CooldownService getCooldownService() {
        return cooldownService;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public EffectMutationService getEffectMutationService() {
        return effectMutationService;
    }

    public MoreeffectApi getApi() {
        return api;
    }

    public DoctorService getDoctorService() {
        return doctorService;
    }
}
