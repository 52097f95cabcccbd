package vn.valrinor.moreeffect.effect;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * An RGB colour for particles that take one; stored in player data, presets and items as its
 * "#RRGGBB" form.
 */
public record EffectColor(int red, int green, int blue) {
    /**
     * matches() needs the whole string, so a hash and exactly six hex digits in either case; a
     * trailing space fails.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("#[0-9A-Fa-f]{6}");

    public String hex() {
        // Always upper case, so "#66e8ff" is read but written back as "#66E8FF".
        return String.format(Locale.ROOT, "#%02X%02X%02X", red, green, blue);
    }

    /**
     * Reads the form hex() writes; anything else, null included, is empty.
     */
    public static Optional<EffectColor> fromHex(String input) {
        if (input == null || !HEX_PATTERN.matcher(input).matches()) {
            return Optional.empty();
        }
        // Example: "#66E8FF" is 0x66E8FF, which splits into red 102, green 232, blue 255.
        int value = Integer.parseInt(input.substring(1), 16);
        return Optional.of(new EffectColor((value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF));
    }
}
