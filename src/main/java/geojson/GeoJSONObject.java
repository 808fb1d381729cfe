package geojson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GeoJSON object over its org.json form. Members are looked up in the object's "properties"
 * first and then among its own members, so a feature's id is found either way.
 */
public class GeoJSONObject {

    protected final JSONObject json;

    GeoJSONObject(JSONObject json) {
        this.json = json;
    }

    public boolean isFeatureCollection() {
        return "FeatureCollection".equals(json.optString("type"));
    }

    public Object getGeometry() {
        return json.opt("geometry");
    }

    public String getString(String key) throws GeoJSONException {
        Object value = member(key);
        if (value == null || value == JSONObject.NULL) {
            throw new GeoJSONException("No member " + key);
        }
        return value.toString();
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        Object value = member(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("No array " + key);
    }

    /** The object member, or null when there is none. */
    public JSONObject getJSONObject(String key) {
        Object value = member(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    private Object member(String key) {
        JSONObject properties = json.optJSONObject("properties");
        if (properties != null && properties.has(key)) {
            return properties.opt(key);
        }
        return json.opt(key);
    }
}
