/*
 * Parses a routing service's GeoJSON feature collection into styled map features and an ordered
 * list of route instruction steps. parse runs in one fixed order: it reads the CRS, checks the
 * root type, builds per-zoom size lists from resource arrays, turns each feature into a point or
 * line MapFeature keyed by its id in stagesById, collects warning ids, and then walks the stored
 * features in ascending id order. That last pass appends MapMarker steps to stages and attaches a
 * TextView label to each shown feature. Walking legs between transit events are summed and emitted
 * as a single summary step through createInfoStage. parse never clears stages, stagesById or
 * warningIds, so each call adds to what an earlier call left.
 */
package app.route;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import es.valnerix.rutometromultimodal.DialogHelper;
import es.valnerix.rutometromultimodal.R;
import util.DimenUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GeoJson Route.
 * Parses the route stages from a GeoJson feature collection.
 * Each path stage is represented by a MapFeature.
 *
 */
public class GeoJsonRoute {

	/* Route Query */
	public GeoAddress origin;
	/**
	 * The start feature takes origin.toString() as its address and the end feature takes
	 * destination.toString(), so both must be non-null before parse meets those feature types.
	 */
	public GeoAddress destination;
	public Calendar date;
	public int routeType;
	public List tags;

	/* Route Stages */
	public Hashtable stagesById;
	/**
	 * Instruction steps in route order, built only by the description pass of parse. Visible
	 * start, end, far-start, far-end, take, get-off, change, go-along and go-to features each add
	 * one step, and walking summaries are inserted between them. Stops and transport lines add
	 * labels only.
	 */
	public ArrayList stages;
	/**
	 * Integer ids read from the warnings array in the root properties; it stays empty when that
	 * array is absent.
	 */
	public ArrayList warningIds;

	/* Auxiliar */
	public boolean parsed;

	/* Text */
	public String text;

	/* Crs */
	public String crs;

	/* GeoJson */
	public String geoJson;

	/**
	 * Leaves the object ready for parse: empty collections, the default CRS and parsed set to
	 * false.
	 */
	public GeoJsonRoute (GeoAddress origin, GeoAddress destination, Calendar date, int routeType, List<String> tags) {
		this.origin = origin;
		this.destination = destination;
		this.date = date;
		this.routeType = routeType;
		this.tags = tags;
		this.parsed = false;
		this.text = new String();
		// Kept when the document's crs is not of EPSG type or carries a blank code. Each feature's
		// geometry is handed this value in setGeoJson.
		this.crs = "EPSG:25830";	/* Default CRS */
		this.stagesById = new Hashtable();
		this.stages = new ArrayList();
		this.warningIds = new ArrayList();
	}

	/**
	 * Builds a walking summary step with an empty action and data filled from a resource pattern.
	 * For example, legs of length 120 and time 90 plus length 80 and time 60 arrive as totalLength
	 * 200 and totalTime 150, so the data shows 200 and formatDuration(150).
	 */
	private MapMarker createInfoStage(Context context, int totalLength, int totalTime) {

		MapMarker stage = new MapMarker();

		stage.setAction("");
		String data = context.getString(R.string.routeStage_info_data);
		// Length is passed through as given in the features, while time goes through
		// DialogHelper.formatDuration before it fills the second slot of the pattern.
		data = String.format(data, totalLength, DialogHelper.formatDuration(totalTime));
		stage.setData(data);

		return stage;
	}

