/*
 * Checks and, when asked, repairs the plugin's data in four passes: the source config, the preset
 * file, every loaded player profile and, when a player is given, that player's two held items.
 * Each pass adds one localized detail line per finding and returns a result record, and
 * DoctorReport combines these into totals. Config runs first because its repairs are written to
 * the source config before presets and profiles are sanitized, and the sanitizer reads
 * limits.max-size and limits.max-amount from that config. With applyFixes false the same findings
 * are reported, config, presets and profiles are left unwritten, and the flag is passed unchanged
 * to item inspection.
 */
package vn.valrinor.moreeffect.doctor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import vn.valrinor.moreeffect.MoreeffectPlugin;
import vn.valrinor.moreeffect.data.PlayerProfile;
import vn.valrinor.moreeffect.effect.EffectDefinition;
import vn.valrinor.moreeffect.effect.ItemEffectService;

/**
 * Keeps no state between runs apart from the plugin and one sanitizer, so each runDoctor call
 * re-reads config, presets and profiles.
 */
public final class DoctorService {

    private final MoreeffectPlugin plugin;
    /**
     * The preset and profile passes share this sanitizer, so both apply the same effect rules.
     */
    private final EffectDataSanitizer sanitizer;

    public DoctorService(MoreeffectPlugin plugin) {
        this.plugin = plugin;
        this.sanitizer = new EffectDataSanitizer(plugin);
    }

    /**
     * Runs a repairing pass at load unless doctor.auto-repair-on-load is false; a missing key
     * counts as true. Passing no player skips held items, and a log line is written only when at
     * least one issue was found.
     */
    public void runAutomaticRepair() {
        boolean enabled = plugin.getSourceConfig().getBoolean("doctor.auto-repair-on-load", true);
        if (!enabled) {
            return;
        }

        DoctorReport report = runDoctor(null, true);
        if (report.totalIssues() <= 0) {
            return;
        }

        String message = localize(
                "Doctor đã phát hiện " + report.totalIssues() + " vấn đề và tự sửa " + report.totalFixedUnits() + " mục dữ liệu.",
                "Doctor found " + report.totalIssues() + " issues and auto-repaired " + report.totalFixedUnits() + " data entries."
        );
        plugin.getLogger().info(message);
    }

    /**
     * Runs the passes in a fixed order and wraps their results. Held items are scanned only for a
     * non-null player while doctor.scan-held-items-on-command is not false; otherwise the item
     * list is empty and the totals cover config, presets and profiles alone.
     */
    public DoctorReport runDoctor(Player player, boolean applyFixes) {
        ConfigScanResult configResult = scanConfig(applyFixes);
        PresetScanResult presetResult = scanPresets(applyFixes);
        ProfileScanResult profileResult = scanProfiles(applyFixes);

        List<ItemScanResult> itemResults;
        if (player != null && plugin.getSourceConfig().getBoolean("doctor.scan-held-items-on-command", true)) {
            itemResults = scanHeldItems(player, applyFixes);
        } else {
            itemResults = List.of();
        }

        return new DoctorReport(applyFixes, configResult, presetResult, profileResult, itemResults);
    }

