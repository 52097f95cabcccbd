// Stand-in for the Bukkit API: a configuration read from and written to YAML through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends ConfigurationSection {
    private static final Logger LOGGER = Logger.getLogger("YamlConfiguration");

    /**
     * A missing or unreadable file gives an empty configuration, and a broken one is logged.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) {
            return new YamlConfiguration();
        }
        try {
            return loadConfiguration(new StringReader(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
        } catch (IOException exception) {
            // Logged as a warning, where Bukkit logs a failed load as SEVERE.
            LOGGER.warning("Cannot load " + file + ": " + exception.getMessage());
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            // Comments in the text are dropped, so save writes none back, while Bukkit's
            // YamlConfiguration keeps them.
            Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            if (root instanceof Map<?, ?> map) {
                map.forEach((key, value) -> configuration.set(String.valueOf(key), value));
            }
        } catch (RuntimeException exception) {
            LOGGER.warning("Cannot load configuration: " + exception.getMessage());
        }
        return configuration;
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setAllowUnicode(true);
        Map<String, Object> plain = toPlainMap();
        return plain.isEmpty() ? "" : new Yaml(new Representer(options), options).dump(plain);
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
