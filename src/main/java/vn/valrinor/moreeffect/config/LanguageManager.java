/*
 * Loads English and Vietnamese message files from the plugin's Language folder, plus the copies
 * bundled in the plugin jar. The configured language key picks the active set. A lookup tries the
 * active editable file, then the bundled file for the same language, then the other language's
 * editable file, then bundled English. Text and list helpers fill in %prefix% and the caller's
 * placeholders, then translate & color codes. reload rebuilds all of this state and is called on
 * construction and after a language change.
 */
package vn.valrinor.moreeffect.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

import vn.valrinor.moreeffect.MoreeffectPlugin;
import vn.valrinor.moreeffect.Placeholders;

public final class LanguageManager {

    private final MoreeffectPlugin plugin;
    private YamlConfiguration english;
    private YamlConfiguration vietnamese;
    private YamlConfiguration bundledEnglish;
    private YamlConfiguration bundledVietnamese;
    private YamlConfiguration active;
    private String languageKey;

    public LanguageManager(MoreeffectPlugin plugin) {
        this.plugin = plugin;
        // Messages load at construction, so the plugin's source config and data folder must be
        // ready before this manager is created.
        reload();
    }

    public void reload() {
        File folder = new File(plugin.getDataFolder(), "Language");
        english = YamlConfiguration.loadConfiguration(new File(folder, "english.yml"));
        vietnamese = YamlConfiguration.loadConfiguration(new File(folder, "vietnamese.yml"));
        bundledEnglish = loadBundled("Language/english.yml");
        bundledVietnamese = loadBundled("Language/vietnamese.yml");
        // Any value other than en, including a missing one, selects vn. For example, "EN"
        // lowercases to en, while "fr" becomes vn.
        String configured = plugin.getSourceConfig().getString("language", "vn").toLowerCase(Locale.ROOT);
        languageKey = configured.equals("en") ? "en" : "vn";
        active = languageKey.equals("vn") ? vietnamese : english;
    }

    /**
     * Returns false without saving for any key other than en or vn, and false without reloading if
     * the config write fails. The key must not be null, or lowercasing throws.
     */
    public boolean updateLanguage(String key) {
        String normalized = key.toLowerCase(Locale.ROOT);
        if (!normalized.equals("en") && !normalized.equals("vn")) {
            return false;
        }
        // The value is set in memory before saving, so it stays in the loaded config even when the
        // save fails.
        plugin.getSourceConfig().set("language", normalized);
        if (!plugin.saveSourceConfig()) {
            return false;
        }
        reload();
        return true;
    }

    public String text(String path) {
        return text(path, Map.of());
    }

    public String text(String path, Map<String, String> extra) {
        String raw = raw(path);
        Map<String, String> placeholders = new LinkedHashMap<>();
        // The prefix is colorized and added first, so an entry keyed %prefix% in extra replaces
        // it. The whole result is colorized again after substitution.
        placeholders.put("%prefix%", colorize(raw("prefix")));
        placeholders.putAll(extra);
        return colorize(Placeholders.apply(raw, placeholders));
    }

    public List<String> list(String path) {
        return list(path, Map.of());
    }

    public List<String> list(String path, Map<String, String> extra) {
        List<String> raw = rawList(path);
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("%prefix%", colorize(raw("prefix")));
        placeholders.putAll(extra);
        // Every line shares the same placeholder map, and the result is a new mutable ArrayList.
        return raw.stream()
                .map(line -> colorize(Placeholders.apply(line, placeholders)))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Map.of());
    }

    public void send(CommandSender sender, String path, Map<String, String> extra) {
        sender.sendMessage(text(path, extra));
    }

    public void sendList(CommandSender sender, String path, Map<String, String> extra) {
        for (String line : list(path, extra)) {
            sender.sendMessage(line);
        }
    }

    public String raw(String path) {
        if (active.contains(path)) {
            return active.getString(path, path);
        }
        YamlConfiguration bundled = languageKey.equals("vn") ? bundledVietnamese : bundledEnglish;
        if (bundled.contains(path)) {
            return bundled.getString(path, path);
        }
        // The other language's editable file is the third source. For example, with vn active, a
        // key missing from both Vietnamese files comes from english.yml.
        YamlConfiguration fallback = languageKey.equals("vn") ? english : vietnamese;
        if (fallback.contains(path)) {
            return fallback.getString(path, path);
        }
        // If no source has the key, the path itself is returned, so a missing message shows its
        // key instead of nothing.
        return bundledEnglish.getString(path, path);
    }

    public List<String> rawList(String path) {
        if (active.contains(path)) {
            return active.getStringList(path);
        }
        YamlConfiguration bundled = languageKey.equals("vn") ? bundledVietnamese : bundledEnglish;
        if (bundled.contains(path)) {
            return bundled.getStringList(path);
        }
        YamlConfiguration fallback = languageKey.equals("vn") ? english : vietnamese;
        if (fallback.contains(path)) {
            return fallback.getStringList(path);
        }
        // A key found nowhere gives the empty list from getStringList, so sendList sends no lines.
        return bundledEnglish.getStringList(path);
    }

    public String getLanguageKey() {
        return languageKey;
    }

    private String colorize(String input) {
        return ChatColor.translateAlternateColorCodes('&', input);
    }

    private YamlConfiguration loadBundled(String path) {
        InputStream stream = plugin.getResource(path);
        // A resource missing from the jar gives an empty configuration, so lookups simply pass it
        // by.
        if (stream == null) {
            return new YamlConfiguration();
        }
        return YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }
}
