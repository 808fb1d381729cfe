/* Stand-in for the GSL map library (not served by any registry): a rectangle is tested as a kind of Point. */
package com.android.gsl_map_lib.geometry;

public class Rectangle extends Point {

    public Rectangle(double x, double y, String projection) {
        super(x, y, projection);
    }
}
