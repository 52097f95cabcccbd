// Stand-in for the Bukkit API: an RGB colour used as particle data.
package org.bukkit;

public final class Color {
    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("Colour channel out of range: " + red + "," + green + "," + blue);
        }
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(red, green, blue);
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    @Override
    public String toString() {
        // Prints #RRGGBB, e.g. 255, 0, 16 gives #FF0010, unlike Bukkit's Color, whose toString
        // uses its own format.
        return String.format("#%02X%02X%02X", red, green, blue);
    }
}
