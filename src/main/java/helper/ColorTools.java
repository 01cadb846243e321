package helper;

import android.graphics.Color;

public final class ColorTools {
    private ColorTools() {
    }

    /**
     * Moves each channel toward black by the fraction, 0 leaving the colour as it is and 1 giving
     * black. Alpha is kept.
     */
    public static int darken(int color, double fraction) {
        double keep = 1 - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep),
                (int) (Color.blue(color) * keep));
    }
}