    /**
     * Each check adds at most one detail line and fixThresholdOrder at most two, so the issue
     * count is the number of lines, and with fixes applied every finding counts as fixed. changed
     * becomes true on any finding even in a dry run, but the config is saved only when fixes are
     * applied.
     */
    private ConfigScanResult scanConfig(boolean applyFixes) {
        List<String> details = new ArrayList<>();
        int issues = 0;
        int fixed = 0;
        boolean changed = false;

        changed |= ensureLanguage(details, applyFixes);
        changed |= ensureIntMinimum("particle.interval-ticks", 1, 5, details, applyFixes);
        changed |= ensureDoubleRange("particle.view-distance", 1, 128, 32, details, applyFixes);
        changed |= ensureDoubleRange("limits.max-size", 0.1, 20, 20, details, applyFixes);
        changed |= ensureIntRange("limits.max-amount", 1, 200, 80, details, applyFixes);
        // The upper bound is read after the check above may have rewritten limits.max-amount, but
        // only when fixes are applied; in a dry run it is the unrepaired value, so a bad max-amount
        // can make this range empty or wrong.
        changed |= ensureIntRange("particle.default-amount", 1, plugin.getSourceConfig().getInt("limits.max-amount", 80), 18, details, applyFixes);
        changed |= ensureIntMinimum("cooldown.effect-change-seconds", 0, 2, details, applyFixes);
        changed |= ensureIntMinimum("preview.duration-seconds", 1, 10, details, applyFixes);
        changed |= ensureDoubleRange("performance.distance-lod-mid-ratio", 0.0, 1.0, 0.45, details, applyFixes);
        changed |= ensureDoubleRange("performance.distance-lod-far-ratio", 0.0, 1.0, 0.72, details, applyFixes);
        changed |= ensureDoubleRange("performance.distance-lod-mid-multiplier", 0.05, 1.0, 0.70, details, applyFixes);
        changed |= ensureDoubleRange("performance.distance-lod-far-multiplier", 0.05, 1.0, 0.40, details, applyFixes);
        changed |= ensureDoubleRange("performance.tps-threshold", 1.0, 20.0, 18.5, details, applyFixes);
        changed |= ensureDoubleRange("performance.severe-tps-threshold", 1.0, 20.0, 16.0, details, applyFixes);
        // This ordering check runs after the range checks, so with fixes applied it compares
        // thresholds and ratios that have already been clamped.
        changed |= fixThresholdOrder(details, applyFixes);

        issues = details.size();
        if (applyFixes) {
            fixed = details.size();
            if (changed) {
                plugin.saveSourceConfig();
            }
        }

        return new ConfigScanResult(issues, fixed, changed, List.copyOf(details));
    }

    /**
     * Reads presets.yml straight from disk rather than from the preset service and scans builtin
     * before custom, with both sections writing into the same in-memory YAML and detail list.
     */
    private PresetScanResult scanPresets(boolean applyFixes) {
        File presetFile = plugin.getPresetService().getPresetFile();
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(presetFile);

        List<String> details = new ArrayList<>();
        int scanned = 0;
        int issues = 0;
        int fixedPresets = 0;
        int removedPresets = 0;
        int repairedEffects = 0;
        boolean changed = false;

        PresetSectionScan builtinScan = scanPresetSection(configuration, "builtin", true, applyFixes, details);
        scanned += builtinScan.scanned;
        issues += builtinScan.issues;
        fixedPresets += builtinScan.fixedPresets;
        removedPresets += builtinScan.removedPresets;
        repairedEffects += builtinScan.repairedEffects;
        changed |= builtinScan.changed;

        PresetSectionScan customScan = scanPresetSection(configuration, "custom", false, applyFixes, details);
        scanned += customScan.scanned;
        issues += customScan.issues;
        fixedPresets += customScan.fixedPresets;
        removedPresets += customScan.removedPresets;
        repairedEffects += customScan.repairedEffects;
        changed |= customScan.changed;

        // The file is saved and the preset service reloaded only in fix mode and only if some
        // section changed, so the service then picks up the repaired file; if saving fails, issues
        // and changed keep their values.
        if (applyFixes && changed) {
            try {
                configuration.save(presetFile);
                plugin.getPresetService().reload();
            } catch (IOException exception) {
                plugin.getLogger().warning("Could not save repaired presets.yml: " + exception.getMessage());
                // Nothing was written, so no preset counts as repaired or removed.
                fixedPresets = 0;
                removedPresets = 0;
                repairedEffects = 0;
            }
        }

        return new PresetScanResult(scanned, issues, fixedPresets, removedPresets, repairedEffects, changed, List.copyOf(details));
    }

