/*
 * Builds a public transport line from a GeoJSON feature collection and turns it into an ordered
 * list of stops and route stretches, each styled and labelled for a map. A caller creates a
 * TransportLine, usually with the no-argument constructor, then calls parseGeoJson with the JSON
 * text and an Android Context. That Context supplies every JSON key, colour, icon and per-zoom
 * size table. Parsing first sets the source projection and line flags. It then reads each feature,
 * sorts stops by their order property, and appends the stretches after them in items. The getters
 * only return what the constructor or the parse left in the fields.
 */
package app.route;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.widget.TextView;

import com.android.gsl_map_lib.format.GeoJSON;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.Point;

import es.valnerix.rutometromultimodal.R;

import java.util.ArrayList;
import java.util.Iterator;

import util.DimenUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransportLine {
    /**
     * Default source projection, used for geometry unless the GeoJSON carries a non-blank EPSG
     * code in its crs block.
     */
    String crs = "EPSG:25830";
    /**
     * Empty until parseGeoJson replaces it: stops come first, indexed by their order, then every
     * stretch.
     */
    public ArrayList items = new ArrayList();

    /*
     * Des del final
     * */
    boolean closedEnd;
    /*
     * Desde el principio (hasta donde lo mantenemos cerrado)
     * */
    boolean closedStart;
    /*
     * Indica si la línia es circular
     * */
    boolean circular;
    /*
     * Indica l'ordre de la parada a partir de la qual la línia
     * retorna
     * */
    int startReturn;
    String start;
    String end;
    String name;
    String shortName;
    String longName;
    String transportType;
    String descriptionURL;

    public boolean isCircular() {
        return circular;
    }

    public boolean isClosedEnd() {
        return closedEnd;
    }

    public boolean isClosedStart() {
        return closedStart;
    }

    /**
     * Fills only the descriptive strings; the flags, startReturn and items stay at their defaults
     * until parseGeoJson runs.
     */
    public TransportLine(String name, String shortName, String longName, String start, String end, String transportType, String descriptionURL) {
        this.name = name;
        this.shortName = shortName;
        this.longName = longName;
        this.start = start;
        this.end = end;
        this.transportType = transportType;
        this.descriptionURL = descriptionURL;
    }

    /**
     * Plain holder for one stop's display data; distance stays null unless the five-argument
     * constructor is used.
     */
    public static class StopInfo {
        private String post;
        private String transportType;
        private String otherLines;
        private String name;
        private Double distance = null;

        public StopInfo(String name, String post, String otherLines, String transportType) {
            this.name = name;
            this.post = post;
            this.otherLines = otherLines;
            this.transportType = transportType;
        }

        public StopInfo(String name, String post, String otherLines, String transportType, Double distance) {
            this.name = name;
            this.post = post;
            this.otherLines = otherLines;
            this.transportType = transportType;
            this.distance = distance;
        }

        public Double getDistance() {
            return distance;
        }

        public String getName() {
            return name;
        }

        public String getOtherLines() {
            return otherLines;
        }

        public String getPost() {
            return post;
        }

        public String getTransportType() {
            return transportType;
        }
    }

    public String getCrs() {
        return crs;
    }

    public String getDescriptionURL() {
        return descriptionURL;
    }

    public String getEnd() {
        return end;
    }

    /**
     * Returns the live list field, not a copy, so callers that change it change this line's items.
     */
    public ArrayList<RouteItem> getItems() {
        return items;
    }

    public String getLongName() {
        return longName;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getStart() {
        return start;
    }

    public int getStartReturn() {
        return startReturn;
    }

    public String getTransportType() {
        return transportType;
    }

    /**
     * Any missing key or wrongly typed value in the JSON makes the org.json getters throw, which
     * ends the parse. Fields set before that point keep their new values.
     */
    public void parseGeoJson(String jsonDef, Context context) throws Exception {
        JSONObject objLine = new JSONObject(jsonDef);
        JSONObject objCrs = objLine.getJSONObject(context.getString(R.string.constant_geojson_crs));
        // Only an EPSG-typed crs block can change the projection; with another type, crs keeps its
        // earlier value.
        if ("EPSG".equals(objCrs.getString(context.getString(R.string.constant_geojson_type)).trim())) {
            JSONObject objCrsProp = objCrs.getJSONObject(context.getString(R.string.constant_geojson_properties));
            String lineCrs = objCrsProp.getString(context.getString(R.string.constant_geojson_code));
            if (lineCrs != null && !lineCrs.trim().equals("")) this.crs = "EPSG:" + lineCrs;
        }
        String lineType = objLine.getString(context.getString(R.string.constant_geojson_type));
        // Only a FeatureCollection is accepted; any other top-level type aborts with a plain
        // Exception.
        if (!context.getString(R.string.constant_geojson_featCollValue).equals(lineType))
            throw new Exception();
        // The zoom break points set the length of every size table. Each dp array below is
        // converted to pixels and must have at least that many entries, or the copy loop throws an
        // index error.
        int zoomResizeBreakPoints[] = context.getResources().getIntArray(R.array.resize_zoom_levels_list);
        int stopHeights[] = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_stop_height_list), context);
        int stopWidths[] = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_stop_width_list), context);
        int stopSelectedHeights[] = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_stop_selected_height_list), context);
        int stopSelectedWidths[] = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_stop_selected_width_list), context);
        int lineThickness[] = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type1_line_thickness_list), context);
        int lineSelectedThickness[] = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type1_line_selected_thickness_list), context);
        int lineThicknessB[] = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type2_line_thickness_list), context);
        int lineSelectedThicknessB[] = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type2_line_selected_thickness_list), context);
        // Boxed copies of the per-zoom tables, kept as lists so FeatureStyle can take them; index
        // i of each list belongs to break point i.
        ArrayList breakPoints = new ArrayList();
        ArrayList stopHeightsList = new ArrayList();
        ArrayList stopWidthsList = new ArrayList();
        ArrayList stopSelectedHeightsList = new ArrayList();
        ArrayList stopSelectedWidthsList = new ArrayList();
        ArrayList lineThicknessList = new ArrayList();
        ArrayList lineThicknessSelectedList = new ArrayList();
        ArrayList lineThicknessBList = new ArrayList();
        ArrayList lineThicknessSelectedBList = new ArrayList();
        for (int i = 0, n = zoomResizeBreakPoints.length; i < n; i++) {
            breakPoints.add(zoomResizeBreakPoints[i]);
            stopHeightsList.add(stopHeights[i]);
            stopWidthsList.add(stopWidths[i]);
            stopSelectedHeightsList.add(stopSelectedHeights[i]);
            stopSelectedWidthsList.add(stopSelectedWidths[i]);
            lineThicknessList.add(lineThickness[i]);
            lineThicknessSelectedList.add(lineSelectedThickness[i]);
            lineThicknessBList.add(lineThicknessB[i]);
            lineThicknessSelectedBList.add(lineSelectedThicknessB[i]);
        }
        JSONObject objLineProp = objLine.getJSONObject(context.getString(R.string.constant_geojson_properties));
        // Terminus names are upper-cased here, so stretch direction labels built from them are
        // upper-case too.
        start = objLineProp.getString(context.getString(R.string.constant_jsonLines_start)).toUpperCase();
        end = objLineProp.getString(context.getString(R.string.constant_jsonLines_end)).toUpperCase();
        transportType = objLineProp.getString(context.getString(R.string.constant_jsonLines_type));
        circular = objLineProp.getBoolean(context.getString(R.string.constant_jsonLines_circular));
        startReturn = objLineProp.getInt(context.getString(R.string.constant_jsonLines_startReturn));
        closedStart = objLineProp.getBoolean(context.getString(R.string.constant_jsonLines_closedStart));
        closedEnd = objLineProp.getBoolean(context.getString(R.string.constant_jsonLines_closedEnd));
        String lineColor = null;
        // Bus icons are the default and are kept for bus lines and for any unknown transport type;
        // tram and rural lines swap all four.
        int stopIcon = R.drawable.ic_bus_stop;
        int stopIconSelected = R.drawable.ic_bus_stop_selected;
        int terminiIcon = R.drawable.ic_bus_start;
        int terminiIconSelected = R.drawable.ic_bus_start_selected;
        String transportTypeBus = context.getString(R.string.constant_transportType_bus);
        String transportTypeTram = context.getString(R.string.constant_transportType_tram);
        String transportTypeRural = context.getString(R.string.constant_transportType_rural);
        // Type strings are trimmed before comparison, so a value such as "tram " still matches the
        // tram constant.
        if (transportType.trim().equals(transportTypeBus)) {
            lineColor = context.getString(R.string.constant_color_bus);
        } else if (transportType.trim().equals(transportTypeTram)) {
            lineColor = context.getString(R.string.constant_color_tram);
            stopIcon = R.drawable.ic_tram_stop;
            stopIconSelected = R.drawable.ic_tram_stop_selected;
            terminiIcon = R.drawable.ic_tram_start;
            terminiIconSelected = R.drawable.ic_tram_start_selected;
        } else if (transportType.trim().equals(transportTypeRural)) {
            lineColor = context.getString(R.string.constant_color_rural);
            stopIcon = R.drawable.ic_rural_stop;
            stopIconSelected = R.drawable.ic_rural_stop_selected;
            terminiIcon = R.drawable.ic_rural_start;
            terminiIconSelected = R.drawable.ic_rural_start_selected;
        } else lineColor = context.getString(R.string.constant_color_bus);
        // Running index for stretches only, in file order; stops get their order from their own
        // properties instead.
        int pos = 0;
        JSONArray objFeatures = objLine.getJSONArray(context.getString(R.string.constant_geojson_features));
        ArrayList tmpStops = new ArrayList();
        ArrayList tmpStretches = new ArrayList();
        for (int i = 0, nCount = objFeatures.length(); i < nCount; i++) {
            JSONObject objFeature = objFeatures.getJSONObject(i);
            JSONObject objFeatureProp = objFeature.getJSONObject(context.getString(R.string.constant_geojson_properties));
            String objFeatureStr = objFeature.getString(context.getString(R.string.constant_geojson_geometry));
            String featureType = objFeatureProp.getString(context.getString(R.string.constant_jsonLines_type));
            // A feature whose type is neither stretch nor stop passes this check and is then
            // skipped by both branches below.
            if (featureType == null || objFeatureStr == null) throw new Exception();
            if (featureType.equals(context.getString(R.string.constant_lineFeatureType_stretch))) {
                // Tenim un tram del recorregut
                boolean returnFrom = objFeatureProp.getBoolean(context.getString(R.string.constant_jsonLineStretch_return));
                String stretchDirection = null;
                // A circular line labels every stretch with the fixed circular string. Otherwise a
                // return stretch points toward the start terminus and any other stretch toward the
                // end, so a line from A to B gives "B" outbound and "A" on return.
                if (circular) {
                    stretchDirection = context.getString(R.string.lineStretch_circular);
                } else if (returnFrom) stretchDirection = start;
                else stretchDirection = end;
                RouteStretch stretch = new RouteStretch(pos, stretchDirection);
                pos++;
                stretch.loadGeometry(objFeatureStr, crs);
                stretch.style = new FeatureStyle();
                stretch.style.setColor(Color.parseColor(lineColor));
                // Fixed thickness and opacity are the base values; the list set just after gives
                // the per-zoom thickness from the second line-thickness table.
                stretch.style.setThickness(5);
                stretch.style.setOpacity(90);
                stretch.style.setSelectedColor(Color.parseColor(lineColor));
                stretch.style.setSelectedThickness(5);
                stretch.style.setSelectedOpacity(90);
                stretch.style.setZoomStyleUpdateList(breakPoints);
                stretch.style.setThicknessList(lineThicknessBList);
                // Generem la vista
                String dirString = String.format(context.getString(R.string.routeStage_direction), stretchDirection);
                stretch.view = new TextView(context);
                stretch.view.setText(Html.fromHtml(dirString));
                stretch.view.setTextColor(Color.BLACK);
                // En el global de la vista
                stretch.visible = true;
                // No és una parada
                stretch.stop = false;
                tmpStretches.add(stretch);
            }
            if (featureType.equals(context.getString(R.string.constant_lineFeatureType_stop))) {
                // Afegim la info d'una parada
                RouteStop stop = new RouteStop(
                        objFeatureProp.getInt(context.getString(R.string.constant_jsonLineStop_order)),
                        objFeatureProp.getString(context.getString(R.string.constant_jsonLineStop_name)),
                        objFeatureProp.getString(context.getString(R.string.constant_jsonLineStop_post)));
                stop.loadGeometry(objFeatureStr, crs);
                JSONArray objLinkedLines = objFeatureProp.getJSONArray(context.getString(R.string.constant_jsonLineStop_otherLines));
                for (int stopLines = 0, lineCount = objLinkedLines.length(); stopLines < lineCount; stopLines++)
                    stop.otherLines.add(objLinkedLines.getString(stopLines));
                stop.style = new FeatureStyle();
                // Posem icones diferents si és parada inicial/final del recorregut
                // Parada final de eixida
                boolean punt = stop.order == 0;
                if (circular == false) {
                    punt = punt || stop.order == startReturn;
                    // Parada final d'arribada
                    punt = punt || !closedEnd && stop.order == startReturn - 1;
                }
                if (!punt) {
                    stop.style.setIcon(stopIcon);
                    stop.style.setIconSelected(stopIconSelected);
                } else {
                    stop.style.setIcon(terminiIcon);
                    stop.style.setIconSelected(terminiIconSelected);
                }
                stop.style.setIconPosition("CENTER");
                stop.style.setZoomStyleUpdateList(breakPoints);
                stop.style.setHeightList(stopHeightsList);
                stop.style.setWidthList(stopWidthsList);
                stop.style.setSelectedHeightList(stopSelectedHeightsList);
                stop.style.setSelectedWidthList(stopSelectedWidthsList);
                // Generem la vista
                String stopLabel = "<b>" + stop.name + "</b>";
                // Posem el número de parada
                int numParada = 0;
                // A missing, non-numeric or non-positive stop number leaves numParada at 0 and
                // adds no prefix; number "12" gives "(12) <b>Name</b>".
                try {
                    numParada = Integer.parseInt(stop.number);
                } catch (Exception ex) {
                }
                if (numParada > 0) {
                    stopLabel = "(" + numParada + ") " + stopLabel;
                }
                // Posem les altres línies que pasen per esa parada
                int stopLinesCount = stop.otherLines.size();
                if (stopLinesCount > 0) {
                    stopLabel = stopLabel + "<br />" + context.getString(R.string.lineStop_otherLines) + " " + stop.otherLines.get(0);
                    for (int j = 1; j < stopLinesCount; j++)
                        stopLabel = stopLabel + ", " + stop.otherLines.get(j);
                }
                stop.view = new TextView(context);
                stop.view.setText(Html.fromHtml(stopLabel));
                stop.view.setTextColor(Color.BLACK);
                // En el global de la vista
                stop.visible = true;
                // És una parada
                stop.stop = true;
                tmpStops.add(stop);
            }
        }
        // Adaptamos la última parada si el tramo es abierto
        if (!circular && !closedStart) {
            RouteStop lastStop = (RouteStop) tmpStops.get(tmpStops.size() - 1);
            lastStop.style.setIcon(terminiIcon);
            lastStop.style.setIconSelected(terminiIconSelected);
        }
        // Ajustem l'ordre de les parades i dels trams
        if (tmpStretches.size() == 0 || tmpStops.size() == 0) throw new Exception();
        else {
            int stopsOrderLen = tmpStops.size();
            RouteStop[] stpOrder = new RouteStop[stopsOrderLen];
            // les guardem a la seua posició
            Iterator tmpStopsIt = tmpStops.iterator();
            while (tmpStopsIt.hasNext()) {
                RouteStop tmpStop = (RouteStop) tmpStopsIt.next();
                // Each stop's order must be a valid index into the stop array, from 0 to stop
                // count - 1, held by one stop only. Any other value aborts the whole parse.
                if (tmpStop.order < 0 || tmpStop.order >= stopsOrderLen || stpOrder[tmpStop.order] != null) throw new Exception();
                stpOrder[tmpStop.order] = tmpStop;
            }
            // I les guardem al vector final
            ArrayList reorderedStops = new ArrayList();
            // Because every order from 0 to count - 1 was checked as present and unique, no slot
            // here can be null.
            for (int i = 0; i < stopsOrderLen; i++) reorderedStops.add(stpOrder[i]);
            items = reorderedStops;
            // Els trams van després de les parades -> li sumem el nombre de parades
            Iterator tmpStretchesIt = tmpStretches.iterator();
            while (tmpStretchesIt.hasNext()) {
                RouteStretch tmpStretch = (RouteStretch) tmpStretchesIt.next();
                // Offsetting by the stop count keeps orders unique across the list: with 5 stops,
                // stretches 0, 1 and 2 become 5, 6 and 7, matching their index in items.
                tmpStretch.order = tmpStretch.order + tmpStops.size();
                items.add(tmpStretch);
            }
        }
    }

    /**
     * Leaves every string null and items empty; parseGeoJson fills start, end and transportType
     * but not name, shortName, longName or descriptionURL.
     */
    public TransportLine() {
    }

    /**
     * Manté la informació d'una parada
     *
     */
    public static class RouteStop extends RouteItem {
        public Point point;
        public String name;
        public String number;
        public ArrayList otherLines;

        /**
         * pos becomes the stop's order, which must later index the stop array; the number is kept
         * as text and parsed only when the label is built.
         */
        public RouteStop(int pos, String name, String number) {
            this.order = pos;
            this.name = name;
            this.number = number;
            this.otherLines = new ArrayList();
            this.type = LabelType.STOP;
        }


        /**
         * Keeps the raw geometry text and converts it from the given crs into the library's
         * internal projection. Any parse error, or a geometry that is not a Point, is swallowed,
         * so point stays at its previous value, null for a new stop.
         */
        public void loadGeometry(String geomDef, String crs) {
            super.geoJson = geomDef;
            GeoJSON geo = new GeoJSON();
            geo.setInternalProjection("EPSG:25830");
            try {
                this.point = (Point) geo.parseGeometry(new JSONObject(geomDef), crs);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Manté la informació d'un tram del recorregut
     *
     */
    public static class RouteStretch extends RouteItem {
        public String label;
        public LineString line;
        public RouteStretch(int pos, String label) {
            this.order = pos;
            this.type = LabelType.TEXT;
            this.label = label;
        }

        /**
         * Works like the stop version but expects a LineString. A failure leaves line unset while
         * geoJson still holds the text.
         */
        public void loadGeometry(String geomDef, String crs) {
            super.geoJson = geomDef;
            GeoJSON geo = new GeoJSON();
            geo.setInternalProjection("EPSG:25830");
            try {
                this.line = (LineString) geo.parseGeometry(new JSONObject(geomDef), crs);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Generalemts s'utilitza per declarar elements de un recorregut
     * i serveix per agrupar els elements
     *
     */
    public static class RouteItem {
        public int order;
        public String geoJson;
        public LabelType type;
        public TextView view = null;
        public boolean stop = false;
        public boolean visible = false;
        public FeatureStyle style;

        public RouteItem() {
        }
    }
}
