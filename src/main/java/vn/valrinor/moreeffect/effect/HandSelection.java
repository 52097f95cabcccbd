/*
 * Maps typed input to the main or off hand.
 */
package vn.valrinor.moreeffect.effect;

import java.util.Locale;

public enum HandSelection {
    MAIN("main"),
    OFF("off");

    private final String key;

    HandSelection(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /**
     * Null, "main" or any unknown text gives MAIN; only "off" or "offhand", ignoring case, gives
     * OFF.
     */
    public static HandSelection fromInput(String input) {
        if (input == null) {
            return MAIN;
        }

        String normalized = input.toLowerCase(Locale.ROOT);
        if (normalized.equals("off") || normalized.equals("offhand")) {
            return OFF;
        }

        return MAIN;
    }
}
