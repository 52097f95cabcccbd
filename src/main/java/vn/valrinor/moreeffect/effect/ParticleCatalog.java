/*
 * Resolves typed text to a Bukkit particle and offers sorted "minecraft:" keys for completion,
 * both built once from every Particle constant.
 */
package vn.valrinor.moreeffect.effect;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Particle;

public final class ParticleCatalog {
    private static final Map<String, Particle> LOOKUP = new HashMap<>();
    private static final List<String> SUGGESTIONS;

    static {
        for (Particle particle : Particle.values()) {
            // Both forms normalize to one lowercase name, so FLAME and minecraft:flame both map to
            // "flame".
            LOOKUP.put(normalize(particle.name()), particle);
            LOOKUP.put(normalize(canonicalKey(particle)), particle);
        }
        SUGGESTIONS = Arrays.stream(Particle.values())
                .map(ParticleCatalog::canonicalKey)
                .sorted()
                .toList();
    }

    private ParticleCatalog() {
    }

    public static Optional<Particle> resolve(String input) {
        return Optional.ofNullable(LOOKUP.get(normalize(input)));
    }

    public static String canonicalKey(Particle particle) {
        return "minecraft:" + particle.name().toLowerCase(Locale.ROOT);
    }

    public static List<String> suggestions() {
        return SUGGESTIONS;
    }

    private static String normalize(String input) {
        // Null becomes "" and matches nothing; the prefix is removed anywhere in the text before
        // trimming.
        return input == null ? "" : input.toLowerCase(Locale.ROOT).replace("minecraft:", "").trim();
    }
}
