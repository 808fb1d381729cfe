/* Stand-in for the GSL map library (not served by any registry): the base of the map geometries. */
package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

public abstract class Geometry {

    public enum GeometrySegmentStyle { NONE, ARROWS }

    protected String _projection;
    protected boolean _computing = false;
    protected Extent _bounds = null;
    protected boolean resizable = true;
    protected boolean drawSegments = false;
    protected GeometrySegmentStyle drawSegmentsStyle = GeometrySegmentStyle.NONE;

    protected Geometry() {
        this("EPSG:4326");
    }

    protected Geometry(String projection) {
        _projection = projection;
    }

    public String getProjection() {
        return _projection;
    }

    public void changeProjection(String projection) {
        _projection = projection;
        clearBounds();
    }

    public void clearBounds() {
        _bounds = null;
    }

    public void destroy() {
        clearBounds();
    }

    protected void init() {
    }

    /** A copy of the bounds, computed when first asked. */
    public Extent getBounds() {
        if (_bounds == null) {
            calculateBounds();
        }
        return _bounds == null ? null : _bounds.clone();
    }

    public boolean isLineType() {
        return false;
    }

    public String getType() {
        return getClass().getSimpleName();
    }

    public void setDrawSegments(boolean drawSegments) {
        this.drawSegments = drawSegments;
    }

    public void setDrawSegmentsStyle(GeometrySegmentStyle style) {
        this.drawSegmentsStyle = style;
    }

    public abstract boolean contains(double x, double y, String projection, double tolerance);

    public abstract boolean contains(Geometry geometry);

    public abstract boolean intersects(double x, double y, String projection, double tolerance);

    public abstract boolean intersects(Geometry geometry, double tolerance);

    @Override
    public abstract Geometry clone();

    public abstract Double distanceTo(Geometry geometry);

    public abstract Double distanceTo(double x, double y, String projection);

    public abstract void draw(Canvas canvas, Map map, Extent extent, Paint paint);

    public abstract void draw(Canvas canvas, Map map, Extent extent, Paint paint, int diffX, int diffY, boolean isGMap);

    public abstract void draw(Canvas canvas, Map map, Extent extent, Paint paint, Matrix matrix, boolean isGMap);

    public abstract void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker);

    public abstract void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, int diffX, int diffY, boolean isGMap);

    public abstract void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, Matrix matrix, boolean isGMap);

    public abstract Geometry resize(double ratioX, Point origin, Double ratioY);

    public abstract void rotate(double degrees, Point origin);

    public abstract void move(double diffX, double diffY);

    public abstract void calculateBounds();

    public abstract Point getCentroid();

    public abstract double[] getCentroidArray();

    public abstract ArrayList<Point> getVertices(Boolean nodes);
}
