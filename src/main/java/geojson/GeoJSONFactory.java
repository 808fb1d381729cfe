/*
 * Picks the wrapper from the "type" member: FeatureCollection, Feature, or a plain GeoJSONObject
 * for any other type. A missing type makes optString return an empty string, which also falls
 * through to the plain wrapper.
 */
package geojson;

import org.json.JSONObject;

/** Wraps parsed GeoJSON in the class of its "type". */
public final class GeoJSONFactory {

    private GeoJSONFactory() {
    }

    public static GeoJSONObject parse(JSONObject json) {
        String type = json.optString("type");
        if ("FeatureCollection".equals(type)) {
            return new FeatureCollection(json);
        }
        if ("Feature".equals(type)) {
            return new GeoJSONFeature(json);
        }
        return new GeoJSONObject(json);
    }
}
