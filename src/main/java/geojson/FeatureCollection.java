/*
 * Builds and reads a GeoJSON FeatureCollection kept in the wrapped json object. The public
 * constructor seeds the "type" and an empty "features" array, and addFeature appends each
 * feature's JSON object to that array. getFeature wraps an entry as a GeoJSONFeature, and
 * setProjection writes the EPSG-style "crs" member that getCRS returns.
 */
package geojson;

import org.json.JSONArray;
import org.json.JSONObject;

/** A GeoJSON FeatureCollection with its "crs" member ({"type":"EPSG","properties":{"code":..}}). */
public class FeatureCollection extends GeoJSONObject {

    public FeatureCollection() {
        this(new JSONObject());
        GeoJSONFeature.put(json, "type", "FeatureCollection");
        GeoJSONFeature.put(json, "features", new JSONArray());
    }

    FeatureCollection(JSONObject json) {
        super(json);
    }

    /** Sets the crs from a name such as "EPSG:25830". */
    public void setProjection(String projection) {
        JSONObject properties = new JSONObject();
        // Only the part after the first colon is kept, so "EPSG:25830" stores code "25830"; a name
        // with no colon is stored whole, since indexOf gives -1.
        GeoJSONFeature.put(properties, "code", projection.substring(projection.indexOf(':') + 1));
        JSONObject crs = new JSONObject();
        GeoJSONFeature.put(crs, "type", "EPSG");
        GeoJSONFeature.put(crs, "properties", properties);
        GeoJSONFeature.put(json, "crs", crs);
    }

    public JSONObject getCRS() {
        return json.optJSONObject("crs");
    }

    public int getNumFeatures() {
        JSONArray features = json.optJSONArray("features");
        // A collection parsed without a features array reports 0 features.
        return features == null ? 0 : features.length();
    }

    public GeoJSONObject getFeature(int index) {
        return new GeoJSONFeature(json.optJSONArray("features").optJSONObject(index));
    }

    public void addFeature(GeoJSONFeature feature) {
        json.optJSONArray("features").put(feature.getJSONObject());
    }
}