    /**
     * Scans one top-level section of the preset file, appending findings to the shared details
     * list and editing the in-memory YAML only when fixes are applied; a missing section yields
     * all-zero tallies.
     */
    private PresetSectionScan scanPresetSection(YamlConfiguration configuration,
                                                String sectionPath,
                                                boolean builtinSection,
                                                boolean applyFixes,
                                                List<String> details) {
        ConfigurationSection rootSection = configuration.getConfigurationSection(sectionPath);
        if (rootSection == null) {
            return new PresetSectionScan(0, 0, 0, 0, 0, false);
        }

        int scanned = 0;
        int issues = 0;
        int fixedPresets = 0;
        int removedPresets = 0;
        int repairedEffects = 0;
        boolean changed = false;

        // The keys are copied first, so removing presets with set(key, null) cannot disturb the
        // iteration.
        for (String key : new ArrayList<>(rootSection.getKeys(false))) {
            scanned++;
            ConfigurationSection presetSection = rootSection.getConfigurationSection(key);
            // An entry that is a plain value rather than a section counts as one issue and, under
            // fixes, is removed outright.
            if (presetSection == null) {
                issues++;
                details.add(localize(
                        "Preset " + sectionPath + "." + key + " không phải là section hợp lệ.",
                        "Preset " + sectionPath + "." + key + " is not a valid configuration section."
                ));
                if (applyFixes) {
                    rootSection.set(key, null);
                    removedPresets++;
                    changed = true;
                }
                continue;
            }

            String configuredName = presetSection.getString("name");
            // A blank or missing name falls back to the YAML key, and that gap is counted as an
            // issue further down.
            String presetName = configuredName == null || configuredName.isBlank() ? key : configuredName.trim();
            String configuredTheme = presetSection.getString("theme");
            String theme = normalizeTheme(configuredTheme, builtinSection);
            String description = presetSection.getString("description", "");
            List<Map<?, ?>> rawEffects = presetSection.getMapList("effects");
            List<EffectDefinition> parsedEffects = new ArrayList<>();
            for (Map<?, ?> rawEffect : rawEffects) {
                EffectDefinition.fromMap(rawEffect).ifPresent(parsedEffects::add);
            }

            // Raw maps rejected by EffectDefinition.fromMap make up the gap between the raw and
            // parsed sizes; they are gone before sanitizing, so the sanitizer never counts them.
            int malformedEffects = Math.max(0, rawEffects.size() - parsedEffects.size());
            EffectDataSanitizer.SanitizedEffectList sanitized = sanitizer.sanitizeEffects(parsedEffects, presetName);
            // For example, three raw effects with one rejected by fromMap, a sanitizer issueCount
            // of 1 and a blank name give 1 + 1 + 1 = 3 issues.
            int issueCount = malformedEffects + sanitized.issueCount();
            if (configuredName == null || configuredName.isBlank()) {
                issueCount++;
            }
            if (configuredTheme == null || configuredTheme.isBlank()) {
                issueCount++;
            }

            if (issueCount > 0) {
                issues += issueCount;
                details.add(localize(
                        "Preset " + presetName + " có " + issueCount + " dữ liệu lỗi.",
                        "Preset " + presetName + " has " + issueCount + " invalid data entries."
                ));
            }

            // A preset whose sanitized effect list is empty is deleted rather than rewritten;
            // otherwise the whole entry is rewritten with its normalized name, theme, description
            // and effects. repairedEffects adds the sanitizer's repaired and removed counts, but
            // not fromMap rejections or resequencing.
            if (applyFixes && issueCount > 0) {
                if (sanitized.effects().isEmpty()) {
                    rootSection.set(key, null);
                    removedPresets++;
                } else {
                    rootSection.set(key + ".name", presetName);
                    rootSection.set(key + ".theme", theme);
                    rootSection.set(key + ".description", description);
                    rootSection.set(key + ".effects", sanitized.effects().stream().map(EffectDefinition::toMap).toList());
                    fixedPresets++;
                    repairedEffects += sanitized.repairedEffects() + sanitized.removedEffects();
                }
                changed = true;
            }
        }

        return new PresetSectionScan(scanned, issues, fixedPresets, removedPresets, repairedEffects, changed);
    }

