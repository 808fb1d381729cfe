/*
 * Describes one map element: the base class keeps route data, style, visibility and selection
 * flags, and the raw GeoJSON text with its SRS. The nested subclasses override setGeoJson to also
 * parse that text with an internal projection of EPSG:25830, so their geometry field stays null
 * until setGeoJson is called. Invalid JSON or a geometry of the wrong type surfaces as
 * IllegalArgumentException, after geoJson and srs have already been overwritten.
 */
package app.route;

import android.widget.TextView;

import com.android.gsl_map_lib.format.GeoJSON;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.Point;

import org.json.JSONObject;

/**
 * Estructura para las características de un punto, línea o polígono sobre el plano
 *
 */
public class MapFeature {
    public int id;
    public String type;
    public String transportType;
    public String address;
    public int length;
    public int time;
    public int accTime;
    public String geoJson;
    public String srs;
    public FeatureStyle style;
    public boolean visible = false;
    public boolean selected = false;
    public LabelType labelType = LabelType.NONE;
    /**
     * Null until a caller assigns a view; nothing in this class sets it.
     */
    public TextView textView = null;

    /**
     * The base version only stores the text and parses nothing, so plain MapFeature objects carry
     * no geometry.
     */
    public void setGeoJson(String geoJson, String srs) {
        this.geoJson = geoJson;
        this.srs = srs;
    }

    // Líneas
    public static class LineFeature extends MapFeature {

        public String lineName;
        public String direction;
        public LineString line;

        public LineFeature() {
        }

        @Override
        public void setGeoJson(String geoJson, String srs) {

            this.geoJson = geoJson;
            this.srs = srs;

            // A new parser is built on every call, so nothing carries over from earlier parses.
            GeoJSON parser = new GeoJSON();
            parser.setInternalProjection("EPSG:25830");
            try {
                // Invalid JSON or a geometry of another type is thrown back to the caller.
                line = (LineString) parser.parseGeometry(new JSONObject(geoJson), srs);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Copies only the geometry and its GeoJSON text; srs, style, names and flags keep their
         * defaults, e.g. srs stays null and visible stays false.
         */
        public LineFeature(MapFeature.LineFeature lineFeature) { this.line = lineFeature.line; this.geoJson = lineFeature.geoJson; }
    }

    // Puntos
    public static class PointFeature extends MapFeature {

        /**
         * Null until setGeoJson succeeds.
         */
        public Point point;

        @Override
        public void setGeoJson(String geoJson, String srs) {

            this.geoJson = geoJson;
            this.srs = srs;

            GeoJSON parser = new GeoJSON();
            parser.setInternalProjection("EPSG:25830");
            try {
                // The cast fails with ClassCastException, wrapped below, when the GeoJSON holds
                // any geometry other than a point.
                point = (Point) parser.parseGeometry(new JSONObject(geoJson), srs);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Parses exactly as PointFeature does, but also carries extra text fields and an integer
     * passTime that this class never sets itself.
     */
    public static class DetailedPointFeature extends MapFeature {
        public Point point;
        public String post;
        public int   passTime;
        public String oldLine;
        public String direction;
        public String line;

        @Override
        public void setGeoJson(String geoJson, String srs) {

            this.geoJson = geoJson;
            this.srs = srs;

            GeoJSON parser = new GeoJSON();
            parser.setInternalProjection("EPSG:25830");
            try {
                point = (Point) parser.parseGeometry(new JSONObject(geoJson), srs);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

}
