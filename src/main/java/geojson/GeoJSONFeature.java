/*
 * Builds GeoJSON Features: the public constructor seeds the "type" and an empty "properties"
 * object, which setProperty then writes into. The geometry and id setters put their values
 * straight on the feature. Every write goes through put, which FeatureCollection also uses.
 */
package geojson;

import org.json.JSONException;
import org.json.JSONObject;

/** A GeoJSON Feature; property values are kept as the Java objects given. */
public class GeoJSONFeature extends GeoJSONObject {

    public GeoJSONFeature() {
        this(new JSONObject());
        put(json, "type", "Feature");
        put(json, "properties", new JSONObject());
    }

    GeoJSONFeature(JSONObject json) {
        super(json);
    }

    public void setGeometry(Object geometry) {
        put(json, "geometry", geometry);
    }

    public void setId(String id) {
        put(json, "id", id);
    }

    public void setProperty(String name, Object value) {
        put(json.optJSONObject("properties"), name, value);
    }

    /**
     * org.json reports a null name or a non-finite number as a checked JSONException, which is
     * rethrown unchecked here.
     */
    static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
