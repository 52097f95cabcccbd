/*
 * Lists the shapes an effect can take, each with an input key and English and Vietnamese display
 * names.
 */
package vn.valrinor.moreeffect.effect;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

public enum EffectShape {
    CIRCLE("circle", "circle", "hình tròn"),
    CUBE("cube", "cube", "hình lập phương"),
    GLOBULAR("globular", "globular", "hình cầu"),
    SQUARE("square", "square", "hình vuông"),
    RANDOM("random", "random", "ngẫu nhiên"),
    STAR("star", "star", "ngôi sao"),
    STAR2("star2", "arcane circle", "ma pháp trận");

    private final String key;
    private final String englishName;
    private final String vietnameseName;

    EffectShape(String key, String englishName, String vietnameseName) {
        this.key = key;
        this.englishName = englishName;
        this.vietnameseName = vietnameseName;
    }

    /**
     * Matches the key ignoring case, so "STAR2" finds STAR2 but "arcane circle" does not; null
     * input gives empty.
     */
    public static Optional<EffectShape> fromInput(String input) {
        return Arrays.stream(values()).filter(shape -> shape.key.equalsIgnoreCase(input)).findFirst();
    }

    public String key() {
        return key;
    }

    /**
     * Only "vn", in any case, selects Vietnamese; every other code gets English.
     */
    public String displayName(String language) {
        return language.toLowerCase(Locale.ROOT).equals("vn") ? vietnameseName : englishName;
    }
}
