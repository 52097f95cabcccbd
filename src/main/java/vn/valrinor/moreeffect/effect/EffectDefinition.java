/*
 * Describes one particle effect as an immutable record and converts it to and from two stored
 * forms: a map with a fixed key order, and a pipe-separated string for item data. Both parsers
 * resolve the shape through EffectShape.fromInput, use DEFAULT_AMOUNT when the amount is absent,
 * raise amounts below 1 to 1, and return an empty Optional when a number does not parse. The
 * with-methods and resequence build new records instead of changing existing ones, and the display
 * helpers format fields for text output.
 */
package vn.valrinor.moreeffect.effect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public record EffectDefinition(
        int id,
        String particleKey,
        EffectShape shape,
        double size,
        String heightToken,
        int amount,
        EffectColor color) {

    /**
     * The pipe is escaped because String.split takes a regular expression, where a bare "|" would
     * split between every character.
     */
    private static final String FIELD_SEPARATOR = "\\|";
    private static final String RAW_SEPARATOR = "|";
    public static final int DEFAULT_AMOUNT = 18;

    /**
     * Builds a definition with no custom color, which colorDisplay reports as "default".
     */
    public EffectDefinition(int id, String particleKey, EffectShape shape, double size, String heightToken, int amount) {
        this(id, particleKey, shape, size, heightToken, amount, null);
    }

    /**
     * LinkedHashMap keeps the keys in insertion order. The "color" key is written only when a
     * color is set, and fromMap reads a missing key back as null.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("id", id);
        values.put("particle", particleKey);
        values.put("shape", shape.key());
        values.put("size", size);
        values.put("height", heightToken);
        values.put("amount", amount);
        if (color != null) {
            values.put("color", color.hex());
        }
        return values;
    }

    /**
     * Every field goes through String.valueOf so numbers stored as text or as numbers both parse.
     * Any exception during parsing, such as a missing "id", gives an empty result.
     */
    public static Optional<EffectDefinition> fromMap(Map<?, ?> values) {
        try {
            int id = Integer.parseInt(String.valueOf(values.get("id")));
            String particle = String.valueOf(values.get("particle"));
            String shapeName = String.valueOf(values.get("shape"));
            double size = Double.parseDouble(String.valueOf(values.get("size")));
            String height = String.valueOf(values.get("height"));
            int amount = values.containsKey("amount")
                    ? Integer.parseInt(String.valueOf(values.get("amount")))
                    : DEFAULT_AMOUNT;
            // A color value that EffectColor.fromHex rejects becomes null rather than failing the
            // whole definition.
            EffectColor color = values.containsKey("color")
                    ? EffectColor.fromHex(String.valueOf(values.get("color"))).orElse(null)
                    : null;
            // An unrecognised shape name makes the Optional empty, so no definition is built.
            return EffectShape.fromInput(shapeName).map(shape -> new EffectDefinition(
                    id,
                    particle,
                    shape,
                    size,
                    height,
                    Math.max(1, amount),
                    color));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * Produces "id|particle|shape|size|height|amount", with "|color" appended only when a color is
     * set. This gives 6 or 7 fields, and deserializeForItem accepts both.
     */
    public String serializeForItem() {
        String serialized = id
                + RAW_SEPARATOR + particleKey
                + RAW_SEPARATOR + shape.key()
                + RAW_SEPARATOR + formatDecimal(size)
                + RAW_SEPARATOR + heightToken
                + RAW_SEPARATOR + amount;
        if (color != null) {
            return serialized + RAW_SEPARATOR + color.hex();
        }
        return serialized;
    }

    /**
     * A 5-field string has no amount and gets DEFAULT_AMOUNT. Six fields carry the amount at index
     * 5, and seven add the color at index 6.
     */
    public static Optional<EffectDefinition> deserializeForItem(String raw) {
        String[] parts = raw.split(FIELD_SEPARATOR);
        if (parts.length != 5 && parts.length != 6 && parts.length != 7) {
            return Optional.empty();
        }

        try {
            int id = Integer.parseInt(parts[0]);
            double size = Double.parseDouble(parts[3]);
            int amount = parts.length == 6 ? Integer.parseInt(parts[5]) : DEFAULT_AMOUNT;
            if (parts.length == 7) {
                amount = Integer.parseInt(parts[5]);
            }
            int resolvedAmount = Math.max(1, amount);
            EffectColor color = parts.length == 7 ? EffectColor.fromHex(parts[6]).orElse(null) : null;
            return EffectShape.fromInput(parts[2])
                    .map(shape -> new EffectDefinition(id, parts[1], shape, size, parts[4], resolvedAmount, color));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Lowercases the key and drops the namespace prefix, so "MINECRAFT:FLAME" becomes "flame".
     */
    public String shortParticleName() {
        return particleKey.toLowerCase(Locale.ROOT).replace("minecraft:", "");
    }

    public String sizeDisplay() {
        return formatDecimal(size);
    }

    public String amountDisplay() {
        return String.valueOf(amount);
    }

    public String colorDisplay() {
        return color == null ? "default" : color.hex();
    }

    public boolean hasCustomColor() {
        return color != null;
    }

    public EffectDefinition withId(int newId) {
        return new EffectDefinition(newId, particleKey, shape, size, heightToken, amount, color);
    }

    /**
     * The amount is stored as given. Only the two parsers raise values below 1 to 1.
     */
    public EffectDefinition withAmount(int newAmount) {
        return new EffectDefinition(id, particleKey, shape, size, heightToken, newAmount, color);
    }

    public EffectDefinition withColor(EffectColor newColor) {
        return new EffectDefinition(id, particleKey, shape, size, heightToken, amount, newColor);
    }

    /**
     * Assigns ids 1 to n in list order to copies of the records and returns them in a new list.
     * For example, ids 4, 9, 2 become 1, 2, 3.
     */
    public static List<EffectDefinition> resequence(List<EffectDefinition> effects) {
        List<EffectDefinition> resequenced = new ArrayList<>();
        for (int index = 0; index < effects.size(); index++) {
            resequenced.add(effects.get(index).withId(index + 1));
        }
        return resequenced;
    }

    /**
     * Strips trailing zeros and avoids exponent notation. For example, 1.50 gives "1.5", 2.0 gives
     * "2", and 10.0 gives "10" instead of "1E+1".
     */
    public static String formatDecimal(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
