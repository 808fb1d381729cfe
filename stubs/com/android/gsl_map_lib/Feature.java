/* Stand-in for the GSL map library (not served by any registry): a map feature with its geometry,
 * attributes, styles, markers, selection and maptip. The maptip is a View that the Map shows as its
 * child while the feature is selected. */
package com.android.gsl_map_lib;

import android.graphics.Paint;
import android.view.View;

import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;

public class Feature {

    public enum TouchPriority { LOW, NORMAL, HIGH }

    protected Geometry _geometry;
    protected Point _labelPosition;

    private String id;
    private Layer layer;
    private final NameValueList attributes = new NameValueList();
    private final ArrayList<Paint> styles = new ArrayList<Paint>();
    private int style = -1;
    private int selectedStyle = -1;
    private Marker icon;
    private Marker selectedIcon;
    private boolean selected;
    private boolean visible = true;
    private boolean touchable;
    private boolean selectable;
    private boolean navigable;
    private int touchingTolerance;
    private TouchPriority touchPriority = TouchPriority.NORMAL;
    private View mapTipContent;

    public Feature(Geometry geometry) {
        this(null, geometry);
    }

    public Feature(String id, Geometry geometry) {
        this.id = id;
        this._geometry = geometry;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Layer getLayer() {
        return layer;
    }

    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    public Geometry getGeometry() {
        return _geometry;
    }

    public void setGeometry(Geometry geometry) {
        this._geometry = geometry;
    }

    public void changeProjection(String projection) {
        if (_geometry != null) {
            _geometry.changeProjection(projection);
        }
        if (_labelPosition != null) {
            _labelPosition.changeProjection(projection);
        }
    }

    /** A copy of the geometry's bounds, or null without a geometry. */
    public Extent getBounds() {
        return _geometry == null ? null : _geometry.getBounds();
    }

    public void setAttribute(String name, Object value) {
        attributes.addValue(name, value);
    }

    public Object getAttributeValue(String name) {
        return attributes.getValue(name);
    }

    public void addStyle(Paint paint) {
        styles.add(paint);
        if (style < 0) {
            style = 0;
        }
    }

    public int getNumStyles() {
        return styles.size();
    }

    public Paint getStyle(int index) {
        return styles.get(index);
    }

    public void selectStyle(int index) {
        style = index;
    }

    public void selectStyleWhenSelected(int index) {
        selectedStyle = index;
    }

    /** The style used while selected, else the normal one; null without styles. */
    public Paint getSelectedStyle() {
        if (selectedStyle >= 0 && selectedStyle < styles.size()) {
            return styles.get(selectedStyle);
        }
        return style >= 0 && style < styles.size() ? styles.get(style) : null;
    }

    public void setIconImage(Marker marker) {
        icon = marker;
    }

    public void setSelectedIconImage(Marker marker) {
        selectedIcon = marker;
    }

    /** The marker shown now: the selected one while selected, if any. */
    public Marker getCurrentMarker() {
        return selected && selectedIcon != null ? selectedIcon : icon;
    }

    public void select() {
        selected = true;
        if (layer instanceof Vector) {
            ((Vector) layer).onFeatureSelected(this);
        }
        showMaptip();
    }

    public void unselect() {
        selected = false;
        hideMaptip();
    }

    public boolean isSelected() {
        return selected;
    }

    public View getMapTip() {
        return mapTipContent;
    }

    public void setMapTipContent(View content, Integer[] offsets, Boolean[] flags) {
        setMapTipContent(content, flags);
    }

    public void setMapTipContent(View content, Boolean[] flags) {
        hideMaptip();
        mapTipContent = content;
        if (selected) {
            showMaptip();
        }
    }

    /** The maptip is placed at the feature's centroid; offsets are not applied. */
    public void setMapTipOffset(Integer[] offsets) {
    }

    public void showMaptip() {
        Map map = layer == null ? null : layer.getMap();
        if (map != null && mapTipContent != null) {
            map.showMapTip(this, mapTipContent);
        }
    }

    public void hideMaptip() {
        Map map = layer == null ? null : layer.getMap();
        if (map != null && mapTipContent != null) {
            map.hideMapTip(mapTipContent);
        }
    }

    public void updateMaptip() {
        updateMaptip(false);
    }

    /** Places the shown maptip again at the feature; with force, shows it if it is selected. */
    public void updateMaptip(boolean force) {
        Map map = layer == null ? null : layer.getMap();
        if (map != null && mapTipContent != null && (map.isShowingMapTip(mapTipContent) || (force && selected))) {
            map.showMapTip(this, mapTipContent);
        }
    }

    public boolean getVisibility() {
        return visible;
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
    }

    public boolean getTouchable() {
        return touchable;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public boolean getSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean getNavigable() {
        return navigable;
    }

    public void setNavigable(boolean navigable) {
        this.navigable = navigable;
    }

    public int getTouchingTolerance() {
        return touchingTolerance;
    }

    public void setTouchingTolerance(int pixels) {
        touchingTolerance = pixels;
    }

    /** A tap is measured against the geometry with the feature's tolerance, so these change nothing. */
    public void setUseMarkerTouchingTolerance(boolean use) {
    }

    public void setProjectTouchedPointToGeometry(boolean project) {
    }

    public TouchPriority getTouchPriority() {
        return touchPriority;
    }

    public void setTouchPriority(TouchPriority priority) {
        touchPriority = priority;
    }
}
