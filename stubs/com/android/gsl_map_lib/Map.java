/* Stand-in for the GSL map library (not served by any registry). The map renderer is not rebuilt:
 * this view draws no tiles, but it keeps the map model for real (layers in order, extent, centre,
 * zoom levels and resolutions, projections, pixel/coordinate arithmetic, selection by touch) and
 * fires the library's events synchronously. Shown maptips are its child views. */
package com.android.gsl_map_lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.android.gsl_map_lib.control.ViewSelector;
import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;
import java.util.List;

public class Map extends FrameLayout {

    public enum NearestZoomDefinitionType { ALWAYS_PRIOR, LESS_DIFFERENCE }

    private final Events events = new Events();
    private final ArrayList<Layer> layers = new ArrayList<Layer>();
    private final ArrayList<Double> resolutions = new ArrayList<Double>();
    private final String projection;
    private final GoogleView googleView = new GoogleView();
    private Layer baseLayer;
    private Extent maxExtent;
    private double centerX;
    private double centerY;
    private int zoom;
    private NearestZoomDefinitionType nearestZoom = NearestZoomDefinitionType.ALWAYS_PRIOR;
    private boolean googleVisible;
    private float touchX;
    private float touchY;
    private boolean dragged;

    /** A map in that projection over maxExtent, with its resolutions from coarse to fine. */
    public Map(Context context, String projection, Extent maxExtent, double[] resolutions) {
        super(context);
        this.projection = projection;
        this.maxExtent = maxExtent;
        for (double resolution : resolutions) {
            this.resolutions.add(resolution);
        }
        double[] center = maxExtent.getCenterArray();
        centerX = center[0];
        centerY = center[1];
    }

    public Events getEvents() {
        return events;
    }

    // --- size

    public int getActualWidth() {
        return getWidth();
    }

    public int getActualHeight() {
        return getHeight();
    }

