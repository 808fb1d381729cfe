/* Stand-in for the GSL map library (not served by any registry): a position in a projection. */
package com.android.gsl_map_lib;

import java.util.ArrayList;

import geo.CoordinateTransformer;

public class Coordinates {

    private double x;
    private double y;
    private String projection;

    /** Longitude and latitude: the projection is EPSG:4326. */
    public Coordinates(double x, double y) {
        this(x, y, "EPSG:4326");
    }

    public Coordinates(double x, double y, String projection) {
        this.x = x;
        this.y = y;
        this.projection = projection;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public String getProjection() {
        return projection;
    }

    public void setValues(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setValues(double x, double y, String projection) {
        setValues(x, y);
        this.projection = projection;
    }

    /** Reprojects this position in place. */
    public void changeProjection(String to) {
        double[] xy = changeProjection(x, y, projection, to);
        setValues(xy[0], xy[1], to);
    }

    /** Returns {x, y} of the point in the projection to; the input itself when from is to. */
    public static double[] changeProjection(double x, double y, String from, String to) {
        if (from == null) {
            from = "EPSG:4326";
        }
        if (to == null || from.equalsIgnoreCase(to)) {
            return new double[] {x, y};
        }
        ArrayList<Double> xy = CoordinateTransformer.transform(from, to, x, y);
        return new double[] {xy.get(0), xy.get(1)};
    }

    @Override
    public Coordinates clone() {
        return new Coordinates(x, y, projection);
    }
}
