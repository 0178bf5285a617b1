package ro.daldalio.virtualcard.utils;

import android.graphics.Color;

import java.util.Random;

/**
 * Colour helpers for card faces.
 */
public class ImageUtils {
    private static final Random random = new Random();

    /**
     * An opaque colour, so never 0 (which cards use for "no colour yet").
     */
    public static int getRandColor() {
        return Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
    }

    /**
     * True when the colour's perceived brightness is below half, so light text reads on it.
     */
    public static boolean isColorDark(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness >= 0.5;
    }
}
