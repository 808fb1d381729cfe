/* Stand-in for the GSL map library (not served by any registry): loads GeoJSON into the map's vector layers. */
package com.android.gsl_map_lib;

import com.android.gsl_map_lib.format.GeoJSON;
import com.android.gsl_map_lib.layer.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

public class Facade {

    private final Map map;

    public Facade(Map map) {
        this.map = map;
    }

    public Map getMap() {
        return map;
    }

    /**
     * Appends the collection's features, in document order, to the layer of that name: each keeps
     * its feature id, and its properties become attributes (arrays as ArrayLists). A geometry that
     * can't be read leaves the feature without one, so positions stay those of the document.
     */
    public void addGeoJSON(JSONObject collection, String layerName, boolean withTransformation) {
        Vector layer = (Vector) map.getLayerByName(layerName);
        if (layer == null) {
            layer = new Vector(layerName);
            map.addLayer(layer);
        }
        JSONObject crs = collection.optJSONObject("crs");
        String projection = crs == null ? map.getProjection() : "EPSG:" + crs.optJSONObject("properties").optString("code");
        GeoJSON format = new GeoJSON();
        format.setInternalProjection(withTransformation ? map.getProjection() : projection);
        JSONArray features = collection.optJSONArray("features");
        for (int i = 0; features != null && i < features.length(); i++) {
            JSONObject json = features.optJSONObject(i);
            Geometry geometry = null;
            try {
                geometry = format.parseGeometry(json.getJSONObject("geometry"), projection);
            } catch (Exception e) {
                geometry = null;
            }
            Object id = json.opt("id");
            Feature feature = new Feature(id == null ? null : id.toString(), geometry);
            JSONObject properties = json.optJSONObject("properties");
            if (properties != null) {
                for (Iterator<String> keys = properties.keys(); keys.hasNext();) {
                    String key = keys.next();
                    feature.setAttribute(key, toJava(properties.opt(key)));
                }
            }
            layer.addFeature(feature);
        }
    }

    private static Object toJava(Object value) {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.opt(i)));
            }
            return list;
        }
        return value;
    }

    /** Whether the position, taken into the extent's projection, lies in it, borders included. */
    public boolean isLocationInExtent(Coordinates c, Extent extent) {
        return c != null && extent != null && Extent.contains(extent.getMinX(), extent.getMinY(), extent.getMaxX(),
                extent.getMaxY(), extent.getProjection(), c.getX(), c.getY(), c.getX(), c.getY(), c.getProjection());
    }

    // The app sets each feature's styles, flags and tolerance itself, so these settings of the
    // library's own defaults change nothing here.

    public void setOverrideFeatureStyles(boolean override) {
    }

    public void setFeatureSelectablePropertyName(String name) {
    }

    public void setFeatureLabelPropertyName(String name) {
    }

    public void setTouchingTolerance(int pixels) {
    }

    public void setFeatureTypePropertyName(String name) {
    }
}