    /**
     * Sanitizes every profile the data manager returns and skips those with no sanitizer issues; a
     * single async save follows only if some profile was repaired.
     */
    private ProfileScanResult scanProfiles(boolean applyFixes) {
        List<String> details = new ArrayList<>();
        int scanned = 0;
        int issues = 0;
        int fixedProfiles = 0;
        int repairedEffects = 0;
        int removedEffects = 0;
        boolean changed = false;

        for (PlayerProfile profile : plugin.getPlayerDataManager().getProfiles()) {
            scanned++;
            EffectDataSanitizer.SanitizedEffectList sanitized = sanitizer.sanitizeEffects(profile.getEffects(), profileLabel(profile));
            if (sanitized.issueCount() <= 0) {
                continue;
            }

            issues += sanitized.issueCount();
            details.add(localize(
                    "Profile " + profileLabel(profile) + " có " + sanitized.issueCount() + " effect lỗi.",
                    "Profile " + profileLabel(profile) + " has " + sanitized.issueCount() + " invalid effects."
            ));

            if (applyFixes) {
                // getProfiles hands out copies, so the repair is written to the live profile.
                plugin.getPlayerDataManager().getProfile(profile.getUniqueId()).replaceEffects(sanitized.effects());
                fixedProfiles++;
                repairedEffects += sanitized.repairedEffects();
                removedEffects += sanitized.removedEffects();
                changed = true;
            }
        }

        if (applyFixes && changed) {
            plugin.getPlayerDataManager().saveAsync();
        }

        return new ProfileScanResult(scanned, issues, fixedProfiles, repairedEffects, removedEffects, changed, List.copyOf(details));
    }

    /**
     * Both hands are inspected every time, so the list has two entries even when a hand is empty;
     * hasItem tells them apart.
     */
    private List<ItemScanResult> scanHeldItems(Player player, boolean applyFixes) {
        List<ItemScanResult> results = new ArrayList<>();
        results.add(scanItem(player.getInventory().getItemInMainHand(), localize("tay chính", "main hand"), applyFixes));
        results.add(scanItem(player.getInventory().getItemInOffHand(), localize("tay phụ", "off hand"), applyFixes));
        return List.copyOf(results);
    }

    /**
     * Leaves the check and any repair to ItemEffectService, merges removed and malformed entries
     * into one count, and adds at most one detail line per item.
     */
    private ItemScanResult scanItem(ItemStack itemStack, String label, boolean applyFixes) {
        ItemEffectService.ItemInspection inspection = plugin.getItemEffectService().inspectItem(itemStack, label, applyFixes);
        List<String> details = new ArrayList<>();
        if (inspection.hasIssues()) {
            details.add(localize(
                    "Item " + label + " có " + inspection.issueCount() + " dữ liệu lỗi.",
                    "Item " + label + " has " + inspection.issueCount() + " invalid data entries."
            ));
        }
        return new ItemScanResult(
                label,
                inspection.hasItem(),
                inspection.issueCount(),
                inspection.fixed(),
                inspection.repairedEffects(),
                inspection.removedEffects() + inspection.malformedEntries(),
                List.copyOf(details)
        );
    }

    /**
     * A missing key reads as vn and passes; any value other than vn or en, compared
     * case-insensitively, is reset to vn.
     */
    private boolean ensureLanguage(List<String> details, boolean applyFixes) {
        String language = plugin.getSourceConfig().getString("language", "vn");
        if ("vn".equalsIgnoreCase(language) || "en".equalsIgnoreCase(language)) {
            return false;
        }
        details.add(localize("Config language không hợp lệ, nên dùng vn hoặc en.", "Config language is invalid and should be vn or en."));
        if (applyFixes) {
            plugin.getSourceConfig().set("language", "vn");
        }
        return true;
    }

