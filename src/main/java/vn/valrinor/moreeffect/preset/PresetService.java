/*
 * Loads presets from presets.yml into two views that reload replaces together: an ordered list and
 * a map from lower-cased section key to preset. Lookups read only these cached views. Saves load
 * the file fresh, rewrite one custom entry, write it back and reload, so the next lookup already
 * sees the change. Exports write a preset's name, theme, description and effects either to a YAML
 * file or to a text token. Imports decode either form through readPreset and store the result with
 * saveCustomPreset.
 */
package vn.valrinor.moreeffect.preset;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import vn.valrinor.moreeffect.MoreeffectPlugin;
import vn.valrinor.moreeffect.effect.EffectDefinition;

/**
 * Reads the builtin and custom sections of Source/presets.yml, saves custom presets back into it,
 * and moves presets between servers as YAML files in the export folder or as one chat token.
 */
public final class PresetService {
    private final MoreeffectPlugin plugin;
    private final File presetFile;
    private final File exportFolder;
    /**
     * Empty until reload runs; the constructor calls reload, so a built service always holds the
     * file's contents.
     */
    private List<PresetDefinition> presets = List.of();
    private Map<String, PresetDefinition> presetsByKey = Map.of();

    public PresetService(MoreeffectPlugin plugin) {
        this.plugin = plugin;
        this.presetFile = new File(plugin.getDataFolder(), "Source/presets.yml");
        this.exportFolder = new File(plugin.getDataFolder(), "exports");
        reload();
    }

    public File getPresetFile() {
        return presetFile;
    }

    public File getExportFolder() {
        return exportFolder;
    }

    /**
     * Both views are rebuilt from the file on disk, so presets added or removed by hand take
     * effect only after this runs.
     */
    public void reload() {
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(presetFile);
        Map<String, PresetDefinition> loaded = new LinkedHashMap<>();
        // Builtin is read before custom on purpose: a custom entry whose lower-cased key equals a
        // builtin one replaces its value but keeps the builtin's position in the map, and so in
        // the list.
        readSection(configuration, "builtin", true, loaded);
        readSection(configuration, "custom", false, loaded);
        // The list is a snapshot in map order, which is the order getPresets promises.
        presets = List.copyOf(loaded.values());
        presetsByKey = loaded;
    }

    /**
     * Builtin presets come first, then custom ones, each in file order.
     */
    public List<PresetDefinition> getPresets() {
        return presets;
    }

    /**
     * The display name is tried first, ignoring case and surrounding spaces, and the first hit in
     * list order wins; the lower-cased section key is the fallback. For a key fire_ring named
     * "Fire Ring", both "fire ring" and "FIRE_RING" find it.
     */
    public Optional<PresetDefinition> findPreset(String rawInput) {
        String wanted = rawInput.trim();
        return presets.stream().filter(preset -> preset.name().equalsIgnoreCase(wanted)).findFirst()
                .or(() -> Optional.ofNullable(presetsByKey.get(wanted.toLowerCase(Locale.ROOT))));
    }

    public List<PresetDefinition> getPresetsByTheme(String theme) {
        return presets.stream().filter(preset -> preset.theme().equalsIgnoreCase(theme)).toList();
    }

    public int getPresetCount() {
        return presets.size();
    }

    public List<String> getPresetNames() {
        // Two presets can carry the same display name under different keys, so duplicates are
        // dropped here.
        return presets.stream().map(PresetDefinition::name).distinct().toList();
    }

    public List<String> getPresetThemes() {
        // Sorted in natural string order, which is case-sensitive, so "Fire" and "fire" both
        // appear.
        return presets.stream().map(PresetDefinition::theme).distinct().sorted().toList();
    }

