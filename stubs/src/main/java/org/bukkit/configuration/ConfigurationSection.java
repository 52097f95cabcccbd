// Stand-in for the Bukkit API: a section of a configuration, addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike Bukkit's sections, there are no defaults, no parent or root, and the path separator is
 * always a dot.
 */
public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            // An empty path looks up the key "" and so normally gives null, while Bukkit's get
            // returns the section itself.
            return values.get(path);
        }
        Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1)) : null;
    }

    /**
     * A null value removes the entry; a map becomes a section, as it does when a file is read.
     */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection child = getConfigurationSection(head);
            if (child == null) {
                if (value == null) {
                    return;
                }
                child = createSection(head);
            }
            child.set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = createSection(path);
            map.forEach((key, nested) -> section.set(String.valueOf(key), nested));
        } else {
            values.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            ConfigurationSection child = getConfigurationSection(path.substring(0, dot));
            if (child == null) {
                child = createSection(path.substring(0, dot));
            }
            return child.createSection(path.substring(dot + 1));
        }
        ConfigurationSection section = new ConfigurationSection();
        values.put(path, section);
        return section;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(nested -> keys.add(entry.getKey() + "." + nested));
            }
        }
        return keys;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String fallback) {
        Object value = get(path);
        // Bukkit gives toString of any non-null value, a section included; here a section yields
        // the fallback.
        return value == null || value instanceof ConfigurationSection ? fallback : String.valueOf(value);
    }

    public int getInt(String path, int fallback) {
        return get(path) instanceof Number number ? number.intValue() : fallback;
    }

    public long getLong(String path, long fallback) {
        return get(path) instanceof Number number ? number.longValue() : fallback;
    }

    public double getDouble(String path, double fallback) {
        return get(path) instanceof Number number ? number.doubleValue() : fallback;
    }

    public boolean getBoolean(String path, boolean fallback) {
        return get(path) instanceof Boolean bool ? bool : fallback;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) {
            for (Object element : raw) {
                // Bukkit also keeps Character elements; here only strings, numbers and booleans
                // are kept, so [a, 1, true, {k: v}] gives [a, 1, true].
                if (element instanceof String || element instanceof Number || element instanceof Boolean) {
                    list.add(String.valueOf(element));
                }
            }
        }
        return list;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) {
            for (Object element : raw) {
                if (element instanceof Map<?, ?> map) {
                    list.add(map);
                }
            }
        }
        return list;
    }

    /**
     * Plain maps and lists of this section's tree, as a YAML writer takes them.
     */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> plain = new LinkedHashMap<>();
        values.forEach((key, value) -> plain.put(key, value instanceof ConfigurationSection section ? section.toPlainMap() : value));
        return plain;
    }
}
