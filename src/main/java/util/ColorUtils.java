package util;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * White for text on a dark colour, black on a light one, by the colour's perceived brightness.
     */
    public static int getContrastColor(String color) {
        int value = Color.parseColor(color);
        double brightness = (0.299 * Color.red(value) + 0.587 * Color.green(value) + 0.114 * Color.blue(value)) / 255;
        return brightness > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
