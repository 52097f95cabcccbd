/*
 * Maps height names or plain numbers to vertical offsets that EffectGeometry adds to an effect's
 * origin, and checks which inputs are accepted. Matching ignores case.
 */
package vn.valrinor.moreeffect.effect;

import java.util.List;
import java.util.Locale;

public final class EffectHeights {

    private static final List<String> PRESETS = List.of("center", "head", "leg", "top", "bottom");

    private EffectHeights() {
    }

    public static List<String> suggestions() {
        return PRESETS;
    }

    /**
     * Accepts a preset name or any text that Double.parseDouble can read, so "1.2" passes and
     * "waist" fails.
     */
    public static boolean isValid(String input) {
        String normalized = input.toLowerCase(Locale.ROOT);
        if (PRESETS.contains(normalized)) {
            return true;
        }
        try {
            Double.parseDouble(normalized);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    public static double resolveOffset(String input) {
        String normalized = input.toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "center" -> 1.0D;
            case "head" -> 1.85D;
            case "leg" -> 0.45D;
            case "top" -> 2.35D;
            case "bottom" -> -0.2D;
            // Text that is neither a preset nor a number throws NumberFormatException here, so
            // input should pass isValid first.
            default -> Double.parseDouble(normalized);
        };
    }
}
