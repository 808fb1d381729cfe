/* Stand-in for the GSL map library (not served by any registry): a bounding box in a projection. */
package com.android.gsl_map_lib;

public class Extent {

    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    private String projection;

    public Extent(double minX, double minY, double maxX, double maxY) {
        this(minX, minY, maxX, maxY, null);
    }

    public Extent(double minX, double minY, double maxX, double maxY, String projection) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.projection = projection;
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public String getProjection() {
        return projection;
    }

    public Coordinates getCenter() {
        double[] center = getCenterArray();
        return new Coordinates(center[0], center[1], projection == null ? "EPSG:4326" : projection);
    }

    public double[] getCenterArray() {
        return new double[] {(minX + maxX) / 2, (minY + maxY) / 2};
    }

    /** Reprojects the four corners in place and keeps their bounding box. */
    public void changeProjection(String to) {
        String from = projection == null ? "EPSG:4326" : projection;
        if (from.equalsIgnoreCase(to)) {
            projection = to;
            return;
        }
        double[][] corners = {
            Coordinates.changeProjection(minX, minY, from, to), Coordinates.changeProjection(minX, maxY, from, to),
            Coordinates.changeProjection(maxX, minY, from, to), Coordinates.changeProjection(maxX, maxY, from, to)};
        minX = Double.MAX_VALUE;
        minY = Double.MAX_VALUE;
        maxX = -Double.MAX_VALUE;
        maxY = -Double.MAX_VALUE;
        for (double[] c : corners) {
            minX = Math.min(minX, c[0]);
            minY = Math.min(minY, c[1]);
            maxX = Math.max(maxX, c[0]);
            maxY = Math.max(maxY, c[1]);
        }
        projection = to;
    }

    /** True when box 1 holds box 2, borders included; box 2 is first taken into projection 1. */
    public static boolean contains(double minX1, double minY1, double maxX1, double maxY1, String p1,
                                   double minX2, double minY2, double maxX2, double maxY2, String p2) {
        Extent inner = new Extent(minX2, minY2, maxX2, maxY2, p2);
        inner.changeProjection(p1 == null ? "EPSG:4326" : p1);
        return inner.minX >= minX1 && inner.minY >= minY1 && inner.maxX <= maxX1 && inner.maxY <= maxY1;
    }

    @Override
    public Extent clone() {
        return new Extent(minX, minY, maxX, maxY, projection);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Extent)) {
            return false;
        }
        Extent e = (Extent) other;
        return e.minX == minX && e.minY == minY && e.maxX == maxX && e.maxY == maxY
            && (projection == null ? e.projection == null : projection.equals(e.projection));
    }

    @Override
    public int hashCode() {
        return Double.hashCode(minX) ^ Double.hashCode(maxY);
    }
}
