// Stand-in for the Bukkit API: the colour-code helpers the plugin calls.
package org.bukkit;

import java.util.regex.Pattern;

/**
 * Bukkit's ChatColor is an enum with a constant per colour and format; this class has only the
 * static helpers.
 */
public final class ChatColor {
    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private static final Pattern STRIP_PATTERN = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private ChatColor() {
    }

    public static String translateAlternateColorCodes(char alternateChar, String text) {
        char[] characters = text.toCharArray();
        for (int index = 0; index < characters.length - 1; index++) {
            if (characters[index] == alternateChar && CODES.indexOf(characters[index + 1]) >= 0) {
                characters[index] = COLOR_CHAR;
                characters[index + 1] = Character.toLowerCase(characters[index + 1]);
            }
        }
        return new String(characters);
    }

    public static String stripColor(String input) {
        return input == null ? null : STRIP_PATTERN.matcher(input).replaceAll("");
    }
}