	/* Parsing method */
	public void parse(String container, Context context) throws Exception {

		// The raw input is stored before any parsing, so this field is already set even when the
		// text below turns out to be malformed and parse throws.
		this.geoJson = new String(container);
		// Malformed JSON throws JSONException here. Every failure in parse propagates to the
		// caller, because the method declares Exception and catches only the optional keys.
		JSONObject geoJson = new JSONObject(container);

		/* Crs */
		JSONObject jsonCrs = geoJson.getJSONObject(context.getString(R.string.constant_geojson_crs));
		// A crs member is required, since getJSONObject throws when it is missing. Only a type
		// that equals EPSG after trimming changes this.crs; any other type keeps the default.
		if ("EPSG".equals(jsonCrs.getString(context.getString(R.string.constant_geojson_type)).trim())) {
			JSONObject jsonCrsProperties = jsonCrs.getJSONObject(context.getString(R.string.constant_geojson_properties));
			String code = jsonCrsProperties.getString(context.getString(R.string.constant_geojson_code));
			// A blank code keeps the default. A code such as 25830 yields EPSG:25830.
			if ((code != null) && !code.trim().equals("")) {
				this.crs = "EPSG:"+code;
			}
		}

		/* Type */
		String type = geoJson.getString(context.getString(R.string.constant_geojson_type));
		// The root type must equal the feature-collection constant exactly. Otherwise a bare
		// Exception ends parse before any feature is read, though crs may already have been
		// updated.
		if (!context.getString(R.string.constant_geojson_featCollValue).equals(type)) {
			throw new Exception();
		}

		/* Feature Styles */
		int[] zoomLevels = context.getResources().getIntArray(R.array.resize_zoom_levels_list);
		// Each size array is converted from dp to pixels for the device by DimenUtil. zoomLevels
		// stays raw, because its values are zoom levels and not sizes.
		int[] typeStartEndHeight = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_start_end_height_list),context);
		int[] typeStartEndWidth = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_start_end_width_list),context);
		int[] typeStartEndSelectedHeight = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_start_end_selected_height_list),context);
		int[] typeStartEndSelectedWidth = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_start_end_selected_width_list),context);
		int[] typeTakeHeightArray = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_change_take_getoff_height_list),context);
		int[] typeTakeWidthArray = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_change_take_getoff_width_list),context);
		int[] typeTakeSelectedHeightArray = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_change_take_getoff_selected_height_list),context);
		int[] typeTakeSelectedWidthArray = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_change_take_getoff_selected_width_list),context);
		int[] typeStopHeight = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_stop_height_list),context);
		int[] typeStopWidth = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_stop_width_list),context);
		int[] typeStopSelectedHeight = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_stop_selected_height_list),context);
		int[] typeStopSelectedWidth = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_stop_selected_width_list),context);
		int[] typeAreaThick = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type1_line_thickness_list),context);
		int[] typeAreaSelThick = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type1_line_selected_thickness_list),context);
		int[] typeBoundsThick = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type2_line_thickness_list),context);
		int[] typeBoundsSelThick = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type2_line_selected_thickness_list),context);

		// Index i of every list below holds the value for the zoom level at index i of this list.
		// These list objects are shared by the style of every feature, so a change to one list
		// changes it for all features.
		ArrayList zoomStyleUpdateList = new ArrayList();
		ArrayList typeStartEndHeightList = new ArrayList();
		ArrayList typeStartEndWidthList = new ArrayList();
		ArrayList typeStartEndSelectedHeightList = new ArrayList();
		ArrayList typeStartEndSelectedWidthList = new ArrayList();
		ArrayList typeTakeHeightList = new ArrayList();
		ArrayList typeTakeWidthList = new ArrayList();
		ArrayList typeTakeSelectedHeightList = new ArrayList();
		ArrayList typeTakeSelectedWidthList = new ArrayList();
		ArrayList typeStopHeightList = new ArrayList();
		ArrayList typeStopWidthList = new ArrayList();
		ArrayList typeStopSelectedHeightList = new ArrayList();
		ArrayList typeStopSelectedWidthList = new ArrayList();
		ArrayList typeAreaThickList = new ArrayList();
		ArrayList typeAreaSelThickList = new ArrayList();
		ArrayList typeBoundsThickList = new ArrayList();
		ArrayList typeBoundsSelThickList = new ArrayList();

		// The loop is bounded by zoomLevels.length. Each size array must be at least that long or
		// an ArrayIndexOutOfBoundsException escapes, and any extra entries are ignored. The ints
		// are autoboxed to Integer as they are added.
		for (int i=0; i<zoomLevels.length; i++) {
			zoomStyleUpdateList.add(zoomLevels[i]);
			typeStartEndHeightList.add(typeStartEndHeight[i]);
			typeStartEndWidthList.add(typeStartEndWidth[i]);
			typeStartEndSelectedHeightList.add(typeStartEndSelectedHeight[i]);
			typeStartEndSelectedWidthList.add(typeStartEndSelectedWidth[i]);
			typeTakeHeightList.add(typeTakeHeightArray[i]);
			typeTakeWidthList.add(typeTakeWidthArray[i]);
			typeTakeSelectedHeightList.add(typeTakeSelectedHeightArray[i]);
			typeTakeSelectedWidthList.add(typeTakeSelectedWidthArray[i]);
			typeStopHeightList.add(typeStopHeight[i]);
			typeStopWidthList.add(typeStopWidth[i]);
			typeStopSelectedHeightList.add(typeStopSelectedHeight[i]);
			typeStopSelectedWidthList.add(typeStopSelectedWidth[i]);
			typeAreaThickList.add(typeAreaThick[i]);
			typeAreaSelThickList.add(typeAreaSelThick[i]);
			typeBoundsThickList.add(typeBoundsThick[i]);
			typeBoundsSelThickList.add(typeBoundsSelThick[i]);
		}

		/* Feature Collection */
		JSONArray features = geoJson.getJSONArray(context.getString(R.string.constant_geojson_features));
		// Features are read in array order, but later ordering comes only from their id values,
		// not from their position in the array.
		for (int i=0; i < features.length(); i++) {

			JSONObject feature = features.getJSONObject(i);
			JSONObject properties = feature.getJSONObject(context.getString(R.string.constant_geojson_properties));
			// The geometry is fetched with getString, which with org.json yields the JSON text of
			// the nested object. setGeoJson receives that text later.
			String geoJsonContainer = feature.getString(context.getString(R.string.constant_geojson_geometry));

			/* Route Features Types */
			String typeValue = properties.getString(context.getString(R.string.constant_routeKey_type));
			// A missing type or geometry aborts the whole parse. Features stored in stagesById on
			// earlier iterations stay there.
			if ((typeValue == null) || (geoJsonContainer == null)) {
				throw new Exception();
			}
			// A type value that matches no branch keeps this plain MapFeature. It still gets its id,
			// type and geometry, and it is stored like the others.
			MapFeature routeFeature = new MapFeature();

			// The transport type is read for every feature, start and end included, so the key
			// must be present on each one; a missing key throws JSONException. Branches that need
			// a real mode also reject a blank value.
			String transportType = properties.getString(context.getString(R.string.constant_routeKey_trType));

			// The type value is compared with resource constants in turn, and the first match
			// decides the subclass, flags and style.
			if (typeValue.equals(context.getString(R.string.constant_routeValue_start))) {

				/* Start Point */
				routeFeature = new MapFeature.DetailedPointFeature();
				routeFeature.visible = true;	/* Always visible */
				routeFeature.selected = true;
				// The start point shows the query origin rather than any address carried in the
				// feature properties.
				routeFeature.address = this.origin.toString();
				routeFeature.style = new FeatureStyle();
				routeFeature.style.setIcon(R.drawable.ic_start);
				routeFeature.style.setIconSelected(R.drawable.ic_start_selected);
				routeFeature.style.setIconPosition("TOP");
				routeFeature.style.setZoomStyleUpdateList(zoomStyleUpdateList);
				routeFeature.style.setHeightList(typeStartEndHeightList);
				routeFeature.style.setWidthList(typeStartEndWidthList);
				routeFeature.style.setSelectedHeightList(typeStartEndSelectedHeightList);
				routeFeature.style.setSelectedWidthList(typeStartEndSelectedWidthList);

			} else if (typeValue.equals(context.getString(R.string.constant_routeValue_end))) {

				/* Destination */
				routeFeature = new MapFeature.DetailedPointFeature();
				routeFeature.visible = true;	/* Always visible */
				routeFeature.selected = true;
				routeFeature.address = this.destination.toString();
				// accTime is optional for the end point. A missing or non-integer value becomes 0,
				// which later keeps the total-time line out of the end step.
				try {
					routeFeature.accTime = properties.getInt(context.getString(R.string.constant_routeKey_accTime));
				} catch (JSONException e) {
					routeFeature.accTime = 0;
				}
				routeFeature.style = new FeatureStyle();
				routeFeature.style.setIcon(R.drawable.ic_end);
				routeFeature.style.setIconSelected(R.drawable.ic_end_selected);
				routeFeature.style.setIconPosition("TOP");
				routeFeature.style.setZoomStyleUpdateList(zoomStyleUpdateList);
				routeFeature.style.setHeightList(typeStartEndHeightList);
				routeFeature.style.setWidthList(typeStartEndWidthList);
				routeFeature.style.setSelectedHeightList(typeStartEndSelectedHeightList);
				routeFeature.style.setSelectedWidthList(typeStartEndSelectedWidthList);

			} else if (typeValue.equals(context.getString(R.string.constant_routeValue_farStart))) {

				/* Walk stage at the start of the route */
				routeFeature = new MapFeature.DetailedPointFeature();
				routeFeature.visible = true;	/* Always visible */
				routeFeature.selected = true;
				// The far-start and far-end points take their address from the feature. It is
				// later substituted into the walk-from and walk-to sentences.
				routeFeature.address = properties.getString(context.getString(R.string.constant_routeKey_address));
				routeFeature.style = new FeatureStyle();
				routeFeature.style.setIcon(R.drawable.ic_pedestrian);
				routeFeature.style.setIconSelected(R.drawable.ic_pedestrian_selected);
				routeFeature.style.setIconPosition("CENTER");
				routeFeature.style.setZoomStyleUpdateList(zoomStyleUpdateList);
				routeFeature.style.setHeightList(typeStopHeightList);
				routeFeature.style.setWidthList(typeStopWidthList);
				routeFeature.style.setSelectedHeightList(typeStopSelectedHeightList);
				routeFeature.style.setSelectedWidthList(typeStopSelectedWidthList);

			} else if (typeValue.equals(context.getString(R.string.constant_routeValue_farEnd))) {

				/* Walk stage at the end of the route */
				routeFeature = new MapFeature.DetailedPointFeature();
				routeFeature.visible = true;	/* Always visible */
				routeFeature.selected = true;
				routeFeature.address = properties.getString(context.getString(R.string.constant_routeKey_address));
				routeFeature.style = new FeatureStyle();
				routeFeature.style.setIcon(R.drawable.ic_pedestrian);
				routeFeature.style.setIconSelected(R.drawable.ic_pedestrian_selected);
				routeFeature.style.setIconPosition("CENTER");
				routeFeature.style.setZoomStyleUpdateList(zoomStyleUpdateList);
				routeFeature.style.setHeightList(typeStopHeightList);
				routeFeature.style.setWidthList(typeStopWidthList);
				routeFeature.style.setSelectedHeightList(typeStopSelectedHeightList);
				routeFeature.style.setSelectedWidthList(typeStopSelectedWidthList);

			} else if (typeValue.equals(context.getString(R.string.constant_routeValue_approx))) {

				/* Approximation stage, drawn as a line */
				routeFeature = new MapFeature.LineFeature();
				// Approximation, unknown and platform lines are created with both flags false. The
				// description loop skips such features, so they get no step and no label.
				routeFeature.visible = false;
				routeFeature.selected = false;
				routeFeature.style = new FeatureStyle();
				// Color.parseColor reads #RRGGBB, so the alpha is full and the separate opacity
				// value carries the translucency.
				routeFeature.style.setColor(Color.parseColor("#0000FF"));
				routeFeature.style.setThickness(1);
				routeFeature.style.setOpacity(60);
				routeFeature.style.setSelectedColor(Color.parseColor("#000F0F"));
				routeFeature.style.setSelectedThickness(3);
				routeFeature.style.setSelectedOpacity(60);
				routeFeature.style.setZoomStyleUpdateList(zoomStyleUpdateList);
				routeFeature.style.setThicknessList(typeAreaThickList);
				routeFeature.style.setSelectedThicknessList(typeAreaSelThickList);

			} else if (typeValue.equals(context.getString(R.string.constant_routeValue_unknown))) {

				/* Feature that does not fulfill any defined type */
				routeFeature = new MapFeature.LineFeature();
				routeFeature.visible = false;
				routeFeature.selected = false;
				routeFeature.style = new FeatureStyle();
				routeFeature.style.setColor(Color.parseColor("#0000FF"));
				routeFeature.style.setThickness(3);
				routeFeature.style.setOpacity(50);
				routeFeature.style.setSelectedColor(Color.parseColor("#0000FF"));
				routeFeature.style.setSelectedThickness(3);
				routeFeature.style.setSelectedOpacity(50);
				routeFeature.style.setZoomStyleUpdateList(zoomStyleUpdateList);
				routeFeature.style.setThicknessList(typeAreaThickList);
				routeFeature.style.setSelectedThicknessList(typeAreaSelThickList);

			} else if (typeValue.equals(context.getString(R.string.constant_routeValue_platform))) {

				/* Bus stop platform */
				routeFeature = new MapFeature.LineFeature();
				routeFeature.visible = false;
				routeFeature.selected = false;
				routeFeature.style = new FeatureStyle();
				routeFeature.style.setColor(Color.parseColor("#0000FF"));
				routeFeature.style.setThickness(1);
				routeFeature.style.setOpacity(60);
				routeFeature.style.setSelectedColor(Color.parseColor("#0000FF"));
				routeFeature.style.setSelectedThickness(3);
				routeFeature.style.setSelectedOpacity(60);
				routeFeature.style.setZoomStyleUpdateList(zoomStyleUpdateList);
				routeFeature.style.setThicknessList(typeAreaThickList);
				routeFeature.style.setSelectedThicknessList(typeAreaSelThickList);

			} else if (typeValue.equals(context.getString(R.string.constant_routeValue_transport))) {

				/* Transport line path */
				routeFeature = new MapFeature.LineFeature();
				routeFeature.style = new FeatureStyle();
				routeFeature.visible = true;
				routeFeature.selected = false;
				// A transport line needs a non-blank mode. Bus, rural and tram choose a resource
				// colour, while any other mode keeps lineColor at 0, which as an ARGB int is fully
				// transparent.
				if (transportType == null || transportType.trim().equals("")) {
					throw new Exception();
				}
				int lineColor = 0;
				if (transportType.equals(context.getString(R.string.constant_transportType_bus))) {
					lineColor = Color.parseColor(context.getString(R.string.constant_color_bus));
				} else if (transportType.equals(context.getString(R.string.constant_transportType_rural))) {
					lineColor = Color.parseColor(context.getString(R.string.constant_color_CTAZ));
				} else if (transportType.equals(context.getString(R.string.constant_transportType_tram))) {
					lineColor = Color.parseColor(context.getString(R.string.constant_color_tram));
				}
				routeFeature.style.setColor(lineColor);
				routeFeature.style.setSelectedColor(lineColor);
				routeFeature.style.setThickness(5);
				routeFeature.style.setOpacity(90);
				routeFeature.style.setSelectedThickness(5);
				routeFeature.style.setSelectedOpacity(90);
				routeFeature.style.setZoomStyleUpdateList(zoomStyleUpdateList);
				routeFeature.style.setThicknessList(typeBoundsThickList);
				routeFeature.style.setSelectedThicknessList(typeBoundsSelThickList);
				((MapFeature.LineFeature)routeFeature).lineName = properties.getString(context.getString(R.string.constant_routeKey_line));
				((MapFeature.LineFeature)routeFeature).direction = properties.getString(context.getString(R.string.constant_routeKey_direction));

			} else if (typeValue.equals(context.getString(R.string.constant_routeValue_stop))) {

				/* Bus stop */
				routeFeature = new MapFeature.DetailedPointFeature();
				routeFeature.style = new FeatureStyle();
				routeFeature.visible = true;
				routeFeature.selected = false;
				// A stop with a mode other than bus, rural or tram is still stored, but its style
				// has no icon set.
				if (transportType == null || transportType.trim().equals("")) {
					throw new Exception();
				}
				if (transportType.equals(context.getString(R.string.constant_transportType_bus))) {
					routeFeature.style.setIcon(R.drawable.ic_bus_stop);
					routeFeature.style.setIconSelected(R.drawable.ic_bus_stop_selected);
				} else if (transportType.equals(context.getString(R.string.constant_transportType_rural))) {
					routeFeature.style.setIcon(R.drawable.ic_rural_stop);
					routeFeature.style.setIconSelected(R.drawable.ic_rural_stop_selected);
				} else if (transportType.equals(context.getString(R.string.constant_transportType_tram))) {
					routeFeature.style.setIcon(R.drawable.ic_tram_stop);
					routeFeature.style.setIconSelected(R.drawable.ic_tram_stop_selected);
				}
				routeFeature.style.setIconPosition("CENTER");
				routeFeature.style.setZoomStyleUpdateList(zoomStyleUpdateList);
				routeFeature.style.setHeightList(typeStopHeightList);
				routeFeature.style.setWidthList(typeStopWidthList);
				routeFeature.style.setSelectedHeightList(typeStopSelectedHeightList);
				routeFeature.style.setSelectedWidthList(typeStopSelectedWidthList);
				((MapFeature.DetailedPointFeature)routeFeature).post = properties.getString(context.getString(R.string.constant_routeKey_post));
				routeFeature.transportType = transportType;
				routeFeature.address = properties.getString(context.getString(R.string.constant_routeKey_address));

			} else if (typeValue.equals(context.getString(R.string.constant_routeValue_getoff))) {

				/* Gets off the bus/rural bus/tram */
				routeFeature = new MapFeature.DetailedPointFeature();
				routeFeature.visible = true;
				// Get-off, take and change points start selected, unlike stops, which start
				// visible but unselected.
				routeFeature.selected = true;
				routeFeature.style = new FeatureStyle();
				if (transportType == null || transportType.trim().equals("")) {
					throw new Exception();
				}
				if (transportType.equals(context.getString(R.string.constant_transportType_bus))) {
					routeFeature.style.setIcon(R.drawable.ic_getoff_bus);
					routeFeature.style.setIconSelected(R.drawable.ic_getoff_bus_selected);
				} else if (transportType.equals(context.getString(R.string.constant_transportType_rural))) {
					routeFeature.style.setIcon(R.drawable.ic_getoff_rural);
					routeFeature.style.setIconSelected(R.drawable.ic_getoff_rural_selected);
				} else if (transportType.equals(context.getString(R.string.constant_transportType_tram))) {
					routeFeature.style.setIcon(R.drawable.ic_getoff_tram);
					routeFeature.style.setIconSelected(R.drawable.ic_getoff_tram_selected);
				}
				routeFeature.style.setIconPosition("CENTER");
				routeFeature.style.setZoomStyleUpdateList(zoomStyleUpdateList);
				routeFeature.style.setHeightList(typeTakeHeightList);
				routeFeature.style.setWidthList(typeTakeWidthList);
				routeFeature.style.setSelectedHeightList(typeTakeSelectedHeightList);
				routeFeature.style.setSelectedWidthList(typeTakeSelectedWidthList);
				((MapFeature.DetailedPointFeature)routeFeature).line = properties.getString(context.getString(R.string.constant_routeKey_line));
				((MapFeature.DetailedPointFeature)routeFeature).post = properties.getString(context.getString(R.string.constant_routeKey_post));
				routeFeature.address = properties.getString(context.getString(R.string.constant_routeKey_address));
				// accTime is required on get-off points. Take and change steps read it back to
				// work out how long the ride lasts.
				routeFeature.accTime = properties.getInt(context.getString(R.string.constant_routeKey_accTime));

			} else if (typeValue.equals(context.getString(R.string.constant_routeValue_take))) {

				/* Takes the bus/rural bus/tram */
				routeFeature = new MapFeature.DetailedPointFeature();
				routeFeature.visible = true;
				routeFeature.selected = true;
				routeFeature.style = new FeatureStyle();
				if (transportType == null || transportType.trim().equals("")) {
					throw new Exception();
				}
				if (transportType.equals(context.getString(R.string.constant_transportType_bus))) {
					routeFeature.style.setIcon(R.drawable.ic_take_bus);
					routeFeature.style.setIconSelected(R.drawable.ic_take_bus_selected);
				} else if (transportType.equals(context.getString(R.string.constant_transportType_rural))) {
					routeFeature.style.setIcon(R.drawable.ic_take_rural);
					routeFeature.style.setIconSelected(R.drawable.ic_take_rural_selected);
				} else if (transportType.equals(context.getString(R.string.constant_transportType_tram))) {
					routeFeature.style.setIcon(R.drawable.ic_take_tram);
					routeFeature.style.setIconSelected(R.drawable.ic_take_tram_selected);
				}
				routeFeature.style.setIconPosition("CENTER");
				routeFeature.style.setZoomStyleUpdateList(zoomStyleUpdateList);
				routeFeature.style.setHeightList(typeTakeHeightList);
				routeFeature.style.setWidthList(typeTakeWidthList);
				routeFeature.style.setSelectedHeightList(typeTakeSelectedHeightList);
				routeFeature.style.setSelectedWidthList(typeTakeSelectedWidthList);
				((MapFeature.DetailedPointFeature)routeFeature).line = properties.getString(context.getString(R.string.constant_routeKey_line));
				((MapFeature.DetailedPointFeature)routeFeature).post = properties.getString(context.getString(R.string.constant_routeKey_post));
				((MapFeature.DetailedPointFeature)routeFeature).direction = properties.getString(context.getString(R.string.constant_routeKey_direction));
				// passTime is optional. A missing or non-integer value becomes -1, which the
				// description pass treats as unknown and so shows the wait as a duration instead
				// of a clock time.
				try {
					((MapFeature.DetailedPointFeature)routeFeature).passTime = properties.getInt(context.getString(R.string.constant_routeKey_passTime));
				} catch (JSONException e) {
					((MapFeature.DetailedPointFeature)routeFeature).passTime = -1;
				}
				// Every take point needs an address, and it appears both in the step data and in
				// the map label.
				routeFeature.address = properties.getString(context.getString(R.string.constant_routeKey_address));
				// The stage's time and its accumulated time are both required here, and a
				// missing key throws.
				routeFeature.time = properties.getInt(context.getString(R.string.constant_routeKey_time));
				routeFeature.accTime = properties.getInt(context.getString(R.string.constant_routeKey_accTime));

			} else if (typeValue.equals(context.getString(R.string.constant_routeValue_change))) {

				/* Gets off current bus and takes a different one */
				routeFeature = new MapFeature.DetailedPointFeature();
				routeFeature.visible = true;
				routeFeature.selected = true;
				routeFeature.style = new FeatureStyle();
				if (transportType == null || transportType.trim().equals("")) {
					throw new Exception();
				}
				if (transportType.equals(context.getString(R.string.constant_transportType_bus))) {
					routeFeature.style.setIcon(R.drawable.ic_change_bus);
					routeFeature.style.setIconSelected(R.drawable.ic_change_bus_selected);
				} else if (transportType.equals(context.getString(R.string.constant_transportType_rural))) {
					routeFeature.style.setIcon(R.drawable.ic_change_rural);
					routeFeature.style.setIconSelected(R.drawable.ic_change_rural_selected);
				} else if (transportType.equals(context.getString(R.string.constant_transportType_tram))) {
					routeFeature.style.setIcon(R.drawable.ic_take_tram);
					routeFeature.style.setIconSelected(R.drawable.ic_take_tram_selected);
				}
				routeFeature.style.setIconPosition("CENTER");
				routeFeature.style.setZoomStyleUpdateList(zoomStyleUpdateList);
				routeFeature.style.setHeightList(typeTakeHeightList);
				routeFeature.style.setWidthList(typeTakeWidthList);
				routeFeature.style.setSelectedHeightList(typeTakeSelectedHeightList);
				routeFeature.style.setSelectedWidthList(typeTakeSelectedWidthList);
				((MapFeature.DetailedPointFeature)routeFeature).line = properties.getString(context.getString(R.string.constant_routeKey_line));
				((MapFeature.DetailedPointFeature)routeFeature).oldLine = properties.getString(context.getString(R.string.constant_routeKey_oldLine));
				routeFeature.transportType = transportType;
				((MapFeature.DetailedPointFeature)routeFeature).post = properties.getString(context.getString(R.string.constant_routeKey_post));
				((MapFeature.DetailedPointFeature)routeFeature).direction = properties.getString(context.getString(R.string.constant_routeKey_direction));
				// Change points handle passTime the same way as take points, with -1 when it is
				// absent.
				try {
					((MapFeature.DetailedPointFeature)routeFeature).passTime = properties.getInt(context.getString(R.string.constant_routeKey_passTime));
				} catch (JSONException e) {
					((MapFeature.DetailedPointFeature)routeFeature).passTime = -1;
				}
				routeFeature.address = properties.getString(context.getString(R.string.constant_routeKey_address));
				routeFeature.time = properties.getInt(context.getString(R.string.constant_routeKey_time));
				routeFeature.accTime = properties.getInt(context.getString(R.string.constant_routeKey_accTime));

			} else if (typeValue.equals(context.getString(R.string.constant_routeValue_goalong))) {

				/* Go along the specified street */
				routeFeature = new MapFeature.LineFeature();
				// The street name fills the go-along sentence in the step action and in the line's
				// label.
				routeFeature.address = properties.getString(context.getString(R.string.constant_routeKey_address));
				// The description loop reads the length and walking time back from these
				// fields. Both keys are required, and a missing one throws and aborts the parse.
				routeFeature.length = properties.getInt(context.getString(R.string.constant_routeKey_length));
				routeFeature.time = properties.getInt(context.getString(R.string.constant_routeKey_time));
				routeFeature.visible = true;
				routeFeature.selected = true;
				routeFeature.style = new FeatureStyle();
				routeFeature.style.setColor(Color.parseColor("#0000FF"));
				routeFeature.style.setThickness(5);
				routeFeature.style.setOpacity(90);
				routeFeature.style.setSelectedColor(Color.parseColor("#0000FF"));
				routeFeature.style.setSelectedThickness(5);
				routeFeature.style.setSelectedOpacity(90);
				routeFeature.style.setZoomStyleUpdateList(zoomStyleUpdateList);
				routeFeature.style.setThicknessList(typeBoundsThickList);
				routeFeature.style.setSelectedThicknessList(typeBoundsSelThickList);

			} else if (typeValue.equals(context.getString(R.string.constant_routeValue_goto))) {

				/* Go to the specified position */
				routeFeature = new MapFeature.LineFeature();
				// Go-to legs carry the same required address, length and time as go-along legs and
				// feed the same walking totals.
				routeFeature.address = properties.getString(context.getString(R.string.constant_routeKey_address));
				routeFeature.length = properties.getInt(context.getString(R.string.constant_routeKey_length));
				routeFeature.time = properties.getInt(context.getString(R.string.constant_routeKey_time));
				routeFeature.visible = true;
				routeFeature.selected = true;
				routeFeature.style = new FeatureStyle();
				routeFeature.style.setColor(Color.parseColor("#0000FF"));
				routeFeature.style.setThickness(5);
				routeFeature.style.setOpacity(90);
				routeFeature.style.setSelectedColor(Color.parseColor("#0000FF"));
				routeFeature.style.setSelectedThickness(5);
				routeFeature.style.setSelectedOpacity(90);
				routeFeature.style.setZoomStyleUpdateList(zoomStyleUpdateList);
				routeFeature.style.setThicknessList(typeBoundsThickList);
				routeFeature.style.setSelectedThicknessList(typeBoundsSelThickList);

			}

			/* Common Features */
			routeFeature.id = properties.getInt(context.getString(R.string.constant_routeKey_id));
			// The description loop dispatches on type, so it must keep the raw type value.
			routeFeature.type = typeValue;
			// Every feature ends up holding the transport type, whatever its branch
			// set earlier. The description loop compares this value to choose icons and wording.
			routeFeature.transportType = transportType;
			// The geometry is interpreted in the CRS fixed at the top of parse, so the crs block
			// must run before this loop.
			routeFeature.setGeoJson(geoJsonContainer,this.crs);

			// The id is autoboxed as the key. A repeated id replaces the earlier feature, so only
			// the last feature with that id is kept and described.
			this.stagesById.put(routeFeature.id, routeFeature);
		}

		/* Warnings */
		try {
			// Warnings are optional. A missing root properties object or warnings array, or an
			// entry without an integer id, is swallowed by the catch below, and ids added before
			// the failing entry stay in warningIds.
			JSONObject propRoot = geoJson.getJSONObject(context.getString(R.string.constant_geojson_properties));
			JSONArray warningsArray = propRoot.getJSONArray(context.getString(R.string.constant_routeKey_warnings));
			for (int i=0; i<warningsArray.length(); i++) {
				JSONObject warning = warningsArray.getJSONObject(i);
				int warningId = warning.getInt(context.getString(R.string.constant_routeKey_id));
				this.warningIds.add(warningId);
			}
		} catch (JSONException e) { }

		/* Route Description */
		int totalLength = 0;
		// totalLength and totalTime sum the walking legs since the last reset, and goStages counts
		// those legs. Far-end and take points reset all three after emitting a summary.
		int totalTime = 0;
		int goStages = 0;
		// The TreeSet orders the Integer ids ascending, and that order is the order of the
		// instruction steps. Its tailSet is also used below to look ahead for the next get-off.
		TreeSet routeOrder = new TreeSet(this.stagesById.keySet());

		Iterator routeIterator = routeOrder.iterator();
		while (routeIterator.hasNext()) {

			Integer stageId = (Integer) routeIterator.next();
			MapFeature stage = (MapFeature) this.stagesById.get(stageId);

			// This skips every feature created with both flags false: the approximation, unknown
			// and platform lines.
			if (!stage.selected && !stage.visible) {
				continue;
			}
			// Point and line subclasses are described separately. A plain MapFeature, from an
			// unmatched type, falls through both tests and adds nothing.
			if (stage instanceof MapFeature.DetailedPointFeature) {

				MapFeature.DetailedPointFeature stageDetailedPoint = (MapFeature.DetailedPointFeature) stage;
				String text = new String();

				if (stageDetailedPoint.type.equals(context.getString(R.string.constant_routeValue_start))) {

					// The address in bold HTML serves as both the step action and the map label.
					// Html.fromHtml renders the tags for the TextView.
					text = "<b>"+stageDetailedPoint.address+"</b>";
					MapMarker userAction = new MapMarker();
					userAction.setIconId(R.drawable.ic_start);
					userAction.setAction(text);
					this.stages.add(userAction);
					stageDetailedPoint.labelType = LabelType.TEXT;
					stageDetailedPoint.textView = new TextView(context);
					stageDetailedPoint.textView.setTextColor(Color.BLACK);
					stageDetailedPoint.textView.setText(Html.fromHtml(text));

				} else if (stageDetailedPoint.type.equals(context.getString(R.string.constant_routeValue_end))) {

					// A summary is added only when more than one walking leg precedes this point,
					// because a single leg already shows its own length and time. For example,
					// legs of 100 with time 80 and of 50 with time 40 give goStages 2 and a
					// summary of 150 and formatDuration(120).
					if (goStages > 1) {
						this.stages.add(createInfoStage(context, totalLength, totalTime));
					}

					text = "<b>"+stageDetailedPoint.address+"</b>";
					String data = String.format(context.getString(R.string.routeStage_totalTime_data), DialogHelper.formatDuration(stageDetailedPoint.accTime));

					MapMarker userAction = new MapMarker();
					userAction.setIconId(R.drawable.ic_end);
					userAction.setAction(text);
					// An end point whose accTime stayed 0 shows only its address, with no
					// total-time data.
					if (stageDetailedPoint.accTime > 0) {
						userAction.setData(data);
					}
					this.stages.add(userAction);
					stageDetailedPoint.labelType = LabelType.TEXT;
					stageDetailedPoint.textView = new TextView(context);
					stageDetailedPoint.textView.setTextColor(Color.BLACK);
					stageDetailedPoint.textView.setText(Html.fromHtml(text));

				} else if (stageDetailedPoint.type.equals(context.getString(R.string.constant_routeValue_farStart))) {

					MapMarker userAction = new MapMarker();
					userAction.setIconId(R.drawable.ic_pedestrian);
					String action = String.format(context.getString(R.string.routeStage_farStart_action), stageDetailedPoint.address);
					userAction.setAction(action);
					this.stages.add(userAction);
					// Far-start and far-end labels use the ICON label type, while start and end
					// use TEXT.
					stageDetailedPoint.labelType = LabelType.ICON;
					stageDetailedPoint.textView = new TextView(context);
					stageDetailedPoint.textView.setTextColor(Color.BLACK);
					stageDetailedPoint.textView.setText(Html.fromHtml(action));

				} else if (stageDetailedPoint.type.equals(context.getString(R.string.constant_routeValue_farEnd))) {

					// Any pending walking summary is flushed before the far-end walk step, and the
					// counters are then cleared so later legs begin a new total.
					if (goStages > 1) {
						this.stages.add(createInfoStage(context, totalLength, totalTime));
					}
					totalTime = 0;
					totalLength = 0;
					goStages = 0;
					MapMarker userAction = new MapMarker();
					userAction.setIconId(R.drawable.ic_pedestrian);
					String action = String.format(context.getString(R.string.routeStage_farEnd_action), stageDetailedPoint.address);
					userAction.setAction(action);
					this.stages.add(userAction);
					stageDetailedPoint.labelType = LabelType.ICON;
					stageDetailedPoint.textView = new TextView(context);
					stageDetailedPoint.textView.setTextColor(Color.BLACK);
					stageDetailedPoint.textView.setText(Html.fromHtml(action));

				} else if (stageDetailedPoint.type.equals(context.getString(R.string.constant_routeValue_take))) {

					// Boarding closes the current walking section: its summary, if there were at
					// least two legs, is emitted before the take step, and then the counters
					// reset.
					if (goStages > 1) {
						this.stages.add(createInfoStage(context, totalLength, totalTime));
					}
					totalTime = 0;
					totalLength = 0;
					goStages = 0;
					MapMarker busAction = new MapMarker();
					String actionKind = new String();
					// transportType is non-null here because the take branch of the reading loop
					// threw on a blank one. An unknown mode leaves the icon unset and actionKind
					// empty.
					if (stageDetailedPoint.transportType.equals(context.getString(R.string.constant_transportType_bus))) {
						busAction.setIconId(R.drawable.ic_take_bus);
						actionKind = context.getString(R.string.routeStage_bus);
					} else if (stageDetailedPoint.transportType.equals(context.getString(R.string.constant_transportType_rural))) {
						busAction.setIconId(R.drawable.ic_take_rural);
						actionKind = context.getString(R.string.routeStage_rural);
					} else if (stageDetailedPoint.transportType.equals(context.getString(R.string.constant_transportType_tram))) {
						busAction.setIconId(R.drawable.ic_take_tram);
						actionKind = context.getString(R.string.routeStage_tram);
					}
					String action = String.format(context.getString(R.string.routeStage_take_action), actionKind, stageDetailedPoint.line);
					busAction.setAction(action);
					busAction.setAddress(stageDetailedPoint.address);
					busAction.setPost(stageDetailedPoint.post);
					busAction.setTransportType(stageDetailedPoint.transportType);
					busAction.setLine(stageDetailedPoint.line);
					/* Accumulated time of the next get off or change stage */
					int nextAccTime = 0;
					// tailSet(stageId+1) holds only ids greater than this one, so the ascending
					// scan stops at the first later get-off or change, including hidden ones, and
					// takes its accTime.
					Iterator activityIterator = routeOrder.tailSet(stageId+1).iterator();
					while (activityIterator.hasNext()) {
						Integer actId = (Integer) activityIterator.next();
						String nextType = ((MapFeature) this.stagesById.get(actId)).type;
						if (nextType.equals(context.getString(R.string.constant_routeValue_getoff)) || nextType.equals(context.getString(R.string.constant_routeValue_change))) {
							nextAccTime = ((MapFeature) this.stagesById.get(actId)).accTime;
							break;
						}
					}
					String data = new String();
					String busNumber = new String();
					try {
						// A positive integer post becomes a bracketed prefix such as (42). Zero,
						// negatives, non-numeric text and null, which makes parseInt throw
						// NumberFormatException, all give an empty prefix.
						int number = Integer.parseInt(stageDetailedPoint.post);
						if (number > 0) {
							busNumber = "("+number+")";
						}
					} catch (NumberFormatException e) {
						busNumber = "";
					}
					String orientation = stageDetailedPoint.direction;
					String orientDataTake = new String();
					String orientActionTake = new String();
					// A non-blank direction is formatted once and used twice: with a trailing
					// break in the step data, and with a leading break appended to the map label.
					if ((orientation != null) && !orientation.trim().equals("")) {
						String orientStr = String.format(context.getString(R.string.routeStage_direction), orientation);
						orientDataTake = orientStr + "<br />";
						orientActionTake = "<br />" + orientStr;
					}
					// With a known pass time the data shows that clock time. Otherwise it shows
					// the wait as a duration taken from the stage's time.
					if (stageDetailedPoint.passTime >= 0) {
						// The last slot is the ride duration, nextAccTime minus this accTime. For
						// example, a next get-off at 1500 and boarding at 900 give
						// formatDuration(600). When no later get-off or change exists, or its
						// accTime is 0, the slot shows N/D.
						data = context.getString(R.string.routeStage_take_data_passTime);
						data = String.format(data,
									busNumber,
									stageDetailedPoint.address,
									orientDataTake,
									DialogHelper.formatClock(stageDetailedPoint.passTime),
									(nextAccTime != 0) ? DialogHelper.formatDuration(nextAccTime - stageDetailedPoint.accTime) : "N/D");
					} else {
						// Without a pass time, the fourth slot holds this stage's own time
						// formatted as a duration instead of a clock time.
						data = context.getString(R.string.routeStage_take_data);
						data = String.format(data,
									busNumber,
									stageDetailedPoint.address,
									orientDataTake,
									DialogHelper.formatDuration(stageDetailedPoint.time),
									(nextAccTime != 0) ? DialogHelper.formatDuration(nextAccTime - stageDetailedPoint.accTime) : "N/D");
					}
					busAction.setData(data);
					this.stages.add(busAction);
					// Boarding and change labels use the STOP label type, and their text joins the
					// action, the post prefix, the bold address and the direction.
					stageDetailedPoint.labelType = LabelType.STOP;
					stageDetailedPoint.textView = new TextView(context);
					stageDetailedPoint.textView.setTextColor(Color.BLACK);
					stageDetailedPoint.textView.setText(Html.fromHtml(action+"<br />"+busNumber+" <b>"+stageDetailedPoint.address+"</b>"+orientActionTake));

				} else if (stageDetailedPoint.type.equals(context.getString(R.string.constant_routeValue_stop))) {

					// A stop adds no instruction step. Only its map label is built here, from the
					// post prefix and the bold address.
					String busNumber = new String();
					try {
						int number = Integer.parseInt(stageDetailedPoint.post);
						if (number > 0) {
							busNumber = "("+number+") ";
						}
					} catch (NumberFormatException e) {
						busNumber = "";
					}
					stageDetailedPoint.labelType = LabelType.ICON;
					stageDetailedPoint.textView = new TextView(context);
					stageDetailedPoint.textView.setTextColor(Color.BLACK);
					stageDetailedPoint.textView.setText(Html.fromHtml(busNumber+"<b>"+stageDetailedPoint.address+"</b>"));

				} else if (stageDetailedPoint.type.equals(context.getString(R.string.constant_routeValue_getoff))) {

					// Getting off leaves the walking counters untouched, so legs after it
					// accumulate until the next far-end, take or end point.
					MapMarker busAction = new MapMarker();
					String action = new String();
					// An unmatched mode leaves action empty and the icon unset, yet the step is
					// still added, with its data and a label that begins with a break.
					if (stageDetailedPoint.transportType.equals(context.getString(R.string.constant_transportType_bus))) {
						busAction.setIconId(R.drawable.ic_getoff_bus);
						action = String.format(context.getString(R.string.routeStage_getoff_action), context.getString(R.string.routeStage_bus), stageDetailedPoint.line);
						busAction.setAction(action);
					} else if (stageDetailedPoint.transportType.equals(context.getString(R.string.constant_transportType_rural))) {
						busAction.setIconId(R.drawable.ic_getoff_rural);
						action = String.format(context.getString(R.string.routeStage_getoff_action), context.getString(R.string.routeStage_rural), stageDetailedPoint.line);
						busAction.setAction(action);
					} else if (stageDetailedPoint.transportType.equals(context.getString(R.string.constant_transportType_tram))) {
						busAction.setIconId(R.drawable.ic_getoff_tram);
						action = String.format(context.getString(R.string.routeStage_getoff_action), context.getString(R.string.routeStage_tram), stageDetailedPoint.line);
						busAction.setAction(action);
					}
					String busNumber = new String();
					try {
						int number = Integer.parseInt(stageDetailedPoint.post);
						if (number > 0) {
							busNumber = "("+number+") ";
						}
					} catch (NumberFormatException e) {
						busNumber = "";
					}
					// The get-off data shows only the post prefix and the address, with no timing.
					String data = String.format(context.getString(R.string.routeStage_getoff_data), busNumber, stageDetailedPoint.address);
					busAction.setData(data);
					this.stages.add(busAction);
					stageDetailedPoint.labelType = LabelType.ICON;
					stageDetailedPoint.textView = new TextView(context);
					stageDetailedPoint.textView.setTextColor(Color.BLACK);
					stageDetailedPoint.textView.setText(Html.fromHtml(action+"<br />"+busNumber+" <b>"+stageDetailedPoint.address+"</b>"));

				} else if (stageDetailedPoint.type.equals(context.getString(R.string.constant_routeValue_change))) {

					// A change does not reset the walking counters, unlike take.
					MapMarker busAction = new MapMarker();
					String actionKind = new String();
					if (stageDetailedPoint.transportType.equals(context.getString(R.string.constant_transportType_bus))) {
						busAction.setIconId(R.drawable.ic_change_bus);
						actionKind = context.getString(R.string.routeStage_bus);
					} else if (stageDetailedPoint.transportType.equals(context.getString(R.string.constant_transportType_rural))) {
						busAction.setIconId(R.drawable.ic_change_rural);
						actionKind = context.getString(R.string.routeStage_rural);
					} else if (stageDetailedPoint.transportType.equals(context.getString(R.string.constant_transportType_tram))) {
						busAction.setIconId(R.drawable.ic_take_tram);
						actionKind = context.getString(R.string.routeStage_tram);
					}
					String action = String.format(context.getString(R.string.routeStage_change_action), actionKind, stageDetailedPoint.line);
					busAction.setAction(action);
					/* Accumulated time of the next get off or change stage */
					int nextAccTime = 0;
					// This is the same forward lookup as for take: the first later get-off or
					// change supplies the accTime used for this ride's duration.
					Iterator activityIterator = routeOrder.tailSet(stageId+1).iterator();
					while (activityIterator.hasNext()) {
						Integer actId = (Integer) activityIterator.next();
						String nextType = ((MapFeature) this.stagesById.get(actId)).type;
						if (nextType.equals(context.getString(R.string.constant_routeValue_getoff)) || nextType.equals(context.getString(R.string.constant_routeValue_change))) {
							nextAccTime = ((MapFeature) this.stagesById.get(actId)).accTime;
							break;
						}
					}
					String busNumber = new String();
					try {
						int number = Integer.parseInt(stageDetailedPoint.post);
						if (number > 0) {
							busNumber = "("+number+") ";
						}
					} catch (NumberFormatException e) {
						busNumber = "";
					}
					String orientation = stageDetailedPoint.direction;
					String orientDataChange = new String();
					String orientActionChange = new String();
					if ((orientation != null) && !orientation.trim().equals("")) {
						String orientStr = String.format(context.getString(R.string.routeStage_direction), orientation);
						orientDataChange = orientStr + "<br />";
						orientActionChange = "<br />" + orientStr;
					}
					// Change steps always use the duration pattern, with this stage's time in the
					// fourth slot and the same ride-duration or N/D rule as take.
					String data = String.format(context.getString(R.string.routeStage_take_data),
							busNumber,
							stageDetailedPoint.address,
							orientDataChange,
							DialogHelper.formatDuration(stageDetailedPoint.time),
							(nextAccTime != 0) ? DialogHelper.formatDuration(nextAccTime - stageDetailedPoint.accTime) : "N/D");
					busAction.setData(data);
					busAction.setAddress(stageDetailedPoint.address);
					busAction.setPost(stageDetailedPoint.post);
					busAction.setTransportType(stageDetailedPoint.transportType);
					busAction.setLine(stageDetailedPoint.line);
					this.stages.add(busAction);
					stageDetailedPoint.labelType = LabelType.STOP;
					stageDetailedPoint.textView = new TextView(context);
					stageDetailedPoint.textView.setTextColor(Color.BLACK);
					stageDetailedPoint.textView.setText(Html.fromHtml(action+"<br />"+busNumber+" <b>"+stageDetailedPoint.address+"</b>"+orientActionChange));
				}

			} else if (stage instanceof MapFeature.LineFeature) {

				MapFeature.LineFeature stageLinear = (MapFeature.LineFeature) stage;
				String text = new String();

				// A transport line gets a centred label with the line name and the optional
				// direction on a second line, but no instruction step, and it leaves the walking
				// totals unchanged.
				if (stageLinear.type.equals(context.getString(R.string.constant_routeValue_transport))) {

					text = String.format(context.getString(R.string.routeStage_line), stageLinear.lineName);
					String orientation = stageLinear.direction;
					String orientText = new String();
					if ((orientation != null) && !orientation.trim().equals("")) {
						orientText = String.format(context.getString(R.string.routeStage_direction), orientation);
						orientText = "<br />" + orientText;
					}
					stageLinear.labelType = LabelType.TEXT;
					stageLinear.textView = new TextView(context);
					stageLinear.textView.setGravity(Gravity.CENTER);
					stageLinear.textView.setTextColor(Color.BLACK);
					stageLinear.textView.setText(Html.fromHtml(text+orientText));

				} else if (stageLinear.type.equals(context.getString(R.string.constant_routeValue_goalong))) {

					// The length and time of go along and go to features, as set when the features
					// are read, both feed the running walk totals.
					goStages += 1;
					totalLength += stageLinear.length;
					totalTime += stageLinear.time;

					// Each walking leg also gets its own step, whose data shows that leg's length
					// and formatted time alongside the running totals.
					MapMarker walkAction = new MapMarker();
					walkAction.setIconId(R.drawable.ic_pedestrian);
					text = String.format(context.getString(R.string.routeStage_goalong_action), stageLinear.address);
					walkAction.setAction(text);
					String data = String.format(context.getString(R.string.routeStage_go_data), stageLinear.length, DialogHelper.formatDuration(stageLinear.time));
					walkAction.setData(data);
					this.stages.add(walkAction);
					stageLinear.labelType = LabelType.TEXT;
					stageLinear.textView = new TextView(context);
					stageLinear.textView.setGravity(Gravity.CENTER);
					stageLinear.textView.setTextColor(Color.BLACK);
					stageLinear.textView.setText(Html.fromHtml(text));

				} else if (stageLinear.type.equals(context.getString(R.string.constant_routeValue_goto))) {

					// Go-to legs count toward goStages exactly as go-along legs do, so two go-to
					// legs alone are enough to trigger a summary.
					goStages += 1;
					totalLength += stageLinear.length;
					totalTime += stageLinear.time;

					MapMarker walkAction = new MapMarker();
					walkAction.setIconId(R.drawable.ic_pedestrian);
					text = String.format(context.getString(R.string.routeStage_goto_action), stageLinear.address);
					walkAction.setAction(text);
					String data = String.format(context.getString(R.string.routeStage_go_data), stageLinear.length, DialogHelper.formatDuration(stageLinear.time));
					walkAction.setData(data);
					this.stages.add(walkAction);
					stageLinear.labelType = LabelType.TEXT;
					stageLinear.textView = new TextView(context);
					stageLinear.textView.setGravity(Gravity.CENTER);
					stageLinear.textView.setTextColor(Color.BLACK);
					stageLinear.textView.setText(Html.fromHtml(text));
				}
			}
		}
	}
}