    /**
     * A missing key reads as the fallback and passes as long as the fallback meets the minimum. A
     * low value is replaced by the fallback rather than the minimum, e.g. particle.interval-ticks
     * 0 becomes 5.
     */
    private boolean ensureIntMinimum(String path, int minimum, int fallback, List<String> details, boolean applyFixes) {
        int current = plugin.getSourceConfig().getInt(path, fallback);
        if (current >= minimum) {
            return false;
        }
        details.add(localize("Config " + path + " quá thấp, đã về " + fallback + ".", "Config " + path + " is too low and should use " + fallback + "."));
        if (applyFixes) {
            plugin.getSourceConfig().set(path, fallback);
        }
        return true;
    }

    /**
     * Out-of-range values are clamped rather than reset: limits.max-amount 500 becomes 200, while
     * 0 is first swapped for the fallback 80 inside clamp and then kept.
     */
    private boolean ensureIntRange(String path, int minimum, int maximum, int fallback, List<String> details, boolean applyFixes) {
        int current = plugin.getSourceConfig().getInt(path, fallback);
        if (current >= minimum && current <= maximum) {
            return false;
        }
        details.add(localize("Config " + path + " vượt giới hạn cho phép.", "Config " + path + " is outside the allowed range."));
        if (applyFixes) {
            plugin.getSourceConfig().set(path, clamp(current, minimum, maximum, fallback));
        }
        return true;
    }

    /**
     * NaN fails both comparisons and is reported. For NaN and infinities the double clamp writes
     * the fallback, while finite values move to the nearer bound, e.g. particle.view-distance 500
     * becomes 128.
     */
    private boolean ensureDoubleRange(String path, double minimum, double maximum, double fallback, List<String> details, boolean applyFixes) {
        double current = plugin.getSourceConfig().getDouble(path, fallback);
        if (current >= minimum && current <= maximum) {
            return false;
        }
        details.add(localize("Config " + path + " vượt giới hạn cho phép.", "Config " + path + " is outside the allowed range."));
        if (applyFixes) {
            plugin.getSourceConfig().set(path, clamp(current, minimum, maximum, fallback));
        }
        return true;
    }