    /** The size the map is about to take: its parent's, else the screen's. */
    public int getCandidateWidth() {
        View parent = (View) getParent();
        return parent != null && parent.getWidth() > 0 ? parent.getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    public int getCandidateHeight() {
        View parent = (View) getParent();
        return parent != null && parent.getHeight() > 0 ? parent.getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    private int viewWidth() {
        return getWidth() > 0 ? getWidth() : Math.max(1, getCandidateWidth());
    }

    private int viewHeight() {
        return getHeight() > 0 ? getHeight() : Math.max(1, getCandidateHeight());
    }

    public void resize(int width, int height) {
        layout(getLeft(), getTop(), getLeft() + width, getTop() + height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        events.trigger(new Event("mapviewresized", this));
    }

    // --- layers

    public void addLayer(Layer layer) {
        layer.setMap(this);
        if (baseLayer == null && !(layer instanceof Vector)) {
            baseLayer = layer;
            layers.add(0, layer);
        } else {
            layers.add(layer);
        }
        events.trigger(new Event("addlayer", layer));
    }

    public Layer getLayerByName(String name) {
        for (Layer layer : layers) {
            if (name.equals(layer.getName())) {
                return layer;
            }
        }
        return null;
    }

    public void changeLayerPosition(Layer layer, int index) {
        if (layers.remove(layer)) {
            layers.add(Math.max(0, Math.min(index, layers.size())), layer);
        }
    }

    public int getNumLayers() {
        return layers.size();
    }

    public ArrayList<Layer> getLayers() {
        return new ArrayList<Layer>(layers);
    }

    public Layer getBaseLayer() {
        return baseLayer;
    }

    // --- projections and view state

    public String getProjection() {
        return projection;
    }

    /** Every position is reprojected through proj4j, so no projection needs registering. */
    public void addProjection(String name) {
    }

    public Coordinates getCenter() {
        return new Coordinates(centerX, centerY, projection);
    }

    public int getZoomLvl() {
        return zoom;
    }

    public double getResolution() {
        return resolutions.get(zoom);
    }

    public List<Double> getResolutions() {
        return resolutions;
    }

    public void moveTo(Coordinates c) {
        moveTo(c, zoom);
    }

    public void moveTo(Coordinates c, int zoomLevel) {
        double[] xy = Coordinates.changeProjection(c.getX(), c.getY(), c.getProjection(), projection);
        moveTo(xy[0], xy[1], zoomLevel);
    }

    /** Centres on (x, y), given in the map projection, at that zoom level, and fires the changes. */
    public void moveTo(double x, double y, int zoomLevel) {
        int newZoom = Math.max(0, Math.min(zoomLevel, resolutions.size() - 1));
        boolean moved = x != centerX || y != centerY;
        int oldZoom = zoom;
        centerX = x;
        centerY = y;
        zoom = newZoom;
        if (newZoom != oldZoom) {
            events.trigger(new Event(newZoom > oldZoom ? "zoomchangedin" : "zoomchangedout", this));
            restyleVectors();
        }
        if (moved || newZoom != oldZoom) {
            events.trigger(new Event("extentchanged", this));
            updateMapTips();
        }
    }

    public void zoomTo(int zoomLevel) {
        moveTo(centerX, centerY, zoomLevel);
    }

    private void restyleVectors() {
        for (Layer layer : getLayers()) {
            if (layer instanceof Vector && ((Vector) layer).getStyleHandler() != null) {
                Vector vector = (Vector) layer;
                Vector.StyleHandler handler = vector.getStyleHandler();
                int pointLevel = handler.checkPointStyleChangeForNewResolution(vector);
                int lineLevel = handler.checkLineStyleChangeForNewResolution(vector);
                if (pointLevel >= 0 || lineLevel >= 0) {
                    handler.changeStyleForNewResolution(vector, pointLevel, lineLevel);
                }
            }
        }
    }

    public Extent getExtent() {
        double[] b = calculateBoundsArray(centerX, centerY, getResolution(), viewHeight(), viewWidth());
        return new Extent(b[0], b[1], b[2], b[3], projection);
    }

    /** Shows the extent: its centre, at the finest level whose view holds it. */
    public void setExtent(Extent extent) {
        Extent e = extent.clone();
        e.changeProjection(projection);
        double[] center = e.getCenterArray();
        moveTo(center[0], center[1], getZoomForExtent(e));
    }

    public Extent getMaxExtent() {
        return maxExtent;
    }

    public void setMaxExtent(Extent maxExtent) {
        this.maxExtent = maxExtent;
    }

    public int getZoomForExtent(Extent extent) {
        Extent e = extent.clone();
        e.changeProjection(projection);
        double[] center = e.getCenterArray();
        for (int z = resolutions.size() - 1; z > 0; z--) {
            double[] b = calculateBoundsArray(center[0], center[1], resolutions.get(z), viewHeight(), viewWidth());
            if (Extent.contains(b[0], b[1], b[2], b[3], projection, e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY(), projection)) {
                return z;
            }
        }
        return 0;
    }

    public int getZoomForResolution(double resolution) {
        int best = 0;
        for (int z = 0; z < resolutions.size(); z++) {
            double r = resolutions.get(z);
            if (nearestZoom == NearestZoomDefinitionType.ALWAYS_PRIOR) {
                if (r >= resolution) {
                    best = z;
                }
            } else if (Math.abs(r - resolution) < Math.abs(resolutions.get(best) - resolution)) {
                best = z;
            }
        }
        return best;
    }

    public void setNearestZoomDefinition(NearestZoomDefinitionType type) {
        nearestZoom = type;
    }

    public double[] calculateBoundsArray(double cx, double cy, double resolution, int height, int width) {
        return new double[] {cx - width * resolution / 2, cy - height * resolution / 2,
                             cx + width * resolution / 2, cy + height * resolution / 2};
    }

    public int[] getPixelFromCoordArray(double x, double y, String proj) {
        return getPixelFromCoordArray(x, y, proj, getExtent());
    }

    public int[] getPixelFromCoordArray(double x, double y, String proj, Extent extent) {
        double[] xy = Coordinates.changeProjection(x, y, proj, projection);
        double resolution = getResolution();
        return new int[] {(int) Math.round((xy[0] - extent.getMinX()) / resolution),
                          (int) Math.round((extent.getMaxY() - xy[1]) / resolution)};
    }

    /** The map position, in its projection, of a pixel of the view. */
    public Coordinates getCoordFromPixel(float px, float py) {
        Extent extent = getExtent();
        return new Coordinates(extent.getMinX() + px * getResolution(), extent.getMaxY() - py * getResolution(), projection);
    }

    // --- base views

    public void addControl(ViewSelector control) {
        control.setMap(this);
    }

    /** Switches the base view ("NORMAL" or "GOOGLE") and fires "viewchanged" when it changes. */
    public void setView(String type) {
        boolean google = "GOOGLE".equals(type);
        if (google != googleVisible) {
            googleVisible = google;
            events.trigger(new Event("viewchanged", type));
        }
    }

    public boolean googleMapsViewVisible() {
        return googleVisible;
    }

    public GoogleView getGoogleView() {
        return googleView;
    }

    // --- maptips and touch

    void showMapTip(Feature feature, View content) {
        if (content.getParent() != this) {
            if (content.getParent() != null) {
                ((android.view.ViewGroup) content.getParent()).removeView(content);
            }
            addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        Geometry geometry = feature.getGeometry();
        if (geometry != null) {
            double[] c = geometry.getCentroidArray();
            int[] pixel = getPixelFromCoordArray(c[0], c[1], geometry.getProjection());
            content.setX(pixel[0]);
            content.setY(pixel[1]);
        }
        content.setTag(feature);
        events.trigger(new Event("addoverlayedelement", content));
    }

    void hideMapTip(View content) {
        if (content.getParent() == this) {
            removeView(content);
        }
    }

    boolean isShowingMapTip(View content) {
        return content.getParent() == this;
    }

    private void updateMapTips() {
        for (int i = 0; i < getChildCount(); i++) {
            Object feature = getChildAt(i).getTag();
            if (feature instanceof Feature) {
                ((Feature) feature).updateMaptip();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - touchX;
                float dy = event.getY() - touchY;
                if (dragged || Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                    dragged = true;
                    touchX = event.getX();
                    touchY = event.getY();
                    moveTo(centerX - dx * getResolution(), centerY + dy * getResolution(), zoom);
                    events.trigger(new Event("motioneventprocessed", event));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged) {
                    events.trigger(new Event("gestureend", event));
                    events.trigger(new Event("motioneventprocessed", event));
                } else {
                    touch(event.getX(), event.getY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** A tap: selects the touchable feature under it, the nearest of the highest touch priority. */
    private void touch(float px, float py) {
        Coordinates c = getCoordFromPixel(px, py);
        Feature hit = null;
        double hitDistance = 0;
        ArrayList<Layer> ordered = getLayers();
        for (Layer layer : ordered) {
            if (!(layer instanceof Vector) || !layer.getVisibility()) {
                continue;
            }
            Vector vector = (Vector) layer;
            for (int k = 0; k < vector.getNumFeatures(); k++) {
                Feature f = vector.getFeature(k);
                if (!f.getTouchable() || f.getGeometry() == null || !f.getVisibility()) {
                    continue;
                }
                double d = f.getGeometry().distanceTo(c.getX(), c.getY(), projection);
                if (d <= Math.max(f.getTouchingTolerance(), 10) * getResolution()
                        && (hit == null || f.getTouchPriority().ordinal() > hit.getTouchPriority().ordinal()
                            || (f.getTouchPriority() == hit.getTouchPriority() && d < hitDistance))) {
                    hit = f;
                    hitDistance = d;
                }
            }
        }
        if (hit != null) {
            if (hit.getSelectable()) {
                hit.select();
            }
            events.trigger(new Event("featuretouched", hit));
        } else {
            for (Layer layer : ordered) {
                if (layer instanceof Vector && ((Vector) layer).getUnselectFeaturesOnMapClick()) {
                    for (int k = 0; k < ((Vector) layer).getNumFeatures(); k++) {
                        ((Vector) layer).getFeature(k).unselect();
                    }
                }
            }
        }
    }

    // --- options of the renderer: nothing is drawn, so they are only kept

    public void refreshMap() {
        invalidate();
    }

    public void redraw() {
        invalidate();
    }

    public void destroy() {
        removeAllViews();
        layers.clear();
    }

    public void setOptions(NameValueList options) {
    }

    public void setMapLoading(boolean loading) {
    }

    public void setDiscriminateFeaturesByGeometryOnDraw(boolean discriminate) {
    }
}
