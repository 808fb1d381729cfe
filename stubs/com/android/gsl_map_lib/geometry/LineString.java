/* Stand-in for the GSL map library (not served by any registry): a polyline of Points. It draws nothing. */
package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

public class LineString extends Geometry {

    private final ArrayList<Point> points = new ArrayList<Point>();

    public LineString(ArrayList<Point> points, String projection) {
        super(projection);
        for (Point p : points) {
            this.points.add(p.clone());
        }
    }

    @Override
    public boolean isLineType() {
        return true;
    }

    @Override
    public void changeProjection(String projection) {
        for (Point p : points) {
            p.changeProjection(projection);
        }
        super.changeProjection(projection);
    }

    @Override
    public boolean contains(double x, double y, String projection, double tolerance) {
        Double d = distanceTo(x, y, projection);
        return d != null && d <= tolerance;
    }

    @Override
    public boolean contains(Geometry geometry) {
        for (Point p : geometry.getVertices(true)) {
            if (!contains(p.getX(), p.getY(), p.getProjection(), 0)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean intersects(double x, double y, String projection, double tolerance) {
        return contains(x, y, projection, tolerance);
    }

    @Override
    public boolean intersects(Geometry geometry, double tolerance) {
        for (Point p : geometry.getVertices(true)) {
            if (contains(p.getX(), p.getY(), p.getProjection(), tolerance)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public LineString clone() {
        LineString copy = new LineString(points, _projection);
        copy.drawSegments = drawSegments;
        copy.drawSegmentsStyle = drawSegmentsStyle;
        return copy;
    }

    @Override
    public Double distanceTo(Geometry geometry) {
        double best = Double.MAX_VALUE;
        for (Point p : geometry.getVertices(true)) {
            best = Math.min(best, distanceTo(p.getX(), p.getY(), p.getProjection()));
        }
        return best;
    }

    /** Distance from the point, taken into this line's projection, to the nearest segment. */
    @Override
    public Double distanceTo(double x, double y, String projection) {
        double[] q = com.android.gsl_map_lib.Coordinates.changeProjection(x, y, projection, _projection);
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < points.size(); i++) {
            best = Math.min(best, segmentDistance(q[0], q[1], points.get(i), points.get(i + 1)));
        }
        if (points.size() == 1) {
            best = Math.hypot(q[0] - points.get(0).getX(), q[1] - points.get(0).getY());
        }
        return best;
    }

    private static double segmentDistance(double x, double y, Point a, Point b) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.getX()) * dx + (y - a.getY()) * dy) / len));
        return Math.hypot(x - (a.getX() + t * dx), y - (a.getY() + t * dy));
    }

    @Override
    public void draw(Canvas canvas, Map map, Extent extent, Paint paint) {
    }

    @Override
    public void draw(Canvas canvas, Map map, Extent extent, Paint paint, int diffX, int diffY, boolean isGMap) {
    }

    @Override
    public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Matrix matrix, boolean isGMap) {
    }

    @Override
    public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker) {
    }

    @Override
    public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, int diffX, int diffY, boolean isGMap) {
    }

    @Override
    public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, Matrix matrix, boolean isGMap) {
    }

    @Override
    public LineString resize(double ratioX, Point origin, Double ratioY) {
        for (Point p : points) {
            p.resize(ratioX, origin, ratioY);
        }
        clearBounds();
        return this;
    }

    @Override
    public void rotate(double degrees, Point origin) {
        for (Point p : points) {
            p.rotate(degrees, origin);
        }
        clearBounds();
    }

    @Override
    public void move(double diffX, double diffY) {
        for (Point p : points) {
            p.move(diffX, diffY);
        }
        clearBounds();
    }

    @Override
    public void calculateBounds() {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Point p : points) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        _bounds = points.isEmpty() ? null : new Extent(minX, minY, maxX, maxY, _projection);
    }

    @Override
    public Point getCentroid() {
        double[] c = getCentroidArray();
        return new Point(c[0], c[1], _projection);
    }

    @Override
    public double[] getCentroidArray() {
        double x = 0, y = 0;
        for (Point p : points) {
            x += p.getX();
            y += p.getY();
        }
        return new double[] {x / points.size(), y / points.size()};
    }

    @Override
    public ArrayList<Point> getVertices(Boolean nodes) {
        return new ArrayList<Point>(points);
    }
}
