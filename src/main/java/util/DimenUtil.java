package util;

import android.content.Context;

/**
 * Converts the dp sizes of the dimension arrays in the resources into pixels of this screen.
 */
public final class DimenUtil {

    private DimenUtil() {
    }

    public static int[] dpToPixels(int[] dps, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int[] pixels = new int[dps.length];
        for (int i = 0; i < dps.length; i++) {
            pixels[i] = Math.round(dps[i] * density);
        }
        return pixels;
    }
}