    /**
     * The severe threshold must not exceed the throttle threshold, and the far ratio must not be
     * below the mid ratio. Each violation adds its own detail line and is fixed by copying the
     * other value, e.g. tps-threshold 15 with severe 17 leaves both at 15.
     */
    private boolean fixThresholdOrder(List<String> details, boolean applyFixes) {
        double throttle = plugin.getSourceConfig().getDouble("performance.tps-threshold", 18.5);
        double severe = plugin.getSourceConfig().getDouble("performance.severe-tps-threshold", 16.0);
        double midRatio = plugin.getSourceConfig().getDouble("performance.distance-lod-mid-ratio", 0.45);
        double farRatio = plugin.getSourceConfig().getDouble("performance.distance-lod-far-ratio", 0.72);
        boolean changed = false;

        if (severe > throttle) {
            details.add(localize("Config severe-tps-threshold đang cao hơn tps-threshold.", "Config severe-tps-threshold is higher than tps-threshold."));
            if (applyFixes) {
                plugin.getSourceConfig().set("performance.severe-tps-threshold", throttle);
            }
            changed = true;
        }
        if (farRatio < midRatio) {
            details.add(localize("Config distance-lod-far-ratio đang nhỏ hơn mid-ratio.", "Config distance-lod-far-ratio is lower than mid-ratio."));
            if (applyFixes) {
                plugin.getSourceConfig().set("performance.distance-lod-far-ratio", midRatio);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Online players are shown by name and offline ones by the first eight characters of their
     * UUID string.
     */
    private String profileLabel(PlayerProfile profile) {
        Player onlinePlayer = Bukkit.getPlayer(profile.getUniqueId());
        if (onlinePlayer != null) {
            return onlinePlayer.getName();
        }
        return profile.getUniqueId().toString().substring(0, 8);
    }

    /**
     * A present theme is lowercased and trimmed; a blank or missing theme defaults to the section
     * name.
     */
    private String normalizeTheme(String rawTheme, boolean builtinSection) {
        if (rawTheme != null && !rawTheme.isBlank()) {
            return rawTheme.toLowerCase(Locale.ROOT).trim();
        }
        return builtinSection ? "builtin" : "custom";
    }

    /**
     * Chooses the text by the language manager's key rather than the raw config value: vn in any
     * letter case gives Vietnamese, and every other key gives English.
     */
    private String localize(String vietnamese, String english) {
        String language = plugin.getLanguageManager().getLanguageKey();
        return language.equalsIgnoreCase("vn") ? vietnamese : english;
    }

    private int clamp(int value, int min, int max, int fallback) {
        // A zero value is treated as unset and replaced by the fallback, which is clamped too
        // because a range read from config may not hold it.
        if (value == 0) {
            value = fallback;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Non-finite values return the fallback without clamping it; finite values go to the nearest
     * bound.
     */
    private double clamp(double value, double min, double max, double fallback) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return fallback;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Per-section tallies that scanPresets adds together for builtin and custom.
     */
    private record PresetSectionScan(int scanned,
                                     int issues,
                                     int fixedPresets,
                                     int removedPresets,
                                     int repairedEffects,
                                     boolean changed) {
    }

    public record DoctorReport(boolean applyFixes,
                               ConfigScanResult config,
                               PresetScanResult presets,
                               ProfileScanResult profiles,
                               List<ItemScanResult> items) {

        /**
         * Sums the issues from all passes, including each held item.
         */
        public int totalIssues() {
            int total = config.issues + presets.issues + profiles.issues;
            for (ItemScanResult item : items) {
                total += item.issues;
            }
            return total;
        }

        /**
         * Counts units rather than effects: every config finding, each fixed or removed preset,
         * each fixed profile and each item whose inspection reports fixed adds one.
         */
        public int totalFixedUnits() {
            int total = config.fixed + presets.fixedPresets + presets.removedPresets + profiles.fixedProfiles;
            for (ItemScanResult item : items) {
                if (item.fixed) {
                    total++;
                }
            }
            return total;
        }

        /**
         * Lines come in pass order: config, presets, profiles, then main hand and off hand.
         */
        public List<String> detailLines() {
            List<String> details = new ArrayList<>();
            details.addAll(config.details);
            details.addAll(presets.details);
            details.addAll(profiles.details);
            for (ItemScanResult item : items) {
                details.addAll(item.details);
            }
            return List.copyOf(details);
        }
    }

    /**
     * fixed equals issues when fixes were applied and is 0 otherwise.
     */
    public record ConfigScanResult(int issues, int fixed, boolean changed, List<String> details) {
    }

    public record PresetScanResult(int scanned,
                                   int issues,
                                   int fixedPresets,
                                   int removedPresets,
                                   int repairedEffects,
                                   boolean changed,
                                   List<String> details) {
    }

    public record ProfileScanResult(int scanned,
                                    int issues,
                                    int fixedProfiles,
                                    int repairedEffects,
                                    int removedEffects,
                                    boolean changed,
                                    List<String> details) {
    }

    /**
     * removedOrMalformedEffects adds the inspection's removed effects to its malformed entries.
     */
    public record ItemScanResult(String label,
                                 boolean hasItem,
                                 int issues,
                                 boolean fixed,
                                 int repairedEffects,
                                 int removedOrMalformedEffects,
                                 List<String> details) {
    }
}