    /**
     * Stores the preset under its name in the custom section, replacing one of the same name.
     */
    public boolean saveCustomPreset(String name, String description, String theme, List<EffectDefinition> effects) {
        // Loaded from disk rather than built from the cache, so entries this service could not
        // read are written back unchanged.
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(presetFile);
        // Clearing the whole entry first drops keys the old preset had that writePreset does not
        // write.
        configuration.set("custom." + name, null);
        writePreset(configuration, "custom." + name + ".", new PresetDefinition(name, description, false, theme, effects));
        try {
            configuration.save(presetFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save presets.yml: " + exception.getMessage());
            return false;
        }
        // Runs only after a successful save; on an IOException the cached views stay as they were
        // and the caller gets false.
        reload();
        return true;
    }

    public Optional<File> exportPresetYaml(String name) {
        Optional<PresetDefinition> preset = findPreset(name);
        if (preset.isEmpty()) {
            return Optional.empty();
        }
        // The file is named after the display name, not the key, and an existing file of that name
        // is overwritten.
        File file = new File(exportFolder, preset.get().name() + ".yml");
        try {
            toYaml(preset.get()).save(file);
            return Optional.of(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not export preset " + name + ": " + exception.getMessage());
            return Optional.empty();
        }
    }

    public Optional<PresetDefinition> decodePresetYamlFile(String fileName) {
        // ".yml" is appended unless the name already ends with it in any case, so "blaze" and
        // "blaze.YML" both resolve to a file.
        String resolvedName = fileName.toLowerCase(Locale.ROOT).endsWith(".yml") ? fileName : fileName + ".yml";
        File file = new File(exportFolder, resolvedName);
        if (!file.isFile()) {
            return Optional.empty();
        }
        // Removing the last four characters gives the fallback name used when the file has no name
        // field; for "Blaze.yml" it is "Blaze". The preset always comes back as non-builtin with
        // "custom" as its default theme.
        return readPreset(YamlConfiguration.loadConfiguration(file), resolvedName.substring(0, resolvedName.length() - 4), false, "custom");
    }

    public Optional<PresetDefinition> importPresetYaml(String fileName, String overrideName) {
        // A non-blank override replaces the name stored in the file; a null or blank one keeps it.
        return decodePresetYamlFile(fileName).flatMap(decoded -> saveImported(
                overrideName != null && !overrideName.isBlank() ? overrideName : decoded.name(), decoded));
    }

    /**
     * The token is the preset's YAML export in URL-safe Base64, which has no spaces and so
     * travels as one command argument.
     */
    public Optional<String> exportPresetText(String name) {
        // The YAML text is turned into UTF-8 bytes and then into URL-safe Base64 with the trailing
        // '=' padding left off; decodePresetText reverses these steps.
        return findPreset(name).map(preset -> Base64.getUrlEncoder().withoutPadding()
                .encodeToString(toYaml(preset).saveToString().getBytes(StandardCharsets.UTF_8)));
    }

    public Optional<PresetDefinition> decodePresetText(String data) {
        String yaml;
        try {
            // The URL decoder accepts unpadded input; characters outside its alphabet raise
            // IllegalArgumentException, which turns into an empty result instead of an error.
            yaml = new String(Base64.getUrlDecoder().decode(data.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
        // "imported" becomes the name only if the decoded YAML has no name field, and a token
        // without any readable effect decodes to empty.
        return readPreset(YamlConfiguration.loadConfiguration(new StringReader(yaml)), "imported", false, "custom");
    }

    public Optional<PresetDefinition> importPresetText(String name, String data) {
        return decodePresetText(data).flatMap(decoded -> saveImported(name, decoded));
    }

    /**
     * The given name becomes both the section key and the display name; the decoded preset's own
     * name is not used.
     */
    private Optional<PresetDefinition> saveImported(String name, PresetDefinition decoded) {
        if (!saveCustomPreset(name, decoded.description(), decoded.theme(), decoded.effects())) {
            return Optional.empty();
        }
        // Looked up after the reload inside saveCustomPreset, so the caller gets the stored preset
        // as it was read back, with builtin false.
        return findPreset(name);
    }

    /**
     * Keys are kept in lower case, so a custom preset with the key of a builtin one replaces it.
     */
    private void readSection(YamlConfiguration configuration, String sectionPath, boolean builtin, Map<String, PresetDefinition> collector) {
        ConfigurationSection section = configuration.getConfigurationSection(sectionPath);
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // Scalar entries under the section have no subsection and are skipped.
            ConfigurationSection presetSection = section.getConfigurationSection(key);
            if (presetSection != null) {
                // Builtin presets default to the theme "builtin", custom ones to "custom".
                readPreset(presetSection, key, builtin, builtin ? "builtin" : "custom")
                        .ifPresent(preset -> collector.put(key.toLowerCase(Locale.ROOT), preset));
            }
        }
    }

    /**
     * A missing name falls back to the key and a missing theme to the section's; a preset with no
     * readable effect is empty.
     */
    private Optional<PresetDefinition> readPreset(ConfigurationSection section, String key, boolean builtin, String defaultTheme) {
        String configuredName = section.getString("name");
        // A configured name is trimmed, while the key fallback is used as written.
        String name = configuredName == null || configuredName.isBlank() ? key : configuredName.trim();
        String theme = section.getString("theme", defaultTheme);
        List<EffectDefinition> effects = new ArrayList<>();
        // Effects that EffectDefinition.fromMap rejects are dropped one by one without error; the
        // rest keep their file order.
        for (Map<?, ?> rawEffect : section.getMapList("effects")) {
            EffectDefinition.fromMap(rawEffect).ifPresent(effects::add);
        }
        if (effects.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new PresetDefinition(name, section.getString("description", ""), builtin, theme, effects));
    }

    private YamlConfiguration toYaml(PresetDefinition preset) {
        YamlConfiguration configuration = new YamlConfiguration();
        writePreset(configuration, "", preset);
        return configuration;
    }

    private void writePreset(YamlConfiguration configuration, String prefix, PresetDefinition preset) {
        configuration.set(prefix + "name", preset.name());
        configuration.set(prefix + "theme", preset.theme());
        configuration.set(prefix + "description", preset.description());
        // The builtin flag is never written, so a preset that is saved or exported comes back as
        // custom.
        configuration.set(prefix + "effects", preset.effects().stream().map(EffectDefinition::toMap).toList());
    }
}
