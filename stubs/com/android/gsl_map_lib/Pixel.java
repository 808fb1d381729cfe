/* Stand-in for the GSL map library (not served by any registry): a pixel offset. */
package com.android.gsl_map_lib;

public class Pixel {

    public final int x;
    public final int y;

    public Pixel(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
