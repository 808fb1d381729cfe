/* Stand-in for the GSL map library (not served by any registry): parses GeoJSON geometries into map geometries. */
package com.android.gsl_map_lib.format;

import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.Point;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class GeoJSON {

    private String internalProjection = "EPSG:4326";

    public void setInternalProjection(String projection) {
        internalProjection = projection;
    }

    /** A Point or LineString in the internal projection, from a geometry given in sourceProjection. */
    public Geometry parseGeometry(JSONObject geometry, String sourceProjection) throws JSONException {
        String type = geometry.getString("type");
        JSONArray coordinates = geometry.getJSONArray("coordinates");
        Geometry result;
        if ("Point".equals(type)) {
            result = new Point(coordinates.getDouble(0), coordinates.getDouble(1), sourceProjection);
        } else if ("LineString".equals(type)) {
            ArrayList<Point> points = new ArrayList<Point>();
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray xy = coordinates.getJSONArray(i);
                points.add(new Point(xy.getDouble(0), xy.getDouble(1), sourceProjection));
            }
            result = new LineString(points, sourceProjection);
        } else {
            throw new JSONException("Unsupported geometry " + type);
        }
        result.changeProjection(internalProjection);
        return result;
    }
}
