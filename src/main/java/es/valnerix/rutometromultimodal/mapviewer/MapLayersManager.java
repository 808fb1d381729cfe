package es.valnerix.rutometromultimodal.mapviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.control.ViewSelector;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.PointRadius;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import es.valnerix.rutometromultimodal.R;
import es.valnerix.rutometromultimodal.DialogHelper;

import geojson.FeatureCollection;
import geojson.GeoJSONException;
import geojson.GeoJSONFactory;
import geojson.GeoJSONFeature;
import geojson.GeoJSONObject;

import app.route.MapFeature.DetailedPointFeature;
import app.route.MapFeature.LineFeature;
import app.route.MapFeature.PointFeature;
import app.route.TransportLine.RouteStop;
import app.route.TransportLine.RouteStretch;
import app.route.TransportLine.StopInfo;
import app.route.LabelType;
import app.route.ViewState;

import util.DimenUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MapLayersManager {

	/**
	 * Chooses which of the two ViewSelector instances given to the constructor
	 * activateViewSelector activates.
	 */
	public enum ViewSelectorType {
		IDEZAR, GOOGLE
	}

	/**
	 * True only for the nine fixed layer names of this class; the style handler uses it to ignore
	 * zoom changes on any other layer. Because && binds tighter than ||, each clause is its own
	 * null check plus a name match, so a null name gives false.
	 */
	private boolean isVisibleLayer(Layer l) {
		String lN = l.getName();

		if ((lN != null) && (lN.compareTo(layerRoutes) == 0) || (lN != null) && (lN.compareTo(closeBusStops) == 0) || (lN != null) && (lN.compareTo(closeTramwayStops) == 0) || (lN != null) && (lN.compareTo(layerRequestStopsCenter) == 0) || (lN != null) && (lN.compareTo(layerAffections) == 0) || (lN != null) && (lN.compareTo(layerTrafficCuts) == 0) || (lN != null) && (lN.compareTo(layerPublicTransport) == 0) || (lN != null) && (lN.compareTo(layerTransportLines) == 0) || (lN != null) && (lN.compareTo(layerUserLocation) == 0)) {
			return true;
		}

		return false;
	}

	private AppInterface appInterface;
	/**
	 * Set by the bus listener when its request yields no usable data. Together with the three
	 * sibling flags it decides when closeStopList is sorted, which error text is shown and what
	 * setStopsLoaded receives. It is cleared only by resetCloseStops.
	 */
	private boolean closeBusStopsFailed = false;

	// Load stops in close stops mode
	private boolean closeBusStopsLoaded = false;

	private boolean closeTramwayStopsFailed = false;
	private boolean closeTramwayStopsLoaded = false;
	/**
	 * Position last passed to showCloseStopsRadius. addCloseStopEntry measures each stop's
	 * distance from it, so it must be set before stop responses are parsed; otherwise the clone
	 * call there fails on null.
	 */
	Coordinates closeStopsPositionRequested = null;
	/**
	 * Stops gathered from both close-stop layers. resetCloseStops creates or empties it,
	 * addCloseStopEntry appends to it and sortCloseStops reorders it in place; getCloseStopList
	 * hands out this same list object.
	 */
	List<StopInfo> closeStopList = null;
	// Disabled
	private boolean disabled = false;

	/**
	 * Request thread built by loadRequestLayer and started by loadAffections.
	 * cancelAffectionsRequest interrupts it and sets it to null, so the next load builds a fresh
	 * one.
	 */
	private DialogHelper.HttpGetThread affectionsRequest;
	/**
	 * Set by the request-layer listener after the affections GeoJSON is added to the map. Once it
	 * is true, loadAffections neither clears the layer nor starts a request; nothing in this class
	 * sets it back to false.
	 */
	private boolean affectionsLoaded = false;
	private boolean trafficCutsLoaded = false;
	private boolean publicTransportLoaded = false;

	// Create layer names
	private ArrayList createdLayerNames = new ArrayList();
	/**
	 * Index of the selected feature in the main layer, or -1 for none. getFeatureSelectedId uses
	 * it only when selectedFeature is null, and setFeatureSelectedIndex clears selectedFeature
	 * whenever it writes this value.
	 */
	private int featureSelectedIndex = -1;
	/**
	 * Selection held as an object instead of an index. The touch listener sets it for ids of the
	 * form layer_id, and setSelectedFeature unselects the previous object before replacing it.
	 */
	private Feature selectedFeature = null;

	String alignment = "TOP";
	String selectedAlignment = "TOP";
	private ArrayList layerList = null;
	HashMap layerMap = null;
	HashMap valueMap = null;

	// Basic layers names
	private final String layerRequestStopsCenter = "requestStopsCenter";

	/**
	 * Layer names for the two close-stop requests. The parse and result callbacks compare their
	 * layer argument with these names, ignoring case, to tell bus data from tramway data.
	 */
	private final String closeBusStops = "closeBusStops";
	private final String closeTramwayStops = "closeTramwayStops";

	/**
	 * Layer that receives every feature from addRoutePoint, addRouteDetailedPoint and
	 * addRouteLine.
	 */
	private final String layerRoutes = "routes";

	private final String layerAffections = "affections";

	/**
	 * Layer that receives addTransportLinePoint and addTransportLineLine features. When it is the
	 * main layer and the current feature is not navigable, next/previous navigation uses a
	 * nearest-feature search instead of list order.
	 */
	private final String layerTransportLines = "transport_lines";

	private final String layerTrafficCuts = "traficcuts";

	private final String layerPublicTransport = "publictransport";

	// Interface used to change to bitmap for selected, deselected and transparent
	// points, based on a resource name
	public interface PoiIconFactory {
	}

	// Services the map layers manager needs from the application
	public interface AppInterface {
		TextView findTextView(String featureId);

		/**
		 * cacheBitmap and getCachedBitmap form a bitmap cache keyed by drawable resource id. Every
		 * icon load here asks getCachedBitmap first and, on null, decodes the resource and stores
		 * the result through cacheBitmap.
		 */
		void cacheBitmap(int resourceId, Bitmap bitmap);

		LabelType getLabelType(String featureId);

		/**
		 * Called by the touch listener with the integer parsed from a touched feature id that
		 * contains no underscore.
		 */
		void selectCloseStop(int index);

		Integer getIconId(String featureId);

		/**
		 * Called when the close-stops progress dialog is cancelled, after both stop requests have
		 * been interrupted.
		 */
		void onCloseStopsCancelled();

		/**
		 * Receives FALSE when both stop requests fail or no position was given, and TRUE when one
		 * request fails and the other loads. When both load, it receives whether closeStopList
		 * holds any stop.
		 */
		void setStopsLoaded(Boolean loaded);

		/**
		 * Buttons and their layout properties are matched by index; bringButtonsToFront applies
		 * the properties only when both lists have the same size.
		 */
		ArrayList<ImageButton> getAppMapButtons();

		ArrayList<NameValueList> getAppMapButtonsProperties();

		Resources getAppResources();

		ViewSelectorType getBaseLayer();

		/**
		 * Name of the layer used for next/previous navigation, zoomToMainLayer, clearMainLayer and
		 * index-based selection.
		 */
		String getMapMainLayer();

		/**
		 * The viewer's onFeatureTouched is called for each point feature whose icons are rebuilt
		 * on a zoom change.
		 */
		MapViewer getMapViewerReference();

		PoiIconFactory getPoiIconFactory();

		Bitmap getCachedBitmap(int resourceId);

		void openStopWaitTimes(int featureIndex, String layerName);
	}

	/**
	 * Name of the user location marker's layer. On zoom changes, points on this layer get only
	 * their normal icon rebuilt, not a selected icon.
	 */
	private final String layerUserLocation = "userLocation";

	// Map components
	private Facade mapFacade;

	// View selectors
	private ViewSelector idezarViewSelector;
	private ViewSelector googleViewSelector;
	/**
	 * Created lazily by showUserLocationAt; after that it is only hidden or shown again, never
	 * replaced.
	 */
	private UserLocationMarker userLocation;
	/**
	 * Plays the role of affectionsRequest for the traffic cuts layer.
	 */
	private DialogHelper.HttpGetThread trafficCutsRequest;
	/**
	 * Plays the role of affectionsRequest for the public transport layer.
	 */
	private DialogHelper.HttpGetThread publicTransportRequest;
	/**
	 * Stop request threads that startCloseStopsLoad builds for the current position.
	 * resetCloseStops and the progress dialog's cancel listener interrupt them.
	 */
	private DialogHelper.HttpGetThread closeBusStopsRequest, closeTramwayStopsRequest;
	/**
	 * Records a parsed stop in closeStopList with its distance from closeStopsPositionRequested,
	 * and also stores that distance on the feature as stopDistance. Both points are brought into
	 * EPSG:25830 before distanceTo is called, so the distance is always measured in that
	 * projection whatever the input projections are. A feature with no geometry or no centroid
	 * gets distance 0.0 and therefore sorts among the nearest.
	 */
	private void addCloseStopEntry(Feature feature) {
		Point p = null;
		if (feature.getGeometry() != null) {
			p = feature.getGeometry().getCentroid();
		}
		Double distance = 0.0;
		if (p != null) {
			String projection = p.getProjection();
			if (!projection.equals("EPSG:25830")) {
				p.changeProjection("EPSG:25830");
			}
			// Reprojection is done on a clone, so the stored request position keeps its own
			// projection for the next stop.
			Coordinates positionPoint = closeStopsPositionRequested.clone();
			if (!positionPoint.getProjection().equals("EPSG:25830")) {
				positionPoint.changeProjection("EPSG:25830");
			}
			Point position = new Point(positionPoint);
			distance = p.distanceTo(position);
		}
		feature.setAttribute("stopDistance", distance);
		// The add happens while holding the list's own monitor.
		synchronized (closeStopList) {
			closeStopList.add(new StopInfo((String)feature.getAttributeValue("stopName"), (String)feature.getAttributeValue("postId"), (String)feature.getAttributeValue("linesOnPost"), (String)feature.getAttributeValue("transportType"), distance));
		}
	}

	/**
	 * Sets the stroke width for zoom step index on every style of the feature, then on its
	 * selected style when the second list also covers that index. Example: with thickness1
	 * [2,4,6], thickness2 [4,6,8] and index 1, all styles get width 4 and the selected style gets
	 * 6; index 3 changes nothing because it lies past the end of thickness1. The selected list is
	 * read only when the normal list covers the index.
	 */
	private void applyLineThickness(Feature feature, int index, ArrayList thickness1, ArrayList thickness2) {

		if (thickness1 != null) {
			if (index < thickness1.size()) {
				for (int j = 0; j < feature.getNumStyles(); j++) {
					feature.getStyle(j).setStrokeWidth((Integer)thickness1.get(index));
				}

				// Selected style?
				if (thickness2 != null) {
					if (index < thickness2.size()) {
						feature.getSelectedStyle().setStrokeWidth((Integer)thickness2.get(index));
					}
				}
			}

		}
	}

	/**
	 * Apply the marker position and offset of the stop feature to its marker
	 */
	private void applyStopMarkerOffset(Marker m, Feature f) {
		if (f.getAttributeValue("iconposition") != null) {
			m.setMarkerPosition((String)f.getAttributeValue("iconposition"));
		}

		// The position keyword is applied first, then a gravity point built from both offsets. A
		// missing offset counts as 0, so iconoffsettop 5 alone gives Pixel(0, 5), with left as x
		// and top as y.
		if ((f.getAttributeValue("iconoffsettop") != null) || (f.getAttributeValue("iconoffsetleft") != null)) {
			int offsetTop = f.getAttributeValue("iconoffsettop") != null ? ((Integer)f.getAttributeValue("iconoffsettop")).intValue() : 0;
			int offsetLeft = f.getAttributeValue("iconoffsetleft") != null ? ((Integer)f.getAttributeValue("iconoffsetleft")).intValue() : 0;

			m.setGravityPoint(new Pixel(offsetLeft, offsetTop));
		}
	}

	/**
	 * Apply the marker position and offset of the stop feature to its selected marker
	 */
	private void applySelectedStopMarkerOffset(Marker m, Feature f) {
		if (f.getAttributeValue("iconposition") != null) {
			m.setMarkerPosition((String)f.getAttributeValue("iconposition"));
		}

		// Same rules as applyStopMarkerOffset. The selected marker is a separate Marker, so it
		// needs its own position and gravity point.
		if ((f.getAttributeValue("iconoffsettop") != null) || (f.getAttributeValue("iconoffsetleft") != null)) {
			int offsetTop = f.getAttributeValue("iconoffsettop") != null ? ((Integer)f.getAttributeValue("iconoffsettop")).intValue() : 0;
			int offsetLeft = f.getAttributeValue("iconoffsetleft") != null ? ((Integer)f.getAttributeValue("iconoffsetleft")).intValue() : 0;

			m.setGravityPoint(new Pixel(offsetLeft, offsetTop));
		}
	}

	// Map style handler
	Vector.StyleHandler styleHandler = new Vector.StyleHandler() {

		// Called for a layer when the view level changes. It returns at once for a null layer or
		// when both levels are negative. For each feature it picks the zoom step with
		// getZoomStyleIndex, then either resizes line strokes or rebuilds the point markers at
		// that step's sizes.
		@Override
		public void changeStyleForNewResolution(Vector l, int oldlevel, int newlevel) {
			if (l == null) {
				return;
			}

			if ((oldlevel < 0) && (newlevel < 0)) {
				return;
			}

			/**
			 * MODE: style changes for line or point layers
			 */

			// Relocate all features based on the new view level
			HashMap markers = new java.util.HashMap();

			Context context = l.getMap().getContext();

			int title = getLayerTitleResId(l.getName());

			if (title != -1) {
				context.getString(title);
			}

			String name = l.getName();

			// True for every named layer except the user location one; only features on those
			// layers get a rebuilt selected icon below.
			boolean isPoint = isNotUserLocation(name);

			// Icon factory for the layer
			getLayerIconFactory(name);

			// Each feature is handled inside its own try. A failure on one feature, such as a
			// missing icon attribute making getIconId throw, is printed and the loop moves on to
			// the next feature.
			for (int i = 0; i < l.getNumFeatures(); i++) {
				try {
					Feature f = l.getFeature(i);
					// A negative index means the feature has no zoomstyleupdatelist (-2) or an
					// empty one (-1); such features are left untouched.
					int styleIndex = getZoomStyleIndex(f);

					if (styleIndex >= 0) {
						// Lines and polygons change only their stroke width. Every other geometry,
						// including a null one, is handled as a point.
						if ((f.getGeometry() != null) && (f.getGeometry().isLineType() || (f.getGeometry().getType().compareTo("Polygon") == 0))) {

							/* Style for geometries */
							// Change line thickness style
							applyLineThickness(f, styleIndex, (ArrayList)f.getAttributeValue("thicknesslist"), (ArrayList)f.getAttributeValue("selectedthicknesslist"));

						} else {

							/* Style for points */

							// Icon, sized for the feature's own index at the current zoom, as lines are
							int[] sizes = getIconSizes(f, styleIndex);

							// Icon for the layer
							int iconId = getIconId(f);

							// All layers assigned icons
							if (iconId >= 0) {
								// sizes holds [height, width, selected height, selected width],
								// read at list position styleIndex. A width of 0 means the feature
								// has no size entry there, and its marker is left as it was.
								if (sizes[1] > 0) {
									// markers is local to this call. Within one zoom change, all
									// features that share an icon id get the same Marker object,
									// sized and offset from the first such feature; the selected
									// marker below is built separately for each feature.
									Marker m;

									// Reuse an existing marker instance?
									if (markers.containsKey(iconId)) {
										m = (Marker)markers.get(iconId);
									} else {
										Bitmap bmp;
										bmp = getAppInterface().getCachedBitmap(iconId);

										if (bmp == null) {
											bmp = BitmapFactory.decodeResource(context.getResources(), iconId);

											getAppInterface().cacheBitmap(iconId, bmp);
										}

										m = new Marker(bmp);
										int realWidth = m.getGraphic().getWidth();
										// The bitmap is scaled only when the wanted width differs
										// from its width by more than one pixel. Height keeps the
										// bitmap's aspect ratio, and the height lists are not
										// used: a bitmap 40 wide and 60 high scaled to width 20
										// gets height 60 * (20 / 40) = 30, while a square bitmap
										// takes the new width as its height.
										if (Math.abs(sizes[1] - realWidth) > 1) {
											int newHeight;
											int realHeight = m.getGraphic().getHeight();
											if (realHeight == realWidth) {
												newHeight = sizes[1];
											} else {
												newHeight = (int)(realHeight * ((float)sizes[1] / realWidth));
											}

											Bitmap resizedBitmap = Bitmap.createScaledBitmap(m.getGraphic(), sizes[1], newHeight, true);
											m.setBitmap(resizedBitmap, true);
										}
										applyStopMarkerOffset(m, f);

										markers.put(iconId, m);
									}

									f.setIconImage(m);

									// Width for the selected version
									int selectedWidth = sizes[3];

									if (isPoint) {
										// Selected icon
										iconId = getSelectedIconId(f);

										// gW comes from selectedwidthlist at the same step and is
										// 0 when that list is missing. In that case |0 -
										// realWidth| > 1 holds for any bitmap wider than one
										// pixel, and Bitmap.createScaledBitmap rejects a zero
										// width, so the feature ends in the catch below.
										int gW = selectedWidth;

										Bitmap bmp;
										bmp = getAppInterface().getCachedBitmap(iconId);

										if (bmp == null) {
											bmp = BitmapFactory.decodeResource(context.getResources(), iconId);

											getAppInterface().cacheBitmap(iconId, bmp);
										}

										Marker m2 = new Marker(bmp);
										int realWidth = m2.getGraphic().getWidth();
										if (Math.abs(gW - realWidth) > 1) {
											int newHeight;
											int realHeight = m2.getGraphic().getHeight();
											if (realHeight == realWidth) {
												newHeight = gW;
											} else {
												newHeight = (int)(realHeight * ((float)gW / realWidth));
											}

											Bitmap resizedBitmap = Bitmap.createScaledBitmap(m2.getGraphic(), gW, newHeight, true);
											m2.setBitmap(resizedBitmap, true);
										}
										applySelectedStopMarkerOffset(m2, f);

										f.setSelectedIconImage(m2);
									}

									// Refresh maptip
									if ((f.isSelected()) && (f.getMapTip() != null))
										f.updateMaptip();

									// Notify the map viewer about the updated feature
									(getAppInterface().getMapViewerReference()).onFeatureTouched(f);

								}
							}
						}
					}
				} catch (java.lang.Exception e) {
					// An OutOfMemoryError from decoding or scaling is also caught for each
					// feature. System.gc only requests a collection before the next feature is
					// tried.
					e.printStackTrace();
				} catch (java.lang.OutOfMemoryError e) {
					e.printStackTrace();

					// can cause problems with images
					System.gc();
				}
			}

		}

		// Returns the current step index in the shared resize_zoom_levels_list array for visible
		// layers that keep a line style, or -1 when the layer has no context or fails either test.
		// Of the known layer names, only routes and transport_lines pass both tests.
		@Override
		public int checkLineStyleChangeForNewResolution(Vector l) {
			Context context = l.getMap().getContext();

			if (context == null) {
				return -1;
			}

			if (!hasNoLineStyle(l) && isVisibleLayer(l)) {
				return findZoomIndex(context.getResources().getIntArray(getZoomLevelsResId(l.getName())));
			}
			return -1;
		}

		// hasNoPointStyle is always false, so every visible layer gets an index here; a null layer
		// or a null context gives -1.
		@Override
		public int checkPointStyleChangeForNewResolution(Vector l) {
			if (l == null) {
				return -1;
			}

			Context context = l.getMap().getContext();

			if (context == null) {
				return -1;
			}

			if (!hasNoPointStyle(l) && isVisibleLayer(l)) {
				return findZoomIndex(context.getResources().getIntArray(getZoomLevelsResId(l.getName())));
			}

			return -1;
		}

	};
	// Adjust absolute button position if overlays are added or the view
	// size has changed
	public void bringButtonsToFront() {
		// Reapplies each button's layout from its properties and raises it above the map view. The
		// properties are applied only when there is exactly one entry per button; otherwise the
		// buttons are only raised.
		ArrayList<ImageButton> arrButtons = appInterface.getAppMapButtons();

		ArrayList<NameValueList> an = appInterface.getAppMapButtonsProperties();

		if (arrButtons != null) {
			boolean validNV = ((an != null) && (an.size() == arrButtons.size()));

			int size = arrButtons.size();

			for (int i = 0; i < size; i++) {
				// Transfer the layout properties to the button, if present
				if (validNV) {
					ImageButton current = arrButtons.get(i);

					RelativeLayout.LayoutParams rp = buildButtonLayoutParams(an.get(i));

					current.setLayoutParams(rp);
				}

				arrButtons.get(i).bringToFront();
			}
		}
		// Raising has to be repeated after a resize, an added overlay or a view change, so a
		// listener is registered for those three events; it returns false for each of them.
		if (mapFacade.getMap() != null) {
			ActionListener eventListener = new ActionListener() {

				public boolean actionPerformed(Event e) {
					if ((e.getType().compareTo("mapviewresized") == 0) || (e.getType().compareTo("addoverlayedelement") == 0) || (e.getType().compareTo("viewchanged") == 0)) {
						ArrayList<ImageButton> arrButtons = appInterface.getAppMapButtons();
						int size = arrButtons.size();

						for (int i = 0; i < size; i++) {
							arrButtons.get(i).bringToFront();
						}
					}
					return false;
				}

			};

			mapFacade.getMap().getEvents().register(eventListener, "mapviewresized");
			mapFacade.getMap().getEvents().register(eventListener, "addoverlayedelement");
			mapFacade.getMap().getEvents().register(eventListener, "viewchanged");
		}

	}

	// Relative to the map view
	private RelativeLayout.LayoutParams buildButtonLayoutParams(NameValueList nv) {
		// The left and top margins start from offsetx and offsety, which are 0 when absent. An
		// align value adds the map's full height for the bottom variants and its full width for
		// the right variants, so a negative offset there places the button inside the map from
		// that edge. Example: with a map 480 wide and 800 high, align bottomright, offsetx -50 and
		// offsety -60 give left 430 and top 740.
		int offsetX = 0;
		int offsetY = 0;

		if (nv.getValue("offsetx") != null) {
			int offsetXValue = (Integer)nv.getValue("offsetx");

			offsetX = offsetXValue;
		}

		if (nv.getValue("offsety") != null) {
			int offsetYValue = (Integer)nv.getValue("offsety");

			offsetY = offsetYValue;
		}

		if (nv.getValue("align") != null) {
			String align = (String)nv.getValue("align");

			// "top", "topleft" and "left" keep the given offsets
			if (align.compareTo("bottom") == 0) {
				offsetY += mapFacade.getMap().getHeight();
			} else if (align.compareTo("bottomleft") == 0) {
				offsetY += mapFacade.getMap().getHeight();
			} else if (align.compareTo("right") == 0) {
				offsetX += mapFacade.getMap().getWidth();
			} else if (align.compareTo("topright") == 0) {
				offsetX += mapFacade.getMap().getWidth();
			} else if (align.compareTo("bottomright") == 0) {
				offsetY += mapFacade.getMap().getHeight();
				offsetX += mapFacade.getMap().getWidth();
			}
		}

		// Relative alignment is read only when no align is given, and only the first present key
		// among alignleftto, alignrightto, aligntopto and alignbottomto applies. alignleftto
		// copies the other view's margins, alignrightto also adds its width, alignbottomto adds
		// its height and aligntopto copies only its top margin. Any failure, such as a view
		// without RelativeLayout params, keeps the offsets gathered up to that point.
		if (nv.getValue("align") == null) {
			try {
				if (nv.getValue("alignleftto") != null) {
					ImageView button = (ImageView)nv.getValue("alignleftto");

					offsetX += ((RelativeLayout.LayoutParams)button.getLayoutParams()).leftMargin;
					offsetY += ((RelativeLayout.LayoutParams)button.getLayoutParams()).topMargin;
				} else if (nv.getValue("alignrightto") != null) {
					ImageView button = (ImageView)nv.getValue("alignrightto");

					offsetX += ((RelativeLayout.LayoutParams)button.getLayoutParams()).leftMargin + button.getWidth();
					offsetY += ((RelativeLayout.LayoutParams)button.getLayoutParams()).topMargin;
				}
				// Vertical alignment
				else if (nv.getValue("aligntopto") != null) {

					ImageView button = (ImageView)nv.getValue("aligntopto");
					offsetY += ((RelativeLayout.LayoutParams)button.getLayoutParams()).topMargin;
				} else if (nv.getValue("alignbottomto") != null) {

					ImageView button = (ImageView)nv.getValue("alignbottomto");

					offsetY += ((RelativeLayout.LayoutParams)button.getLayoutParams()).topMargin + button.getHeight();
				}

			} catch (java.lang.Exception e) {
			}
		}

		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		rp.topMargin = offsetY;
		rp.leftMargin = offsetX;

		return rp;
	}

	/**
	 * Builds the bus stop query URL from the configured base, the position and the configured
	 * radius. Coordinates in EPSG:4326 are first converted to EPSG:25830; any other projection is
	 * passed through unchanged. The srsname parameter is appended unless the projection is
	 * EPSG:23030, and the point is written as x%2Cy, a URL-encoded comma.
	 */
	private String buildCloseBusStopsUrl(Context context, Coordinates position) {

		double[] pos = new double[] { position.getX(), position.getY() };

		String projection = position.getProjection();

		if (projection.equals("EPSG:4326")) {
			pos = Coordinates.changeProjection(pos[0], pos[1], projection, "EPSG:25830");
		}

		String rUrl = context.getString(R.string.config_requestCloseBusStops);

		String url = rUrl + (projection.compareTo("EPSG:23030") != 0 ? "&srsname=utm30n_etrs89" : "") + "&point=" + pos[0] + "%2C" + pos[1] + "&distance=" + context.getString(R.string.config_closeBusStopsRequestRadius);

		return url;

	}

	/**
	 * Same construction as buildCloseBusStopsUrl, with the tramway base URL and the tramway
	 * radius.
	 */
	private String buildCloseTramwayStopsUrl(Context context, Coordinates position) {

		double[] pos = new double[] { position.getX(), position.getY() };

		String projection = position.getProjection();

		if (projection.equals("EPSG:4326")) {
			pos = Coordinates.changeProjection(pos[0], pos[1], projection, "EPSG:25830");
		}

		String rUrl = context.getString(R.string.config_requestCloseTramwayStops);

		String url = rUrl + (projection.compareTo("EPSG:23030") != 0 ? "&srsname=utm30n_etrs89" : "") + "&point=" + pos[0] + "%2C" + pos[1] + "&distance=" + context.getString(R.string.config_closeTramwayStopsRequestRadius);

		return url;

	}

	// Allow the request to fail
	private DialogHelper.WebRequestHandler createStopsRequest(final Context context, final String layerName, Integer inormalIcon, Integer iselectedIcon, String iconPosition, ArrayList aZoomLevelUpdate, ArrayList aHeightList, ArrayList aSHeightList, ArrayList aWidthList, ArrayList aSWidthList, ProgressDialog configProgressDialog) {

		// One listener is built per layer, and both write the same outer loaded and failed flags.
		// After a reset, the first request to finish neither sorts nor reports; the second one,
		// whichever layer it is, sorts closeStopList and decides the outcome.
		DialogHelper.WebRequestListener wmsClientListener = new DialogHelper.WebRequestListener() {

			String layer = layerName;

			// Turns the raw response into a normalized FeatureCollection JSON. Each feature gets
			// its position as id, the navigable and selectable flags, ids, title, maptip text,
			// stop name, lines, feature type, transport type, icons and the per-zoom size lists.
			// Any exception, such as a response that is not a JSON object or a missing CRS code,
			// makes it return null, which onParsed treats as a failed request.
			public JSONObject parseResponse(Context context, String response, String title, boolean selectable, boolean navigable, Integer normalIcon, Integer selectedIcon, String iconPosition, ArrayList zoomLevelList, ArrayList heightList, ArrayList sHeightList, ArrayList widthList, ArrayList sWidthList) {
				// Extract the JSON object
				try {
					JSONObject json = null;

					if (response != null) {
						json = (JSONObject)new JSONTokener(response).nextValue();
					}

					if (json != null) {
						GeoJSONObject type = GeoJSONFactory.parse(json);

						// FeatureCollection
						if (type.isFeatureCollection()) {
							// Normalize coordinate system, name...
							FeatureCollection featureCollection = (FeatureCollection)type;

							FeatureCollection fcNormalized = new FeatureCollection();

							// The projection name is EPSG: followed by the code found under crs,
							// properties, code in the response.
							fcNormalized.setProjection("EPSG:" + (featureCollection.getCRS()).getJSONObject("properties").getString("code"));

							String jsonStringTitle = context.getString(R.string.constant_geojson_title);

							boolean isTramwayStops = layerName.equalsIgnoreCase(closeTramwayStops);

							int featureCount = featureCollection.getNumFeatures();
							int k = 0;

							while (k < featureCount) {

								GeoJSONObject feature = featureCollection.getFeature(k);

								// Build geometry and attribute list
								GeoJSONFeature r = new GeoJSONFeature();

								String transportType = context.getString(R.string.constant_transportType_bus);

								r.setGeometry(feature.getGeometry());

								// Ids are the feature's position in the response; initFeatureStyle
								// later prefixes them with the layer name, and the touch listener
								// relies on that form.
								r.setId(k + "");

								// Copy navigable and selectable parameters
								r.setProperty(context.getString(R.string.constant_wmsclient_geoJSONStringNavigable), navigable);
								r.setProperty(context.getString(R.string.constant_wmsclient_geoJSONStringSelectable), selectable);

								// Tram stops take their whole id as postId. A bus stop with a
								// non-empty id is rural when the id contains the rural
								// feature-type string, otherwise urban, and its postId is what
								// follows the first '-', so X-123 gives 123. An id without '-' is
								// kept whole, because indexOf returns -1 and substring(0) is the
								// full string. An empty id leaves typeFeature null, which later
								// falls back to the urban type.
								String stopId = feature.getString("id");
								String postId;
								String typeFeature;
								boolean notRural;

								// Maptip compatible with the TRAM service
								if (isTramwayStops) {
									typeFeature = context.getString(R.string.constant_wmsclient_tramwayStopFeatureType);
									transportType = context.getString(R.string.constant_transportType_tram);
									r.setProperty("postId", stopId);
									postId = stopId;
									notRural = true;
								} else if (stopId.compareTo("") != 0) {

									notRural = (stopId.indexOf(context.getString(R.string.constant_wmsclient_ruralBusStopFeatureType)) == -1);
									// Urban or rural stop depending on its identifier
									if (!notRural)
										typeFeature = context.getString(R.string.constant_wmsclient_ruralBusStopFeatureType);
									else
										typeFeature = context.getString(R.string.constant_wmsclient_urbanBusStopFeatureType);

									if (!notRural)
										transportType = context.getString(R.string.constant_transportType_rural);

									postId = stopId.substring(stopId.indexOf("-") + 1);
									r.setProperty("postId", postId);
								} else {
									postId = stopId;
									typeFeature = null;
									notRural = true;
								}
								r.setProperty("id", stopId);

								String t = feature.getString("title");
								r.setProperty(jsonStringTitle, t);

								String stopName = null;
								String linesOnPost = null;
								String formattedMapTip;

								// Complete information for the maptip
								try {
									stopName = "";
									linesOnPost = "";

									if (isTramwayStops) {

										// Tram maptips show the post id and the title. Lines come
										// from the destinos array, each linea value added once and
										// joined by commas, with a trailing comma and space
										// trimmed. Example: linea values L1, L2, L1 give the
										// otherLines label followed by L1, L2.
										formattedMapTip = "(" + postId + ") <b>" + t + "</b>";
										JSONArray jsonLines = feature.getJSONArray("destinos");
										if (jsonLines != null && jsonLines.length() > 0) {
											int _size = jsonLines.length();
											linesOnPost = context.getString(R.string.lineStop_otherLines) + " ";
											for (int j = 0; j < _size; j++) {
												JSONObject line = jsonLines.getJSONObject(j);
												if (line != null) {
													String lineID = line.getString("linea");
													if (lineID != null && linesOnPost.indexOf(lineID) == -1) {
														linesOnPost += lineID;
														if (j < _size - 1) {
															linesOnPost += ", ";
														}
													}
												}
											}
											if (linesOnPost.endsWith(", ")) {
												linesOnPost = linesOnPost.substring(0, linesOnPost.length() - 2);
											}
										}
										stopName = t;
									} else {

										// Build a maptip (stop number, description and lines on post)
										String[] matches = t.split("L\u00edneas:");
										// Bus titles are split at the Líneas: marker. The text
										// after it, with one trailing comma cut, follows the
										// otherLines label, and the stop name is the text after
										// the first ')' with one leading space dropped. Example:
										// (123) Main St Líneas: 21, 32, gives the label plus ' 21,
										// 32' and the stop name 'Main St '; the maptip then uses
										// postId, not the number in the title.
										String linesIndications = "";
										if (matches.length >= 2) {
											linesIndications = context.getString(R.string.lineStop_otherLines) + matches[1];
											if (linesIndications.charAt(linesIndications.length() - 1) == ',') {
												linesIndications = linesIndications.substring(0, linesIndications.length() - 1);
											}
											linesOnPost = linesIndications.toString();
										}

										// With no ')' in the description, indexOf gives -1 and the
										// whole description is kept. An empty stop name makes
										// charAt throw, which lands in the catch below.
										String stopDescription = matches[0];

										int stopNameStart = stopDescription.indexOf(")");

										stopName = stopDescription.substring(stopNameStart + 1);
										if (stopName.charAt(0) == ' ') {
											stopName = stopName.substring(1);
										}

										formattedMapTip = "(" + postId + ") <b>" + stopName + "</b><br/>" + linesIndications;
									}
								} catch (java.lang.Exception e) {
									// On any failure the raw title becomes the maptip. stopName
									// and linesOnPost keep whatever they held before the failure,
									// at least empty strings.
									formattedMapTip = t;
								}

								// Maptip
								r.setProperty("maptipText", formattedMapTip);
								r.setProperty("stopName", stopName);
								r.setProperty("linesOnPost", linesOnPost);

								if (typeFeature != null) {
									r.setProperty(context.getString(R.string.constant_wmsclient_geoJSONStringFeatureType), typeFeature);
								} else
									r.setProperty(context.getString(R.string.constant_wmsclient_geoJSONStringFeatureType), context.getString(R.string.constant_wmsclient_urbanBusStopFeatureType));

								r.setProperty("transportType", transportType);

								if (normalIcon != null) {
									// Tram stops always get the tram icons and rural bus stops the
									// rural icons; only urban bus stops use the icons passed in.
									// Each icon is set only when its passed-in counterpart is
									// non-null.
									Integer icon = (isTramwayStops ? Integer.valueOf(R.drawable.ic_tram_stop) : (notRural ? normalIcon : Integer.valueOf(R.drawable.ic_rural_stop)));
									r.setProperty("icon", icon);
								}

								if (selectedIcon != null) {
									Integer iconSelected = (isTramwayStops ? Integer.valueOf(R.drawable.ic_tram_stop_selected) : (notRural ? selectedIcon : Integer.valueOf(R.drawable.ic_rural_stop_selected)));

									r.setProperty("iconselected", iconSelected);
								}

								// The same list objects are stored on every feature; getIconSizes
								// and getZoomStyleIndex read them back by zoom step.
								if (zoomLevelList != null)
									r.setProperty("zoomstyleupdatelist", zoomLevelList);

								if (widthList != null)
									r.setProperty("widthlist", widthList);

								if (heightList != null)
									r.setProperty("heightlist", heightList);

								if (sHeightList != null)
									r.setProperty("selectedheightlist", sHeightList);

								if (sWidthList != null)
									r.setProperty("selectedwidthlist", sWidthList);

								if (iconPosition != null) {
									r.setProperty("iconposition", iconPosition);
								}

								fcNormalized.addFeature(r);

								k++;
							}

							// Return the normalized collection
							return fcNormalized.getJSONObject();
						}
					}
				} catch (java.lang.Exception e) {
				}

				return null;

			}

			/**
			 * Called after a failed requests is processed
			 */
			public void onResponse(String layer) {
				// Bus stops request has failed
				if (layer.equalsIgnoreCase(closeBusStops)) {
					// Marks this layer as failed. The list is sorted here only when the other
					// layer has already loaded.
					closeBusStopsFailed = true;

					// Sort list in this case
					if (closeTramwayStopsLoaded) {
						sortCloseStops();
					}
				}

				// Tram stops request has failed
				if (layer.equalsIgnoreCase(closeTramwayStops)) {
					closeTramwayStopsFailed = true;

					// Sort list in this case
					if (closeBusStopsLoaded) {
						sortCloseStops();
					}
				}

				// Show error message
				if (((closeBusStopsFailed) && (closeTramwayStopsLoaded)) || ((closeTramwayStopsFailed) && (closeBusStopsLoaded)) || ((closeBusStopsFailed) && (closeTramwayStopsFailed))) {
					// The error dialog appears only once both requests have finished and at least
					// one has failed. The message names the failed layer, or both joined by the
					// connector string, and only a double failure reports FALSE to setStopsLoaded
					// here.
					String message = context.getString(R.string.error_loading_close_stops_message_header) + " ";

					if (closeBusStopsFailed) {
						message += context.getString(R.string.error_loading_close_bus_stops_message);
					}

					if (closeTramwayStopsFailed) {
						if (closeBusStopsFailed) {
							message += " " + context.getString(R.string.error_loading_close_stops_message_conector) + " ";
						}

						message += context.getString(R.string.error_loading_close_tramway_stops_message);
					}

					message += " " + context.getString(R.string.error_loading_close_stops_message_tail);

					// Both requests failed: no stops loaded
					if ((closeBusStopsFailed) && (closeTramwayStopsFailed)) {
						getAppInterface().setStopsLoaded(Boolean.FALSE);
					}

					DialogHelper.showError(context, message);
				}

			}

			// A null json means parsing failed, and it is routed to onResponse with the listener's
			// own layer. Otherwise the GeoJSON is added to the map, each feature on the layer is
			// styled and entered into closeStopList, and the layer's loaded flag is set; the list
			// is sorted when the other layer has also finished.
			public void onParsed(JSONObject json, String layer, boolean withTranformation) {
				if (json == null) {
					onResponse(this.layer);

					return;

				}

				getMapFacade().addGeoJSON(json, layer, withTranformation);

				Map m = getMapFacade().getMap();

				Vector l = (Vector)(m.getLayerByName(layer));

				if (l != null) {

					for (int i = 0; i < l.getNumFeatures(); i++) {
						// Style the feature
						initFeatureStyle(l.getFeature(i));

						// Add to the close stops list
						addCloseStopEntry(l.getFeature(i));
					}
				}

				// Extract load result for the bus stops layer
				if (layer.equalsIgnoreCase(closeBusStops)) {
					closeBusStopsLoaded = true;

					// Sort stops when all loaded or failed
					if ((closeTramwayStopsLoaded) || (closeTramwayStopsFailed)) {
						sortCloseStops();
					}
				}

				// Extract load result for the tramway stops layer
				if (layer.equalsIgnoreCase(closeTramwayStops)) {
					closeTramwayStopsLoaded = true;

					// Sort stops when all loaded or failed
					if ((closeBusStopsLoaded) || (closeBusStopsFailed)) {
						sortCloseStops();
					}
				}

				// Print message on error
				if (((closeBusStopsFailed) && (closeTramwayStopsLoaded)) || ((closeTramwayStopsFailed) && (closeBusStopsLoaded)) || ((closeBusStopsFailed) && (closeTramwayStopsFailed))) {
					// Mixed outcome, where the other layer failed and this one loaded: the error
					// names the failed layer, and setStopsLoaded still receives TRUE.
					String message = context.getString(R.string.error_loading_close_stops_message_header) + " ";

					if (closeBusStopsFailed) {
						message += context.getString(R.string.error_loading_close_bus_stops_message);
					}

					if (closeTramwayStopsFailed) {
						if (closeBusStopsFailed) {
							message += " " + context.getString(R.string.error_loading_close_stops_message_conector) + " ";
						}

						message += context.getString(R.string.error_loading_close_tramway_stops_message);
					}

					message += " " + context.getString(R.string.error_loading_close_stops_message_tail);

					DialogHelper.showError(context, message);

					getAppInterface().setStopsLoaded(Boolean.TRUE);
				}

				else if ((closeTramwayStopsLoaded) && (closeBusStopsLoaded)) {
					// When both layers loaded, the result is whether any stop was found; zero
					// features in both responses gives FALSE.
					getAppInterface().setStopsLoaded(Boolean.valueOf(closeStopList.size() > 0));
				}

			}

			// True once each of the two stop requests has either loaded or failed; it makes the
			// same test as isCloseStopsLoaded.
			public boolean isCancelled() {
				return (((closeBusStopsLoaded) || (closeBusStopsFailed)) && ((closeTramwayStopsLoaded) || (closeTramwayStopsFailed)));
			}

		};

		// Both stop handlers receive the same progress dialog from startCloseStopsLoad.
		return new DialogHelper.WebRequestHandler(context, layerName, layerName, true, false, wmsClientListener, inormalIcon, iselectedIcon, iconPosition, aZoomLevelUpdate, aHeightList, aSHeightList, aWidthList, aSWidthList, configProgressDialog);
	}

	/**
	 * Applies the attributes written by parseResponse to a map feature. It builds the normal and
	 * selected markers from the icon resource ids and sets navigable and selectable, with
	 * touchable following selectable. It then sets the touch tolerance, rewrites the id to
	 * layer_id and fires the feature-added event. The feature must already belong to a layer,
	 * because the new id is built from its layer name.
	 */
	private void initFeatureStyle(Feature f) {
		if (f == null) {
			return;
		}

		// Point icon and size (for navigable and selectable features)

		if (f.getAttributeValue("icon") != null) {

			int iconId = (Integer)f.getAttributeValue("icon");

			Marker m;

			Bitmap bmp = getAppInterface().getCachedBitmap(iconId);

			if (bmp == null) {
				bmp = BitmapFactory.decodeResource(appInterface.getAppResources(), iconId);

				getAppInterface().cacheBitmap(iconId, bmp);
			}

			m = new Marker(bmp);

			int h = m.getGraphic().getHeight();
			int w = m.getGraphic().getWidth();

			// Overwrite height and width?
			boolean rescale = false;

			// Unlike the zoom handler, this rescale ignores the aspect ratio. An explicit width
			// and height are used as given, and a missing one keeps the bitmap's own value.
			if (f.getAttributeValue("iconheight") != null) {
				int h2 = (Integer)f.getAttributeValue("iconheight");

				if (h2 != h) {
					h = h2;
					rescale = true;
				}
			}

			if (f.getAttributeValue("iconwidth") != null) {
				int w2 = (Integer)f.getAttributeValue("iconwidth");

				if (w2 != w) {
					w = w2;
					rescale = true;
				}
			}

			// Rescale the icon?
			if (rescale) {
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(m.getGraphic(), w, h, true);
				m.setBitmap(resizedBitmap);
			}

			// Gravity point where the icon will be located
			if (f.getAttributeValue("iconposition") != null) {
				m.setMarkerPosition((String)f.getAttributeValue("iconposition"));
			}

			if ((f.getAttributeValue("iconoffsettop") != null) || (f.getAttributeValue("iconoffsetleft") != null)) {

				int offsetTop = 0;
				int offsetLeft = 0;

				if (f.getAttributeValue("iconoffsettop") != null) {
					offsetTop = (Integer)f.getAttributeValue("iconoffsettop");
				}

				if (f.getAttributeValue("iconoffsetleft") != null) {
					offsetLeft = (Integer)f.getAttributeValue("iconoffsetleft");
				}

				m.setGravityPoint(new com.android.gsl_map_lib.Pixel(offsetLeft, offsetTop));
			}

			f.setIconImage(m);
		}

		// Is the feature navigable?
		if (f.getAttributeValue("navigable") != null) {
			boolean navigable = (Boolean)f.getAttributeValue("navigable");

			f.setNavigable(navigable);
		}

		else {
			// Features without these attributes are neither navigable nor selectable nor
			// touchable, so next/previous navigation and the touch listener both skip them.
			f.setNavigable(false);
		}

		// Is the feature selectable?
		if (f.getAttributeValue("selectable") != null) {
			boolean selectable = (Boolean)f.getAttributeValue("selectable");

			f.setSelectable(selectable);

			// Touchable is used when the feature can be geo-located
			f.setTouchable(selectable);
		}

		else {
			f.setSelectable(false);

			// Touchable is used when the feature can be geo-located
			f.setTouchable(false);
		}

		// Selected icon and size for navigable and selectable features

		if (f.getAttributeValue("iconselected") != null) {

			int iconId = (Integer)f.getAttributeValue("iconselected");

			Marker m;

			Bitmap bmp = getAppInterface().getCachedBitmap(iconId);

			if (bmp == null) {
				bmp = BitmapFactory.decodeResource(appInterface.getAppResources(), iconId);

				getAppInterface().cacheBitmap(iconId, bmp);
			}

			m = new Marker(bmp);

			int h = m.getGraphic().getHeight();
			int w = m.getGraphic().getWidth();

			// Overwrite height and width?
			boolean rescale = false;

			if (f.getAttributeValue("iconselectedheight") != null) {
				int h2 = (Integer)f.getAttributeValue("iconselectedheight");

				if (h2 != h) {
					h = h2;
					rescale = true;
				}
			}

			if (f.getAttributeValue("iconselectedwidth") != null) {
				int w2 = (Integer)f.getAttributeValue("iconselectedwidth");

				if (w2 != w) {
					w = w2;
					rescale = true;
				}
			}

			// Rescale the icon?
			if (rescale) {
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(m.getGraphic(), w, h, true);
				m.setBitmap(resizedBitmap);
			}

			// Gravity point where the icon will be located
			if (f.getAttributeValue("iconposition") != null) {
				m.setMarkerPosition((String)f.getAttributeValue("iconposition"));
			}

			if ((f.getAttributeValue("iconoffsettop") != null) || (f.getAttributeValue("iconoffsetleft") != null)) {

				int offsetTop = 0;
				int offsetLeft = 0;

				if (f.getAttributeValue("iconoffsettop") != null) {
					offsetTop = (Integer)f.getAttributeValue("iconoffsettop");
				}

				if (f.getAttributeValue("iconoffsetleft") != null) {
					offsetLeft = (Integer)f.getAttributeValue("iconoffsetleft");
				}

				m.setGravityPoint(new com.android.gsl_map_lib.Pixel(offsetLeft, offsetTop));
			}

			f.setSelectedIconImage(m);
		}

		// Point tolerance
		f.setTouchingTolerance(appInterface.getAppResources().getInteger(R.integer.point_tolerance));

		f.setUseMarkerTouchingTolerance(true);

		// Assign an unique identifier (overwritting the current one),
		// with the name of the layer it belongs to
		f.setId(f.getLayer().getName() + "_" + f.getId());
		// The event is fired after the id rewrite, so listeners see the layer_id form.
		String type = appInterface.getAppResources().getString(R.string.constant_wmsclient_eventOnFeatureAdded);
		mapFacade.getMap().getEvents().trigger(new Event(type, f));

	}

	/**
	 * Prepares, without starting it, the request for the affections, traffic cuts or public
	 * transport layer. It empties or creates the layer, builds per-zoom icon size lists and a
	 * listener, and stores the HttpGetThread in the matching field. Any other layer name builds
	 * the handler but stores no request. Every layer gets the affection icons, centred.
	 */
	private void loadRequestLayer(Context context, final String layerName) {
		Vector l = getOrCreateLayer(layerName);

		if (l != null) {
			l.removeAllFeatures();
		}

		// Zoom level resolution vector
		int[] resolution = context.getResources().getIntArray(R.array.resize_zoom_levels_list);

		// Create height, width and selected height and width vectors
		int[] aH = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_stop_height_list), context);
		// The four size arrays are converted from dp to pixels and read at every index of the zoom
		// array, so each must have at least as many entries as resize_zoom_levels_list.
		int[] aW = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_stop_width_list), context);

		int[] aSHeightList = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_stop_selected_height_list), context);
		int[] aSWidthList = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_stop_selected_width_list), context);

		// Create stop icon list
		ArrayList<Integer> aZoomLevelUpdateList = new ArrayList<Integer>();
		ArrayList<Integer> aHeightList = new ArrayList<Integer>();
		ArrayList<Integer> aWidthList = new ArrayList<Integer>();
		ArrayList<Integer> aSHeightList2 = new ArrayList<Integer>();
		ArrayList<Integer> aSWidthList2 = new ArrayList<Integer>();

		// Index j0 ties a zoom level to its sizes: entry j0 of each list belongs to zoom level
		// resolution[j0].
		for (int j0 = 0; j0 < resolution.length; j0++) {
			aZoomLevelUpdateList.add(resolution[j0]);
			aHeightList.add(aH[j0]);
			aWidthList.add(aW[j0]);
			aSHeightList2.add(aSHeightList[j0]);
			aSWidthList2.add(aSWidthList[j0]);
		}

		// Icons for layer requests

		Integer resourceId;
		Integer sResourceId;
		String iconPosition = "CENTER";

		resourceId = R.drawable.ic_affection;
		sResourceId = R.drawable.ic_affection_selected;

		// WebRequestListener handling the response
		final DialogHelper.WebRequestListener wmsClientListener = new DialogHelper.WebRequestListener() {

			// Normalizes each feature with title, address, start and end, an optional stretch and
			// the incident type, plus the icons and size lists passed in. The feature type
			// property is set to the handler's title argument. Any exception returns null.
			public JSONObject parseResponse(Context context, String response, String title, boolean selectable, boolean navigable, Integer normalIcon, Integer selectedIcon, String iconPosition, ArrayList zoomLevelUpdateList, ArrayList aHeightList, ArrayList aSHeightList, ArrayList aWidthList, ArrayList aSWidthList) {
				// Extract the JSON object
				try {
					JSONObject json = null;

					if (response != null) {
						json = (JSONObject)new JSONTokener(response).nextValue();
					}

					if (json != null) {
						GeoJSONObject type = GeoJSONFactory.parse(json);

						// FeatureCollection
						if (type.isFeatureCollection()) {

							// Normalize coordinate system, name...
							FeatureCollection featureCollection = (FeatureCollection)type;

							FeatureCollection fcNormalized = new FeatureCollection();

							fcNormalized.setProjection("EPSG:" + (featureCollection.getCRS()).getJSONObject("properties").getString("code"));

							String jsonStringTitle = context.getString(R.string.constant_geojson_title);

							int featureCount = featureCollection.getNumFeatures();
							int k = 0;

							while (k < featureCount) {

								GeoJSONObject feature = featureCollection.getFeature(k);

								// Build geometry and attribute list
								GeoJSONFeature r = new GeoJSONFeature();

								r.setGeometry(feature.getGeometry());

								r.setId(k + "");

								// Copy navigable, selectable and feature type parameters
								r.setProperty(context.getString(R.string.constant_wmsclient_geoJSONStringNavigable), navigable);
								r.setProperty(context.getString(R.string.constant_wmsclient_geoJSONStringSelectable), selectable);
								r.setProperty(context.getString(R.string.constant_wmsclient_geoJSONStringFeatureType), title);

								// Title, address...
								r.setProperty(jsonStringTitle, feature.getString(jsonStringTitle));
								r.setProperty("address", feature.getString("calle"));

								// Only the part before the first 'T' is kept, and a value without
								// 'T' stays whole. A null value throws inside the try and is
								// stored as null.
								String iDate = feature.getString("inicio");
								try {
									/* Split datetime and remove second part (00:00:00.000) */
									iDate = iDate.split("T")[0];
								} catch (java.lang.Exception e) {
								}

								r.setProperty("beginning", iDate);

								String eDate = feature.getString("fin");
								try {
									/* Split datetime and remove second part (00:00:00.000) */
									eDate = eDate.split("T")[0];
								} catch (java.lang.Exception e) {
								}

								r.setProperty("ending", eDate);

								// Transit affections (Array of affected segments)?
								try {
									// tramo is optional: when it is missing, the GeoJSONException
									// is swallowed and the property is not set.
									Object tramo = feature.getString("tramo");
									r.setProperty("affectionstretch", tramo);
								}

								catch (GeoJSONException e) {

								}

								// Extract the type of incident
								String typeTitle = "";

								// A missing tipo object, or one without a title, gives an empty
								// affection type.
								JSONObject typeJSON = feature.getJSONObject("tipo");

								if (typeJSON != null) {
									typeTitle = typeJSON.optString("title", "");
								}

								r.setProperty("affectionType", typeTitle);

								// Normal icon if given
								if (normalIcon != null) {
									r.setProperty("icon", normalIcon);
								}

								// Selected icon if given
								if (selectedIcon != null) {
									r.setProperty("iconselected", selectedIcon);
								}

								// List of zoom levels
								if (zoomLevelUpdateList != null)
									r.setProperty("zoomstyleupdatelist", zoomLevelUpdateList);

								if (aWidthList != null)
									r.setProperty("widthlist", aWidthList);

								if (aHeightList != null)
									r.setProperty("heightlist", aHeightList);

								if (aSHeightList != null)
									r.setProperty("selectedheightlist", aSHeightList);

								if (aSWidthList != null)
									r.setProperty("selectedwidthlist", aSWidthList);

								if (iconPosition != null) {
									r.setProperty("iconposition", iconPosition);
								}

								fcNormalized.addFeature(r);

								k++;
							}

							// Return the normalized collection
							return fcNormalized.getJSONObject();
						}
					}
				} catch (java.lang.Exception e) {
				}

				return null;

			}

			// Adds the features to the map, styles them, then marks only the matching layer as
			// loaded; onResponse does nothing for these layers.
			public void onParsed(JSONObject json, String layer, boolean withTranformation) {

				// Add the features loaded to the layers

				Map m = getMapFacade().getMap();

				getMapFacade().addGeoJSON(json, layer, withTranformation);

				Vector l = (Vector)(m.getLayerByName(layer));

				if (l != null) {

					for (int i = 0; i < l.getNumFeatures(); i++) {
						initFeatureStyle(l.getFeature(i));
					}
				}

				if (layer.equalsIgnoreCase(layerPublicTransport)) {
					publicTransportLoaded = true;
				}

				// Extract load result for the affections layer
				else if (layer.equalsIgnoreCase(layerAffections)) {
					affectionsLoaded = true;
				}

				// Extract load result for the traffic cuts layer
				else if (layer.equalsIgnoreCase(layerTrafficCuts)) {
					trafficCutsLoaded = true;
				}

			}

			public void onResponse(String layer) {
			}

			public boolean isCancelled() {
				return true;
			}

		};

		// The lists are passed in the order parseResponse declares them: zoom levels, height,
		// selected height, width and selected width.
		DialogHelper.WebRequestHandler requestHandler = new DialogHelper.WebRequestHandler(context, layerName, layerName, true, false, wmsClientListener, resourceId, sResourceId, iconPosition, aZoomLevelUpdateList, aHeightList, aSHeightList2, aWidthList, aSWidthList2);

		if (layerName.equalsIgnoreCase(layerPublicTransport)) {
			// Configure request url
			publicTransportRequest = new DialogHelper.HttpGetThread(context, requestHandler, context.getString(R.string.config_requestPublicTransport));
		}

		else if (layerName.equalsIgnoreCase(layerAffections)) {
			// Configure request url
			affectionsRequest = new DialogHelper.HttpGetThread(context, requestHandler, context.getString(R.string.config_requestAffections));
		} else if (layerName.equalsIgnoreCase(layerTrafficCuts)) {
			// Configure request url
			trafficCutsRequest = new DialogHelper.HttpGetThread(context, requestHandler, context.getString(R.string.config_requestTrafficCuts));
		}

	}

	/**
	 * Sorts closeStopList in place by ascending distance. Collections.sort is stable, so stops at
	 * equal distance keep their arrival order, for example bus entries before tramway ones when
	 * the bus response came first.
	 */
	private void sortCloseStops() {
		Collections.sort(closeStopList, new Comparator<StopInfo>() {
			@Override
			public int compare(StopInfo si1, StopInfo si2) {
				Double i1 = si1.getDistance();
				Double i2 = si2.getDistance();
				// Stops without a distance go last.
				if ((i1 == null) || (i2 == null))
					return (i1 == null) ? ((i2 == null) ? 0 : 1) : -1;
				return Double.compare(i1, i2);
			}
		});
	}

	/**
	 * Returns the named layer, creating it on first use with the shared styleHandler,
	 * unselect-on-click, the selection strategy and maptip destruction on close, and recording its
	 * name in createdLayerNames. A new layer is added to the map, then the user location layer is
	 * moved back to the top. Each creation also registers a featuretouched listener on the map, so
	 * one touch runs through every registered copy.
	 */
	private Vector getOrCreateLayer(String name) {

		Vector l = (Vector)mapFacade.getMap().getLayerByName(name);

		if (l == null) {

			// Save reference
			createdLayerNames.add(name);

			l = new Vector(name);

			l.setStyleHandler(styleHandler);

			(l).setUnselectFeaturesOnMapClick(true);

			// Add the layer
			mapFacade.getMap().addLayer(l);

			// Adjust layer order
			moveLayerToTop();

			// Allow point selection
			ActionListener eventListener = new ActionListener() {

				public boolean actionPerformed(Event e) {

					// Reacts only to touches on selectable features other than the one already
					// selected. An id without '_' is parsed as an integer, so 7 calls
					// selectCloseStop(7) and sets index 7. An id of the form layer_id comes from
					// initFeatureStyle; for closeBusStops_3 the 3 after the first underscore is
					// parsed, but the Feature itself becomes selectedFeature. Once one copy has
					// stored such a Feature, later copies see its id as already selected.
					if (e.getType().compareTo("featuretouched") == 0) {
						Feature f = (Feature)e.getObject();
						String fid = f.getId();

						// Compacted feature name?
						boolean compact = (fid.indexOf("_") == -1);

						// Show map tip
						if ((f.getSelectable()) && (fid.compareTo(getFeatureSelectedId())) != 0) {

							// Real feature id
							int id;

							if (!compact) {
								// Id: "layerName_featureId"
								int fidStart = fid.indexOf("_") + 1;
								String fids = fid.substring(fidStart);

								id = Integer.parseInt(fids);
							} else {
								id = Integer.parseInt(fid);
							}

							if (compact) {
								appInterface.selectCloseStop(id);

								setFeatureSelectedIndex(id);
							} else {
								setSelectedFeature(f);
							}
						}
					}

					return false;
				}

			};

			mapFacade.getMap().getEvents().register(eventListener, "featuretouched");

			l.addStrategy(new SelectExcludingFeatures(true, false, true));

			l.setDestroyMapTipOnclose(true);

		}

		return l;
	}

	/**
	 * Builds the marker on layerUserLocation with the normal user icon and the shared
	 * styleHandler.
	 */
	private UserLocationMarker createUserLocationLayer(Context context) {
		return new UserLocationMarker(context, this, layerUserLocation, R.drawable.ic_user_normal, null, null, null, styleHandler);
	}

	/**
	 * Unboxes the icon attribute, so a feature without one throws here; the zoom handler catches
	 * that for each feature. -1 is returned only for a null feature.
	 */
	private int getIconId(Feature f) {
		return (f != null ? ((Integer)f.getAttributeValue("icon")).intValue() : -1);
	}

	private int getSelectedIconId(Feature f) {
		return (f != null ? ((Integer)f.getAttributeValue("iconselected")).intValue() : -1);
	}

	private int getLayerTitleResId(String name) {

		// Same title for every layer
		return R.string.constant_wmsclient_geoJSONStringType;

	}

	/**
	 * Returns the user location marker's factory for its own layer, and the application's factory
	 * for every other name, including null.
	 */
	private PoiIconFactory getLayerIconFactory(String name) {
		// User location
		if ((name != null) && (name.equals(layerUserLocation)))
			return userLocation.getIconFactory();
		else
			return getAppInterface().getPoiIconFactory();
	}

	// Returns sizes in the format
	// [normalSize (height, width), selectedSize(height, width)]
	private int[] getIconSizes(Feature f, int index) {

		// All four sizes stay 0 unless heightlist and widthlist both exist and both cover index.
		// The selected pair is read at the same index, but only when both normal lists exist.
		// Example: heightlist [20,24] and widthlist [20,24] with index 1 give [24,24,0,0] when
		// there are no selected lists; index 2 gives [0,0,0,0], which the zoom handler treats as
		// no size.
		int sW = 0;
		int nW = 0;
		int nH = 0;
		int sH = 0;

		// Size for a valid height and width?
		if ((f.getAttributeValue("heightlist") != null) && (f.getAttributeValue("widthlist") != null)) {
			List hL = (ArrayList)f.getAttributeValue("heightlist");

			if (index < hL.size()) {
				List wL = (ArrayList)f.getAttributeValue("widthlist");

				if (index < wL.size()) {
					nH = ((Integer)hL.get(index)).intValue();
					nW = ((Integer)wL.get(index)).intValue();
				}
			}
			List sHL = (ArrayList)f.getAttributeValue("selectedheightlist");
			List sWL = (ArrayList)f.getAttributeValue("selectedwidthlist");

			if ((sHL != null) && (sWL != null)) {
				if (index < sHL.size()) {
					if (index < sWL.size()) {
						sH = ((Integer)sHL.get(index)).intValue();
						sW = ((Integer)sWL.get(index)).intValue();
					}
				}
			}
		}

		int[] sizes = new int[4];

		sizes[0] = nH;
		sizes[1] = nW;
		sizes[2] = sH;
		sizes[3] = sW;

		return sizes;
	}

	/**
	 * Every layer uses the same zoom level array.
	 */
	private int getZoomLevelsResId(String s) {

		return R.array.resize_zoom_levels_list;
	}

	// No layer keeps a fixed point style
	private boolean hasNoPointStyle(Layer l) {
		return false;
	}

	/**
	 * True for the two stop layers and the request centre, affection, traffic cut, public
	 * transport and user location layers; false for routes, transport_lines and any other name.
	 */
	private boolean hasNoLineStyle(Layer l) {
		String s = l.getName();

		// Not a line style layer
		if (s != null && (s.compareTo(layerRequestStopsCenter) == 0) || s != null && (s.compareTo(closeBusStops) == 0) || s != null && (s.compareTo(closeTramwayStops) == 0) || s != null && (s.compareTo(layerPublicTransport) == 0) || s != null && (s.compareTo(layerAffections) == 0) || s != null && (s.compareTo(layerTrafficCuts) == 0) || (s != null) && (s.compareTo(layerUserLocation) == 0)) {
			return true;
		}

		return false;
	}

	/**
	 * False for null as well as for the user location layer.
	 */
	private boolean isNotUserLocation(String layerName) {
		if ((layerName != null) && !layerName.equals(layerUserLocation)) {
			return true;
		}

		return false;
	}

	// Checks if the user point must be located inside the visible map area
	public boolean hasUserLocation() {
		// True only when the user marker exists, is visible and lies inside the map's maximum
		// extent.
		return isUserLocationInExtent(userLocation);
	}

	public void restoreState(ViewState s) {
		if ((s != null) && (mapFacade.getMap() != null) && (s.getCenter() != null) && (s.getZoom() != null)) {
			if ((mapFacade.getMap().getCenter() != s.getCenter()) || (mapFacade.getMap().getZoomLvl() != s.getZoom().intValue())) {
				mapFacade.getMap().moveTo(s.getCenter(), s.getZoom().intValue());
			}
		}
	}

	/**
	 * The first call builds the request; a later call with an unfinished request only clears the
	 * layer. Either way the thread is started unless the layer has loaded. Starting a thread that
	 * was already started throws IllegalThreadStateException, which is printed and ignored, so a
	 * started request is not repeated until cancelAffectionsRequest drops it.
	 */
	public void loadAffections(Context context) {
		if (affectionsRequest == null) {
			if (!affectionsLoaded)
				loadRequestLayer(context, layerAffections);

		}

		else if (!affectionsLoaded) {
			Vector l = (Vector)(getMapFacade().getMap().getLayerByName(layerAffections));

			if (l != null) {
				l.removeAllFeatures();
			}
		}

		if (!affectionsLoaded) {
			try {
				affectionsRequest.start();
			} catch (IllegalThreadStateException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Clears the earlier stop state. With a network connection, it sets up the given dialog as a
	 * cancelable, indeterminate progress, builds both requests and starts them. Without a
	 * connection, only the no-connection error is shown.
	 */
	public void loadCloseStops(Context context, Coordinates position, ProgressDialog config) {

		// Reset previous data to be able to immediately load new stops
		resetCloseStops();

		if (DialogHelper.isNetworkAvailable(context)) {
			config.setMessage(context.getString(R.string.closeStopsViewer_stopsLoading));
			config.setCanceledOnTouchOutside(false);
			config.setCancelable(true);
			config.setIndeterminate(true);
			startCloseStopsLoad(context, position, config);

			// Execute loading requests for both layers; without a position none was built
			if (!closeBusStopsLoaded && closeBusStopsRequest != null) {
				closeBusStopsRequest.start();
			}
			if (!closeTramwayStopsLoaded && closeTramwayStopsRequest != null) {
				closeTramwayStopsRequest.start();
			}

		} else {
			DialogHelper.showNoConnectionError(context);
		}
	}

	/**
	 * Same flow as loadAffections, for the public transport layer.
	 */
	public void loadPublicTransport(Context context) {
		if (publicTransportRequest == null) {
			if (!publicTransportLoaded)
				loadRequestLayer(context, layerPublicTransport);

		}

		else if (!publicTransportLoaded) {
			Vector l = (Vector)(getMapFacade().getMap().getLayerByName(layerPublicTransport));

			if (l != null) {
				l.removeAllFeatures();
			}
		}

		if (!publicTransportLoaded) {
			try {
				publicTransportRequest.start();
			} catch (IllegalThreadStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same flow as loadAffections, for the traffic cuts layer.
	 */
	public void loadTrafficCuts(Context context) {
		if (trafficCutsRequest == null) {
			if (!trafficCutsLoaded)
				loadRequestLayer(context, layerTrafficCuts);

		}

		else if (!trafficCutsLoaded) {
			Vector l = (Vector)(getMapFacade().getMap().getLayerByName(layerTrafficCuts));

			if (l != null) {
				l.removeAllFeatures();
			}
		}

		if (!trafficCutsLoaded) {
			try {
				trafficCutsRequest.start();
			} catch (IllegalThreadStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates or empties both stop layers, then builds one request per layer for the position and
	 * shows the dialog. Both handlers get the bus icons, and parseResponse swaps in tram or rural
	 * icons stop by stop. A null position instead shows an error naming both layers and reports
	 * FALSE through setStopsLoaded.
	 */
	public void startCloseStopsLoad(Context context, Coordinates position, ProgressDialog config) {
		// Add the new layers
		Vector l = getOrCreateLayer(closeBusStops);

		if (l != null) {
			l.removeAllFeatures();
		}
		l = getOrCreateLayer(closeTramwayStops);

		if (l != null) {
			l.removeAllFeatures();
		}

		if (position != null) {
			// Zoom level resolution vector
			int[] resolution = context.getResources().getIntArray(R.array.resize_zoom_levels_list);

			// Create height, width and selected height and width vectors
			int[] aH = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_stop_height_list), context);
			int[] aW = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_stop_width_list), context);

			int[] aSHeightList = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_stop_selected_height_list), context);
			int[] aSWidthList = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.type_stop_selected_width_list), context);

			// Create stop icon list
			ArrayList aZoomLevelUpdateList = new ArrayList();
			ArrayList aHeightList = new ArrayList();
			ArrayList aWidthList = new ArrayList();
			ArrayList aSHeightList2 = new ArrayList();
			ArrayList aSWidthList2 = new ArrayList();

			for (int j0 = 0; j0 < resolution.length; j0++) {
				aZoomLevelUpdateList.add(resolution[j0]);
				aHeightList.add(aH[j0]);
				aWidthList.add(aW[j0]);
				aSHeightList2.add(aSHeightList[j0]);
				aSWidthList2.add(aSWidthList[j0]);
			}

			// Icons for layer requests

			Integer normalIcon;
			Integer selectedIcon;

			normalIcon = R.drawable.ic_bus_stop;
			selectedIcon = R.drawable.ic_bus_stop_selected;

			// Attach and configure the requests
			final DialogHelper.WebRequestHandler busStopsHandler = createStopsRequest(context, closeBusStops, normalIcon, selectedIcon, "CENTER", aZoomLevelUpdateList, aHeightList, aSHeightList2, aWidthList, aSWidthList2, config);

			final DialogHelper.WebRequestHandler tramwayStopsHandler = createStopsRequest(context, closeTramwayStops, normalIcon, selectedIcon, "CENTER", aZoomLevelUpdateList, aHeightList, aSHeightList2, aWidthList, aSWidthList2, config);

			// Configure request urls
			closeBusStopsRequest = new DialogHelper.HttpGetThread(context, busStopsHandler, buildCloseBusStopsUrl(context, position));
			closeTramwayStopsRequest = new DialogHelper.HttpGetThread(context, tramwayStopsHandler, buildCloseTramwayStopsUrl(context, position));

			// Cancelling the dialog interrupts both requests and notifies the app; the loaded and
			// failed flags stay as they are until the next resetCloseStops.
			config.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (closeBusStopsRequest != null)
						closeBusStopsRequest.interrupt();
					if (closeTramwayStopsRequest != null)
						closeTramwayStopsRequest.interrupt();
					getAppInterface().onCloseStopsCancelled();
				}
			});

			if (!config.isShowing()) {
				config.show();
			}
		}

		else {
			String message = context.getString(R.string.error_loading_close_stops_message_header) + " " + context.getString(R.string.error_loading_close_bus_stops_message) + " " + context.getString(R.string.error_loading_close_stops_message_conector) + " " + context.getString(R.string.error_loading_close_tramway_stops_message) + " " + context.getString(R.string.error_loading_close_stops_message_tail);

			getAppInterface().setStopsLoaded(Boolean.FALSE);
			DialogHelper.showError(context, message);
		}

	}

	/**
	 * Activates the selector that was passed to the constructor for the given type.
	 */
	public void activateViewSelector(ViewSelectorType v) {
		switch (v) {
			case IDEZAR :
				idezarViewSelector.activate();
				break;
			case GOOGLE :
				googleViewSelector.activate();
				break;
		}
	}

	/**
	 * Moves the user location layer to the last position in the map's layer list, and does nothing
	 * until showUserLocationAt has created it. It runs after each layer creation here and on each
	 * addlayer event.
	 */
	public void moveLayerToTop() {
		// Adjust layer order
		Vector userLocationLayer = null;

		if (userLocation != null) {
			userLocationLayer = userLocation.getLayer();
		}

		if (userLocationLayer != null) {
			mapFacade.getMap().changeLayerPosition(userLocationLayer, mapFacade.getMap().getNumLayers() - 1);
		}
	}

	/**
	 * Selects the next navigable, selectable feature of the main layer that has either no marker
	 * or a visible one, centres the map on it, shows its maptip and returns its index, or -1. With
	 * nothing selected, it takes the first such feature. The main layer must exist, since every
	 * branch reads it.
	 */
	public int selectNextFeature() {
		// Main layer
		Map m = (Map) mapFacade.getMap();

		Vector l = (Vector)(m.getLayerByName(appInterface.getMapMainLayer()));

		// Does the first point have to be selected?
		int fi = getFeatureSelected();
		int rF = -1;

		if (fi == -1) {
			/* Select first navigable feature */
			for (int i = 0; i < l.getNumFeatures(); i++) {
				Feature f = l.getFeature(i);

				if (f.getNavigable() && f.getSelectable()) {
					if ((f.getCurrentMarker() == null) || ((f.getCurrentMarker() != null) && (f.getCurrentMarker().getVisibility()))) {
						f.select();

						rF = i;

						break;
					}
				}
			}
		}

		else {
			// Hide current map tip
			l.getFeature(fi).hideMaptip();

			// Transport lines?
			if (!l.getFeature(fi).getNavigable() && l.getName().compareTo(layerTransportLines) == 0) {

				// Get current point position
				Point pPos;

				// Used only on the transport lines layer when the current feature is not
				// navigable. The reference point is the second vertex of a line or the first
				// vertex of a point, so a line needs at least two vertices. The nearest candidate
				// is chosen by its first vertex; candidates are navigable, selectable lines or
				// features with a visible marker, and ties keep the earlier index.
				if (l.getFeature(fi).getGeometry().isLineType()) {
					/* Second stretch node used for position */
					pPos = (Point)(l.getFeature(fi).getGeometry().getVertices(true)).get(1);
				}

				// Point geometry
				else {
					pPos = (Point)(l.getFeature(fi).getGeometry().getVertices(true)).get(0);
				}

				// Next closer marker implemented using hardcoded distance comparison

				double min_d = -1.0;
				int f = -1;
				double d;

				for (int j = 0; j < l.getNumFeatures(); j++) {

					if ((l.getFeature(j).getNavigable()) && (l.getFeature(j).getSelectable())) {
						if (((l.getFeature(j).getGeometry() != null) && (l.getFeature(j).getGeometry().isLineType()))
						// Requires children visibility consideration
								|| ((l.getFeature(j).getCurrentMarker() != null) && (l.getFeature(j).getCurrentMarker().getVisibility()))) {

							Geometry g = l.getFeature(j).getGeometry();
							Point np = (Point)g.getVertices(true).get(0);
							d = Math.abs(pPos.distanceTo(np));

							// Closer marker found
							if ((min_d == -1) || (d < min_d)) {
								min_d = d;
								f = j;
							}
						}
					}
				}

				// Next element found?
				if (f != -1) {
					l.getFeature(fi).unselect();

					// Select and set index
					l.getFeature(f).select();

					rF = f;
				}
			}

			// Static point
			// Check if there is any point available after this one, or starting from the first marker
			else {
				// Next point found
				boolean npFound = false;

				// Starts from the first feature that is either selected or at the stored index.
				// Example with eligible features at 1, 3 and 5: if 3 is current, 5 is chosen; if 5
				// is current, the forward search finds nothing and the wrap from 0 chooses 1. When
				// no other feature is eligible, the wrap can reselect the current one.
				for (int i = 0; i < l.getNumFeatures(); i++) {
					// Find current navigable point and select next (also if unfixed)
					if (l.getFeature(i).isSelected() || i == fi) {
						l.getFeature(i).unselect();

						if (i < l.getNumFeatures() - 1) {
							// Iterate for next point located after the current one
							for (int j = i + 1; j < l.getNumFeatures(); j++) {
								if ((l.getFeature(j).getNavigable()) && (l.getFeature(j).getSelectable())) {
									if ((l.getFeature(j).getCurrentMarker() == null) || ((l.getFeature(j).getCurrentMarker() != null) && (l.getFeature(j).getCurrentMarker().getVisibility()))) {
										l.getFeature(j).select();

										rF = j;

										npFound = true;

										break;
									}
								}
							}

							if (!npFound) {
								// Relocate to beginning when no more points are available
								for (int j = 0; j <= i; j++) {
									if (l.getFeature(j).getNavigable() && l.getFeature(j).getSelectable()) {
										if ((l.getFeature(j).getCurrentMarker() == null) || ((l.getFeature(j).getCurrentMarker() != null) && (l.getFeature(j).getCurrentMarker().getVisibility()))) {
											l.getFeature(j).select();

											rF = j;

											break;
										}
									}
								}

							}
						}

						else {
							// Iterate until finding the first available point
							for (int j = 0; j < l.getNumFeatures(); j++) {
								if ((l.getFeature(j).getNavigable()) && (l.getFeature(j).getSelectable())) {
									if ((l.getFeature(j).getCurrentMarker() == null) || ((l.getFeature(j).getCurrentMarker() != null) && (l.getFeature(j).getCurrentMarker().getVisibility()))) {
										l.getFeature(j).select();

										rF = j;

										break;
									}
								}
							}
						}

						break;
					}
				}
			}

		}

		// The index is stored even when it is -1, and storing it also clears selectedFeature.
		setFeatureSelectedIndex(rF);

		// Center the current point

		if (rF != -1) {
			// Center map view

			mapFacade.getMap().moveTo(l.getFeature(rF).getGeometry().getBounds().getCenter());

			l.getFeature(rF).showMaptip();
		}

		return rF;
	}

	/**
	 * Mirror of selectNextFeature, walking backwards. With nothing selected it picks the last
	 * eligible feature, except on the transport lines layer, where it picks the first.
	 */
	public int selectPreviousFeature() {
		// Main layer
		Map m = (Map) mapFacade.getMap();

		Vector l = (Vector)(m.getLayerByName(appInterface.getMapMainLayer()));

		// Does the last point have to be selected?
		int fi = getFeatureSelected();

		int rF = -1;

		if (fi == -1) {
			if (l.getName().compareTo(layerTransportLines) != 0) {
				/* Select last navigable feature */
				for (int i = l.getNumFeatures() - 1; i >= 0; i--) {
					Feature f = l.getFeature(i);

					if (f.getNavigable() && f.getSelectable()) {
						if ((f.getCurrentMarker() == null) || ((f.getCurrentMarker() != null) && (f.getCurrentMarker().getVisibility()))) {
							f.select();

							rF = i;

							break;
						}

					}
				}
			}

			else {
				// Select first navigable feature
				for (int i = 0; i < l.getNumFeatures(); i++) {
					Feature f = l.getFeature(i);

					if (f.getNavigable() && f.getSelectable()) {
						if ((f.getCurrentMarker() == null) || ((f.getCurrentMarker() != null) && (f.getCurrentMarker().getVisibility()))) {
							f.select();

							rF = i;

							break;
						}
					}
				}
			}
		}

		else {
			// Hide current map tip
			l.getFeature(fi).hideMaptip();

			// Transport lines?
			if (!l.getFeature(fi).getNavigable() && l.getName().compareTo(layerTransportLines) == 0) {

				// Get current point position
				Point pPos = (Point)(l.getFeature(fi).getGeometry().getVertices(true)).get(0);

				// Next closer marker implemented using hardcoded distance comparison

				double min_d = -1.0;
				// Roles are reversed compared with selectNextFeature: the reference is the current
				// feature's first vertex, a line candidate is measured by its second vertex, and a
				// point with a visible marker by its first vertex.
				int f = -1;
				double d;

				for (int j = 0; j < l.getNumFeatures(); j++) {

					if ((l.getFeature(j).getNavigable()) && (l.getFeature(j).getSelectable())) {
						Point np = null;

						if ((l.getFeature(j).getGeometry() != null) && (l.getFeature(j).getGeometry().isLineType()))
							np = (Point)l.getFeature(j).getGeometry().getVertices(true).get(1);

						// Requires children visibility consideration
						else if ((l.getFeature(j).getCurrentMarker() != null) && (l.getFeature(j).getCurrentMarker().getVisibility()))
							np = (Point)l.getFeature(j).getGeometry().getVertices(true).get(0);

						if (np != null) {
							d = Math.abs(pPos.distanceTo(np));

							// Closer marker found
							if ((min_d == -1) || (d < min_d)) {
								min_d = d;
								f = j;
							}
						}
					}
				}

				// Next element found?
				if (f != -1) {
					l.getFeature(fi).unselect();

					l.getFeature(f).select();

					rF = f;
				}
			}

			// Static point
			// Check if there is any point available previous to this one, or starting from the last
			// marker
			else {
				// Searches backwards from the current position; when nothing eligible lies before
				// it, the search wraps from the last index down to the current one inclusive.
				// Example with eligible features at 1, 3 and 5: current 3 gives 1, and current 1
				// gives 5.
				for (int i = 0; i < l.getNumFeatures(); i++) {
					// Find current navigable point and select previous (also if unfixed)
					if (l.getFeature(i).isSelected() || i == fi) {
						l.getFeature(i).unselect();

						if (i > 0) {
							// Iterate for next point located before the current one
							for (int j = i - 1; j >= 0; j--) {
								if ((l.getFeature(j).getNavigable()) && (l.getFeature(j).getSelectable())) {
									if ((l.getFeature(j).getCurrentMarker() == null) || ((l.getFeature(j).getCurrentMarker() != null) && (l.getFeature(j).getCurrentMarker().getVisibility()))) {
										l.getFeature(j).select();

										rF = j;

										break;
									}
								}
							}

							if (rF == -1) {
								// Relocate to the end when no more points are available
								for (int j = l.getNumFeatures() - 1; j >= i; j--) {
									if (l.getFeature(j).getNavigable() && l.getFeature(j).getSelectable()) {
										if ((l.getFeature(j).getCurrentMarker() == null) || ((l.getFeature(j).getCurrentMarker() != null) && (l.getFeature(j).getCurrentMarker().getVisibility()))) {
											l.getFeature(j).select();

											rF = j;

											break;
										}
									}
								}
							}
						}

						else {
							// Iterate until finding the first available previous point
							for (int j = l.getNumFeatures() - 1; j >= 0; j--) {
								if ((l.getFeature(j).getNavigable()) && (l.getFeature(j).getSelectable())) {
									if ((l.getFeature(j).getCurrentMarker() == null) || ((l.getFeature(j).getCurrentMarker() != null) && (l.getFeature(j).getCurrentMarker().getVisibility()))) {
										l.getFeature(j).select();

										rF = j;

										break;
									}
								}
							}
						}

						break;
					}
				}
			}

		}

		setFeatureSelectedIndex(rF);

		// Center the current point

		if (rF != -1) {

			mapFacade.getMap().moveTo(l.getFeature(rF).getGeometry().getBounds().getCenter());

			l.getFeature(rF).showMaptip();
		}

		return rF;
	}

	/**
	 * Must be called before any styling, loading or navigation, because all of them read resources
	 * or the main layer name through this interface.
	 */
	public void setAppInterface(AppInterface appInterface) {
		this.appInterface = appInterface;
	}

	/**
	 * Stores p as the reference point for stop distances and shows it on its own layer as a point
	 * with a radius circle and a centre icon. The first call creates that single feature; later
	 * calls move it, or replace its geometry when that geometry is not a PointRadius. The radius
	 * comes from the tramway radius setting for both stop types, parsed as a double. A null p is
	 * stored, and the layer keeps whatever it showed before.
	 */
	public void showCloseStopsRadius(Coordinates p) {

		closeStopsPositionRequested = p;

		Vector l = getOrCreateLayer(layerRequestStopsCenter);

		if (p != null) {
			if (l.getNumFeatures() == 0) {
				PointRadius r = new PointRadius(p);

				String rds = appInterface.getAppResources().getString(R.string.config_closeTramwayStopsRequestRadius);
				r.setRadius(Double.parseDouble(rds), l.getMap());

				// Setup circle draw style

				android.graphics.Paint pn = new android.graphics.Paint();

				int fillColor = appInterface.getAppResources().getColor(R.color.close_stops_radius_color);

				pn.setColor(fillColor);

				pn.setAlpha(Integer.parseInt(appInterface.getAppResources().getString(R.string.close_stops_radius_alpha)));

				pn.setStrokeWidth(Integer.parseInt(appInterface.getAppResources().getString(R.string.close_stops_radius_stroke_width)));

				r.setRadiusStyle(pn);

				// Feature

				Feature rF = new com.android.gsl_map_lib.Feature(r);

				rF.setNavigable(false);

				rF.setTouchable(false);

				// Setup icon

				Marker m;

				Bitmap bmp2 = getAppInterface().getCachedBitmap(R.drawable.ic_stop_center);

				if (bmp2 == null) {
					bmp2 = BitmapFactory.decodeResource(appInterface.getAppResources(), R.drawable.ic_stop_center);

					getAppInterface().cacheBitmap(R.drawable.ic_stop_center, bmp2);
				}

				m = new Marker(bmp2);

				rF.setIconImage(m);

				l.addFeature(rF);

				l.setVisibility(true);

			}

			else {
				// Move feature to the given position
				Feature f = l.getFeature(0);
				// A geometry that is not a PointRadius is replaced by a new PointRadius with the
				// same radius and paint setup as above; the centre icon stays as it was.
				if (f.getGeometry() instanceof PointRadius) {
					((PointRadius)f.getGeometry()).setCoordinates(p.getX(), p.getY(), p.getProjection());
				} else {
					PointRadius r = new PointRadius(p);

					String rds = appInterface.getAppResources().getString(R.string.config_closeTramwayStopsRequestRadius);
					r.setRadius(Double.parseDouble(rds), l.getMap());

					// Setup circle draw style

					android.graphics.Paint pn = new android.graphics.Paint();

					int fillColor = appInterface.getAppResources().getColor(R.color.close_stops_radius_color);

					pn.setColor(fillColor);

					pn.setAlpha(Integer.parseInt(appInterface.getAppResources().getString(R.string.close_stops_radius_alpha)));

					pn.setStrokeWidth(Integer.parseInt(appInterface.getAppResources().getString(R.string.close_stops_radius_stroke_width)));

					r.setRadiusStyle(pn);

					// Assign new geometry
					f.setGeometry(r);
				}

			}

		}

	}

	/**
	 * Joins the bounds of all main-layer features, each brought into the map projection, and zooms
	 * to the result; a feature without its own bounds uses its geometry's bounds. Example: boxes
	 * (0,0)-(10,10) and (5,-2)-(20,8) give (0,-2)-(20,10). An empty or missing layer leaves the
	 * view unchanged.
	 */
	public void zoomToMainLayer() {
		// Initially calculate bounding box for all markers located in the maps
		Double minX = null;
		Double minY = null;
		Double maxX = null;
		Double maxY = null;

		Vector l = (Vector)(mapFacade.getMap().getLayerByName(appInterface.getMapMainLayer()));

		if (l != null) {
			for (int i = 0, size = l.getNumFeatures(); i < size; i++) {
				Feature f = l.getFeature(i);

				Extent bbox = f.getBounds();

				if (bbox == null) {
					bbox = f.getGeometry().getBounds();
				}

				// Reproject the bbox and markers

				if (mapFacade.getMap().getProjection() != bbox.getProjection())
					bbox.changeProjection(mapFacade.getMap().getProjection());

				// Min X
				if ((minX == null) || (minX > bbox.getMinX())) {
					minX = bbox.getMinX();
				}

				// Min Y
				if ((minY == null) || (minY > bbox.getMinY())) {
					minY = bbox.getMinY();
				}

				// Max X
				if ((maxX == null) || (maxX < bbox.getMaxX())) {
					maxX = bbox.getMaxX();
				}

				// Max Y
				if ((maxY == null) || (maxY < bbox.getMaxY())) {
					maxY = bbox.getMaxY();
				}

			}
		}

		if ((minX != null) && (maxX != null) && (minY != null) && (maxY != null)) {
			// Build extent for the current data
			Extent e = new Extent(minX, minY, maxX, maxY, mapFacade.getMap().getProjection());

			zoomToExtent(e);

		}

	}

	// Feature selection

	public void setFeatureSelectedIndex(int index) {
		// Clearing selectedFeature first also unselects it, so after this call only the index
		// selection remains.
		setSelectedFeature(null);

		this.featureSelectedIndex = index;
	}

	// Move the viewport
	public void moveToPosition(double x, double y) {
		// Unlike moveToProjectedPosition, no projection is passed to Coordinates.
		mapFacade.getMap().moveTo(new Coordinates(x, y));
	}

	public void moveToPositionZoom(double x, double y, int zoomLevel) {
		mapFacade.getMap().moveTo(new Coordinates(x, y), zoomLevel);
	}

	public void moveToProjectedPosition(double x, double y, String projection, int zoomLevel) {
		// A zoomLevel below 0 calls moveTo without a zoom level; centerOnLocation uses this with
		// -1.
		if (zoomLevel > -1)
			mapFacade.getMap().moveTo(new Coordinates(x, y, projection), zoomLevel);
		else
			mapFacade.getMap().moveTo(new Coordinates(x, y, projection));
	}

	// Centres the map on a GPS fix, given in EPSG:4326, keeping the zoom level.
	public void centerOnLocation(Location l) {
		moveToProjectedPosition(l.getLongitude(), l.getLatitude(), "EPSG:4326", -1);
	}

	// The status of a fix is shown through the user marker's icon (showUserLocation), so there
	// is nothing more to update here.
	public void updateLocationStatus(Location l, int status) {
	}

	public void moveToLocation(Location l) {
		// Longitude is used as x and latitude as y, with no projection given, unlike
		// centerOnLocation.
		moveToPosition(l.getLongitude(), l.getLatitude());
	}

	public void cancelAffectionsRequest() {
		// Interrupting the thread and dropping it lets the next loadAffections build a new
		// request. affectionsLoaded is left as it is, so after a completed load nothing is fetched
		// again.
		if (affectionsRequest != null) {
			affectionsRequest.interrupt();
			affectionsRequest = null;
		}
	}

	public void moveToLocationZoom(Location l, int zoomLevel) {
		moveToPositionZoom(l.getLongitude(), l.getLatitude(), zoomLevel);
	}

	/**
	 * Unselects the touched stop, empties closeStopList (creating it on first use), and interrupts
	 * and drops both requests. Each request's loaded and failed flags are cleared only when that
	 * request existed. loadCloseStops calls this first, so a new load starts from cleared state.
	 */
	public void resetCloseStops() {
		// Unselect currently selected stops
		if (selectedFeature != null)
			setSelectedFeature(null);

		// -- Clear stops list

		if (closeStopList != null) {
			closeStopList.clear();
		} else {
			closeStopList = new ArrayList<StopInfo>();
		}

		// Interrupt bus stops request
		if (closeBusStopsRequest != null) {
			closeBusStopsRequest.interrupt();
			closeBusStopsRequest = null;
			closeBusStopsLoaded = false;
			closeBusStopsFailed = false;
		}

		// Interrupt tramway stops request
		if (closeTramwayStopsRequest != null) {
			closeTramwayStopsRequest.interrupt();
			closeTramwayStopsRequest = null;
			closeTramwayStopsLoaded = false;
			closeTramwayStopsFailed = false;
		}
	}

	// Move the minimum X, Y, MaxX, MaxY indicated inside the view
	public void zoomToExtent(Extent e) {

		// disabled is set by disable() and is checked only here; once it is set, zoom requests are
		// ignored.
		if (disabled)
			return;

		// The extent is cloned before any reprojection, so the caller's object is left unchanged.
		boolean google = (getMapFacade().getMap().getBaseLayer() instanceof com.android.gsl_map_lib.layer.Google);

		e = e.clone();

		if (!google) {
			// Projection of the extent
			String ep = e.getProjection();

			// Start testing with the established zoom
			if (ep == null) {
				// An extent without a projection is treated as EPSG:4326.
				ep = "EPSG:4326";
			}

			String mapP = getMapFacade().getMap().getProjection();

			// Reproject the bounds to the map's projection
			if (!mapP.equals(ep)) {
				e.changeProjection(mapP);
			}

			// Get the center of the collection
			double[] center = null;
			double[] bounds;

			center = e.getCenterArray();

			// Start with the maximum zoom and related bounds
			int zoom = getMapFacade().getMap().getZoomForExtent(e);

			// Starting from getZoomForExtent, the bounds at that zoom's resolution around the
			// centre are tested against the extent. While they do not contain it, the zoom is
			// lowered by one and the bounds recomputed. Example: starting at 15, with the bounds
			// at 15 and 14 too small and those at 13 containing the extent, the map moves to 13.
			// Zoom 0 is accepted without a test.
			bounds = getMapFacade().getMap().calculateBoundsArray(center[0], center[1], ((Double)getMapFacade().getMap().getResolutions().get(zoom)).doubleValue(), getMapFacade().getMap().getHeight(), getMapFacade().getMap().getWidth());

			// Start checking a greater zoom
			while (zoom > 0) {
				// Check if all features are covered by the bounds
				boolean locationInside = Extent.contains(bounds[0], bounds[1], bounds[2], bounds[3], mapP, e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY(), mapP);

				// Store the computed zoom
				if (locationInside) {
					break;
				}

				zoom--;

				bounds = getMapFacade().getMap().calculateBoundsArray(center[0], center[1], ((Double)getMapFacade().getMap().getResolutions().get(zoom)).doubleValue(), getMapFacade().getMap().getHeight(), getMapFacade().getMap().getWidth());
			}

			getMapFacade().getMap().moveTo(center[0], center[1], zoom);

		} else {
			// This branch does not reproject the extent: its Y values are passed as latitudes and
			// its X values as longitudes. newLatLngBounds without a size needs a measured map
			// view, so the candidate size is supplied while width or height is still 0. After the
			// camera moves, its zoom is converted back into a resolution index and the map moves
			// to the centre at that index.
			double[] center = e.getCenterArray();

			LatLngBounds latLngBounds = new LatLngBounds(new LatLng(e.getMinY(), e.getMinX()), new LatLng(e.getMaxY(), e.getMaxX()));

			// The candidate size is used while the map view has not been measured
			CameraUpdate update;

			if (getMapWidth() != 0 && getMapHeight() != 0) {
				update = CameraUpdateFactory.newLatLngBounds(latLngBounds, 0);
			} else {
				update = CameraUpdateFactory.newLatLngBounds(latLngBounds, getMapFacade().getMap().getCandidateWidth(), getMapFacade().getMap().getCandidateHeight(), 0);
			}

			getMapFacade().getMap().getGoogleView().getGoogleMapObject().getGoogleMap().moveCamera(update);

			int zoom = getMapFacade().getMap().getGoogleView().getResolutionIndexForGoogleZoom(getMapFacade().getMap().getGoogleView().getGoogleMapObject().getZoom());

			getMapFacade().getMap().moveTo(center[0], center[1], zoom);
		}

	}

	/**
	 * Same as cancelAffectionsRequest, for the public transport request.
	 */
	public void cancelPublicTransportRequest() {
		if (publicTransportRequest != null) {
			publicTransportRequest.interrupt();
			publicTransportRequest = null;
		}
	}

	/**
	 * Same as cancelAffectionsRequest, for the traffic cuts request.
	 */
	public void cancelTrafficCutsRequest() {
		if (trafficCutsRequest != null) {
			trafficCutsRequest.interrupt();
			trafficCutsRequest = null;
		}
	}

	/**
	 * Returns true if both close stops layers have finished, either loaded successfully or failed.
	 *
	 * @return true if both close stops layers have been loaded successfully or failed, false otherwise
	 */
	public boolean isCloseStopsLoaded() {
		return (closeBusStopsLoaded && closeTramwayStopsLoaded) || (closeTramwayStopsFailed && closeBusStopsLoaded) || (closeBusStopsFailed && closeTramwayStopsLoaded) || (closeBusStopsFailed && closeTramwayStopsFailed);
	}

	/**
	 * Unselects the indexed feature of the main layer without changing featureSelectedIndex. When
	 * getFeature gives null for that index and the main layer is the bus stop layer, the same
	 * index is tried on the tramway layer.
	 */
	public void unselectMainFeature() {
		int fi = getFeatureSelected();

		// Unselect the corresponding feature in the main layer
		if (fi != -1) {
			Feature f = ((Vector)(mapFacade.getMap().getLayerByName(appInterface.getMapMainLayer()))).getFeature(fi);

			if (f != null) {
				f.unselect();
			} else {
				String layerName = appInterface.getMapMainLayer();

				// Tramway stops share the close stops mode with bus stops
				if (layerName.compareTo(closeBusStops) == 0) {
					Feature f2 = ((Vector)(mapFacade.getMap().getLayerByName(closeTramwayStops))).getFeature(fi);

					if (f2 != null) {
						f2.unselect();
					}

				}

			}
		}
	}

	public void refreshMap() {
		if (mapFacade.getMap() != null) {
			mapFacade.getMap().refreshMap();
		}
	}

	/**
	 * Features are removed one at a time from the front until none are left; then the layer's
	 * selected and visible lists are cleared and the index is reset. A missing main layer leaves
	 * everything unchanged.
	 */
	public void clearMainLayer() {
		Vector l = (Vector)(mapFacade.getMap().getLayerByName(appInterface.getMapMainLayer()));

		if (l != null) {
			// Remove all points
			while (l.getNumFeatures() > 0) {
				l.removeFeature(l.getFeature(0));
			}

			// Clear the layer selected and visible features lists
			l.clearFeatureList();

			setFeatureSelectedIndex(-1);
		}
	}

	/**
	 * The marker is kept, so a later showUserLocationAt makes it visible again.
	 */
	public void hideUserLocation() {
		if (userLocation != null) {
			userLocation.setVisible(false);
		}
	}

	// Disable the map viewer
	public void disable() {
		disabled = true;
	}

	public void destroy() {
		if ((mapFacade != null) && (mapFacade.getMap() != null)) {
			mapFacade.getMap().destroy();
		}
	}

	/**
	 * Builds a point feature on the routes layer from the model's style properties; a point
	 * without an icon is dropped, although the layer is still created first. The icon is rescaled
	 * only when an explicit iconheight or iconwidth differs from the bitmap, ignoring the aspect
	 * ratio. Icon ids, position, offsets and the per-zoom lists are copied to feature attributes,
	 * where changeStyleForNewResolution later reads them. p.selected sets navigable, and p.visible
	 * sets selectable and touchable.
	 */
	public void addRoutePoint(PointFeature p) {
		Vector l = getOrCreateLayer(layerRoutes);

		if ((p == null) || (p.style == null) || (p.style.properties == null) || (p.style.properties.getValue("icon") == null)) {
			return;
		}

		// The id is p.id as plain text with no layer prefix; the touch listener parses ids without
		// '_' as integers.
		Feature f = new com.android.gsl_map_lib.Feature("" + p.id, p.point.clone());

		// Marker
		Marker m;

		int resourceId = (Integer)p.style.properties.getValue("icon");

		Bitmap bmp = getAppInterface().getCachedBitmap(resourceId);

		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(appInterface.getAppResources(), resourceId);

			getAppInterface().cacheBitmap(resourceId, bmp);
		}

		m = new Marker(bmp);

		f.setAttribute("icon", resourceId);

		int h = m.getGraphic().getHeight();
		int w = m.getGraphic().getWidth();

		// Overwrite height and width?
		boolean rescale = false;

		if (p.style.properties.getValue("iconheight") != null) {
			int h2 = (Integer)p.style.properties.getValue("iconheight");

			if (h2 != h) {
				h = h2;
				rescale = true;
			}
		}

		if (p.style.properties.getValue("iconwidth") != null) {
			int w2 = (Integer)p.style.properties.getValue("iconwidth");

			if (w2 != w) {
				w = w2;
				rescale = true;
			}
		}

		// Rescale the icon?
		if (rescale) {
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(m.getGraphic(), w, h, true);
			m.setBitmap(resizedBitmap);
		}

		// Gravity point where the icon will be located
		if (p.style.properties.getValue("iconposition") != null) {
			m.setMarkerPosition((String)p.style.properties.getValue("iconposition"));
			f.setAttribute("iconposition", (String)p.style.properties.getValue("iconposition"));
		}

		if ((p.style.properties.getValue("iconoffsettop") != null) || (p.style.properties.getValue("iconoffsetleft") != null)) {

			int offsetTop = 0;
			int offsetLeft = 0;

			if (p.style.properties.getValue("iconoffsettop") != null) {
				offsetTop = (Integer)p.style.properties.getValue("iconoffsettop");
				f.setAttribute("iconoffsettop", (Integer)p.style.properties.getValue("iconoffsettop"));
			}

			if (p.style.properties.getValue("iconoffsetleft") != null) {
				offsetLeft = (Integer)p.style.properties.getValue("iconoffsetleft");
				f.setAttribute("iconoffsetleft", (Integer)p.style.properties.getValue("iconoffsetleft"));
			}

			m.setGravityPoint(new com.android.gsl_map_lib.Pixel(offsetLeft, offsetTop));
		}

		f.setIconImage(m);

		// Is the feature navigable?
		if (p.selected) {
			f.setNavigable(true);
		}

		else {
			f.setNavigable(false);
		}

		// Is the feature selectable?
		if (p.visible) {
			f.setSelectable(true);

			f.setTouchable(true);

		}

		else {
			f.setSelectable(false);

			f.setTouchable(false);
		}

		// Selected icon and size for navigable and selectable features

		if (p.style.properties.getValue("iconselected") != null) {

			int iconId = (Integer)p.style.properties.getValue("iconselected");

			Bitmap bmp2 = getAppInterface().getCachedBitmap(iconId);

			if (bmp2 == null) {
				bmp2 = BitmapFactory.decodeResource(appInterface.getAppResources(), iconId);

				getAppInterface().cacheBitmap(iconId, bmp2);
			}

			Marker m2 = new Marker(bmp2);

			f.setAttribute("iconselected", iconId);

			// h and w are reused for the selected marker and restart from the size of its bitmap.
			h = m2.getGraphic().getHeight();
			w = m2.getGraphic().getWidth();

			// Overwrite height and width?
			rescale = false;

			if (p.style.properties.getValue("iconselectedheight") != null) {
				int h2 = (Integer)p.style.properties.getValue("iconselectedheight");

				if (h2 != h) {
					h = h2;
					rescale = true;
				}
			}

			if (p.style.properties.getValue("iconselectedwidth") != null) {
				int w2 = (Integer)p.style.properties.getValue("iconselectedwidth");

				if (w2 != w) {
					w = w2;
					rescale = true;
				}
			}

			// Rescale the icon?
			if (rescale) {
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(m2.getGraphic(), w, h, true);
				m2.setBitmap(resizedBitmap);
			}

			// Gravity point where the icon will be located
			if (p.style.properties.getValue("iconposition") != null) {
				m2.setMarkerPosition((String)p.style.properties.getValue("iconposition"));
			}

			if ((p.style.properties.getValue("iconoffsettop") != null) || (p.style.properties.getValue("iconoffsetleft") != null)) {

				int offsetTop = 0;
				int offsetLeft = 0;

				if (p.style.properties.getValue("iconoffsettop") != null) {
					offsetTop = (Integer)p.style.properties.getValue("iconoffsettop");
				}

				if (p.style.properties.getValue("iconoffsetleft") != null) {
					offsetLeft = (Integer)p.style.properties.getValue("iconoffsetleft");
				}

				m2.setGravityPoint(new com.android.gsl_map_lib.Pixel(offsetLeft, offsetTop));
			}

			f.setSelectedIconImage(m2);
		}

		// Dynamic zoom level resize
		// Assign the zoom level resize

		if (p.style.properties.getValue("zoomstyleupdatelist") != null) {
			// Size lists are copied only when a zoom list exists. Without one, getZoomStyleIndex
			// returns -2 and the zoom handler leaves the icons as they are built here.
			f.setAttribute("zoomstyleupdatelist", p.style.properties.getValue("zoomstyleupdatelist"));

			if (p.style.properties.getValue("heightlist") != null) {
				f.setAttribute("heightlist", p.style.properties.getValue("heightlist"));
			}

			if (p.style.properties.getValue("widthlist") != null) {
				f.setAttribute("widthlist", p.style.properties.getValue("widthlist"));
			}

			if (p.style.properties.getValue("selectedheightlist") != null) {
				f.setAttribute("selectedheightlist", p.style.properties.getValue("selectedheightlist"));
			}

			if (p.style.properties.getValue("selectedwidthlist") != null) {
				f.setAttribute("selectedwidthlist", p.style.properties.getValue("selectedwidthlist"));
			}

		}

		// Point tolerance
		f.setTouchingTolerance(appInterface.getAppResources().getInteger(R.integer.point_tolerance));

		f.setUseMarkerTouchingTolerance(true);

		// The event fires after the feature is on the layer.
		l.addFeature(f);

		String type = appInterface.getAppResources().getString(R.string.constant_wmsclient_eventOnFeatureAdded);
		mapFacade.getMap().getEvents().trigger(new Event(type, f));

	}

	/**
	 * Same as addRoutePoint, for a detailed point.
	 */
	public void addRouteDetailedPoint(DetailedPointFeature p) {
		Vector l = getOrCreateLayer(layerRoutes);

		if ((p == null) || (p.style == null) || (p.style.properties == null) || (p.style.properties.getValue("icon") == null)) {
			return;
		}

		Feature f = new com.android.gsl_map_lib.Feature("" + p.id, p.point.clone());

		// Marker
		Marker m;

		int resourceId = (Integer)p.style.properties.getValue("icon");

		Bitmap bmp = getAppInterface().getCachedBitmap(resourceId);

		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(appInterface.getAppResources(), resourceId);

			getAppInterface().cacheBitmap(resourceId, bmp);
		}

		m = new Marker(bmp);

		f.setAttribute("icon", resourceId);

		int h = m.getGraphic().getHeight();
		int w = m.getGraphic().getWidth();

		// Overwrite height and width?
		boolean rescale = false;

		if (p.style.properties.getValue("iconheight") != null) {
			int h2 = (Integer)p.style.properties.getValue("iconheight");

			if (h2 != h) {
				h = h2;
				rescale = true;
			}
		}

		if (p.style.properties.getValue("iconwidth") != null) {
			int w2 = (Integer)p.style.properties.getValue("iconwidth");

			if (w2 != w) {
				w = w2;
				rescale = true;
			}
		}

		// Rescale the icon?
		if (rescale) {
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(m.getGraphic(), w, h, true);
			m.setBitmap(resizedBitmap);
		}

		// Gravity point where the icon will be located
		if (p.style.properties.getValue("iconposition") != null) {
			m.setMarkerPosition((String)p.style.properties.getValue("iconposition"));
			f.setAttribute("iconposition", (String)p.style.properties.getValue("iconposition"));
		}

		if ((p.style.properties.getValue("iconoffsettop") != null) || (p.style.properties.getValue("iconoffsetleft") != null)) {

			int offsetTop = 0;
			int offsetLeft = 0;

			if (p.style.properties.getValue("iconoffsettop") != null) {
				f.setAttribute("iconoffsettop", p.style.properties.getValue("iconoffsettop"));

				offsetTop = (Integer)p.style.properties.getValue("iconoffsettop");
			}

			if (p.style.properties.getValue("iconoffsetleft") != null) {
				f.setAttribute("iconoffsetleft", p.style.properties.getValue("iconoffsetleft"));
				offsetLeft = (Integer)p.style.properties.getValue("iconoffsetleft");
			}

			m.setGravityPoint(new com.android.gsl_map_lib.Pixel(offsetLeft, offsetTop));
		}

		f.setIconImage(m);

		// Is the feature navigable?
		if (p.selected) {
			f.setNavigable(true);
		}

		else {
			f.setNavigable(false);
		}

		// Is the feature selectable?
		if (p.visible) {
			f.setSelectable(true);

			f.setTouchable(true);

		}

		else {
			f.setSelectable(false);

			f.setTouchable(false);
		}

		// Selected icon and size for navigable and selectable features

		if (p.style.properties.getValue("iconselected") != null) {

			int iconId = (Integer)p.style.properties.getValue("iconselected");

			Bitmap bmp2 = getAppInterface().getCachedBitmap(iconId);

			if (bmp2 == null) {
				bmp2 = BitmapFactory.decodeResource(appInterface.getAppResources(), iconId);

				getAppInterface().cacheBitmap(iconId, bmp2);
			}

			Marker m2 = new Marker(bmp2);

			f.setAttribute("iconselected", iconId);

			h = m2.getGraphic().getHeight();
			w = m2.getGraphic().getWidth();

			// Overwrite height and width?
			rescale = false;

			if (p.style.properties.getValue("iconselectedheight") != null) {
				int h2 = (Integer)p.style.properties.getValue("iconselectedheight");

				if (h2 != h) {
					h = h2;
					rescale = true;
				}
			}

			if (p.style.properties.getValue("iconselectedwidth") != null) {
				int w2 = (Integer)p.style.properties.getValue("iconselectedwidth");

				if (w2 != w) {
					w = w2;
					rescale = true;
				}
			}

			// Rescale the icon?
			if (rescale) {
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(m2.getGraphic(), w, h, true);
				m2.setBitmap(resizedBitmap);
			}

			// Gravity point where the icon will be located
			if (p.style.properties.getValue("iconposition") != null) {
				m2.setMarkerPosition((String)p.style.properties.getValue("iconposition"));
			}

			if ((p.style.properties.getValue("iconoffsettop") != null) || (p.style.properties.getValue("iconoffsetleft") != null)) {

				int offsetTop = 0;
				int offsetLeft = 0;

				if (p.style.properties.getValue("iconoffsettop") != null) {
					offsetTop = (Integer)p.style.properties.getValue("iconoffsettop");
				}

				if (p.style.properties.getValue("iconoffsetleft") != null) {
					offsetLeft = (Integer)p.style.properties.getValue("iconoffsetleft");
				}

				m2.setGravityPoint(new com.android.gsl_map_lib.Pixel(offsetLeft, offsetTop));
			}

			f.setSelectedIconImage(m2);
		}

		// Dynamic zoom level resize
		// Assign the zoom level resize

		if (p.style.properties.getValue("zoomstyleupdatelist") != null) {
			f.setAttribute("zoomstyleupdatelist", p.style.properties.getValue("zoomstyleupdatelist"));

			if (p.style.properties.getValue("heightlist") != null) {
				f.setAttribute("heightlist", p.style.properties.getValue("heightlist"));
			}

			if (p.style.properties.getValue("widthlist") != null) {
				f.setAttribute("widthlist", p.style.properties.getValue("widthlist"));
			}

			if (p.style.properties.getValue("selectedheightlist") != null) {
				f.setAttribute("selectedheightlist", p.style.properties.getValue("selectedheightlist"));
			}

			if (p.style.properties.getValue("selectedwidthlist") != null) {
				f.setAttribute("selectedwidthlist", p.style.properties.getValue("selectedwidthlist"));
			}

		}

		// Point tolerance
		f.setTouchingTolerance(appInterface.getAppResources().getInteger(R.integer.point_tolerance));

		f.setUseMarkerTouchingTolerance(true);

		l.addFeature(f);

		String type = appInterface.getAppResources().getString(R.string.constant_wmsclient_eventOnFeatureAdded);
		mapFacade.getMap().getEvents().trigger(new Event(type, f));

	}

	/**
	 * Builds a line feature on the routes layer with a normal paint as style 0 and, when
	 * selectedcolor is given, a selected paint as style 1 used while selected. color, opacity and
	 * thickness are read without checks, so they must be present. Stroke widths per zoom step come
	 * later from thicknesslist and selectedthicknesslist through applyLineThickness.
	 */
	public void addRouteLine(LineFeature p) {
		Vector l = getOrCreateLayer(layerRoutes);

		if (p != null) {

			// Draw the line segments
			p.line.setDrawSegments(true);

			// No decoration on the segments
			p.line.setDrawSegmentsStyle(com.android.gsl_map_lib.Geometry.GeometrySegmentStyle.NONE);

			// The segment settings above are made on p.line itself, before it is cloned into the
			// feature.
			Feature f = new com.android.gsl_map_lib.Feature("" + p.id, p.line.clone());

			// Paints to be used depending on its selected state

			android.graphics.Paint pn = new android.graphics.Paint();

			pn.setAntiAlias(true);

			pn.setStrokeCap(android.graphics.Paint.Cap.ROUND);

			pn.setColor((Integer)p.style.properties.getValue("color"));

			f.setAttribute("color", p.style.properties.getValue("color"));

			// Opacity range 0 - 100 is converted to 0 - 255
			pn.setAlpha(Math.round(((Integer)p.style.properties.getValue("opacity")).intValue() * 256) / 100);

			// For the alpha set above, opacity 50 gives 50 * 256 / 100 = 128; the raw opacity is
			// kept as an attribute.
			f.setAttribute("opacity", p.style.properties.getValue("opacity"));

			pn.setStrokeWidth((Integer)p.style.properties.getValue("thickness"));

			f.setAttribute("thickness", p.style.properties.getValue("thickness"));

			pn.setStyle(android.graphics.Paint.Style.STROKE);
			pn.setStrokeJoin(android.graphics.Paint.Join.ROUND);

			if (p.style.properties.getValue("dashstyle") != null) {
				String s = (String)p.style.properties.getValue("dashstyle");

				f.setAttribute("dashstyle", p.style.properties.getValue("dashstyle"));

				if (s.compareTo("dot") == 0) {
					// A dot dash style draws 10 units on and 20 off, starting at phase 0. Any
					// other dashstyle value leaves a solid line but is still stored as an
					// attribute.
					pn.setPathEffect(new android.graphics.DashPathEffect(new float[] { 10, 20 }, 0));
				}
			}

			// Set standard style
			f.addStyle(pn);

			f.selectStyle(0);

			// Is the feature navigable?
			if (p.selected) {
				f.setNavigable(true);
			}

			else {
				f.setNavigable(false);
			}

			// Is the feature selectable?
			if (p.visible) {
				f.setSelectable(true);

				f.setTouchable(true);

			}

			else {
				f.setSelectable(false);

				f.setTouchable(false);
			}

			if ((p.style.properties.getValue("selectedcolor") != null)) {
				android.graphics.Paint pn2 = new android.graphics.Paint();

				pn2.setAntiAlias(true);

				pn2.setStrokeCap(android.graphics.Paint.Cap.ROUND);

				// Only the selected paint gets a shadow: radius 1, no offset, opaque grey.
				pn2.setShadowLayer(1, 0, 0, 0xff888888);

				pn2.setColor((Integer)p.style.properties.getValue("selectedcolor"));

				f.setAttribute("selectedcolor", p.style.properties.getValue("selectedcolor"));

				if ((p.style.properties.getValue("selectedopacity") != null)) {
					pn2.setAlpha(Math.round(((Integer)p.style.properties.getValue("selectedopacity")).intValue() * 256) / 100);

					f.setAttribute("selectedopacity", p.style.properties.getValue("selectedopacity"));
				}

				if ((p.style.properties.getValue("selectedthickness") != null)) {
					pn2.setStrokeWidth((Integer)p.style.properties.getValue("selectedthickness"));

					f.setAttribute("selectedthickness", p.style.properties.getValue("selectedthickness"));
				}

				pn2.setStyle(android.graphics.Paint.Style.STROKE);
				pn2.setStrokeJoin(android.graphics.Paint.Join.ROUND);

				if ((p.style.properties.getValue("selecteddashstyle") != null)) {
					String s = (String)p.style.properties.getValue("selecteddashstyle");

					f.setAttribute("selecteddashstyle", p.style.properties.getValue("selecteddashstyle"));

					if (s.compareTo("dot") == 0) {
						pn2.setPathEffect(new android.graphics.DashPathEffect(new float[] { 10, 20 }, 0));
					}
				}

				f.addStyle(pn2);

				// Index 1 is pn2, the second style added; without selectedcolor the feature has
				// only style 0.
				f.selectStyleWhenSelected(1);
			}

			// thicknesslist and selectedthicknesslist are copied only together with a zoom list;
			// getZoomStyleIndex needs that list to produce an index for applyLineThickness.
			if (p.style.properties.getValue("zoomstyleupdatelist") != null) {
				f.setAttribute("zoomstyleupdatelist", p.style.properties.getValue("zoomstyleupdatelist"));

				if (p.style.properties.getValue("thicknesslist") != null) {
					f.setAttribute("thicknesslist", p.style.properties.getValue("thicknesslist"));
				}

				if (p.style.properties.getValue("selectedthicknesslist") != null) {
					f.setAttribute("selectedthicknesslist", p.style.properties.getValue("selectedthicknesslist"));
				}
			}

			// Select clicked point right on the geometry
			f.setProjectTouchedPointToGeometry(true);

			// Lines use the line tolerance resource and low touch priority, while the point
			// methods use the point tolerance with marker touching tolerance.
			f.setTouchingTolerance(appInterface.getAppResources().getInteger(R.integer.line_tolerance));
			f.setTouchPriority(Feature.TouchPriority.LOW);

			l.addFeature(f);

			String type = appInterface.getAppResources().getString(R.string.constant_wmsclient_eventOnFeatureAdded);
			mapFacade.getMap().getEvents().trigger(new Event(type, f));

		}

	}

	/**
	 * Same as addRoutePoint, on the transport_lines layer.
	 */
	public void addTransportLinePoint(RouteStop p) {
		Vector l = getOrCreateLayer(layerTransportLines);

		if ((p == null) || (p.style == null) || (p.style.properties == null) || (p.style.properties.getValue("icon") == null)) {
			return;
		}

		// The id comes from p.order and navigable follows p.stop; everything else matches
		// addRoutePoint.
		Feature f = new com.android.gsl_map_lib.Feature("" + p.order, p.point.clone());

		// Marker
		Marker m;

		int resourceId = (Integer)p.style.properties.getValue("icon");

		Bitmap bmp = getAppInterface().getCachedBitmap(resourceId);

		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(appInterface.getAppResources(), resourceId);

			getAppInterface().cacheBitmap(resourceId, bmp);
		}

		m = new Marker(bmp);

		f.setAttribute("icon", resourceId);

		int h = m.getGraphic().getHeight();
		int w = m.getGraphic().getWidth();

		// Overwrite height and width?
		boolean rescale = false;

		if (p.style.properties.getValue("iconheight") != null) {
			int h2 = (Integer)p.style.properties.getValue("iconheight");

			if (h2 != h) {
				h = h2;
				rescale = true;
			}
		}

		if (p.style.properties.getValue("iconwidth") != null) {
			int w2 = (Integer)p.style.properties.getValue("iconwidth");

			if (w2 != w) {
				w = w2;
				rescale = true;
			}
		}

		// Rescale the icon?
		if (rescale) {
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(m.getGraphic(), w, h, true);
			m.setBitmap(resizedBitmap);
		}

		// Gravity point where the icon will be located
		if (p.style.properties.getValue("iconposition") != null) {
			m.setMarkerPosition((String)p.style.properties.getValue("iconposition"));
			f.setAttribute("iconposition", (String)p.style.properties.getValue("iconposition"));
		}

		if ((p.style.properties.getValue("iconoffsettop") != null) || (p.style.properties.getValue("iconoffsetleft") != null)) {

			int offsetTop = 0;
			int offsetLeft = 0;

			if (p.style.properties.getValue("iconoffsettop") != null) {
				offsetTop = (Integer)p.style.properties.getValue("iconoffsettop");
				f.setAttribute("iconoffsettop", (Integer)p.style.properties.getValue("iconoffsettop"));
			}

			if (p.style.properties.getValue("iconoffsetleft") != null) {
				offsetLeft = (Integer)p.style.properties.getValue("iconoffsetleft");
				f.setAttribute("iconoffsetleft", (Integer)p.style.properties.getValue("iconoffsetleft"));
			}

			m.setGravityPoint(new com.android.gsl_map_lib.Pixel(offsetLeft, offsetTop));
		}

		f.setIconImage(m);

		// Is the feature navigable?
		if (p.stop) {
			f.setNavigable(true);
		}

		else {
			f.setNavigable(false);
		}

		// Is the feature selectable?
		if (p.visible) {
			f.setSelectable(true);

			f.setTouchable(true);

		}

		else {
			f.setSelectable(false);

			f.setTouchable(false);
		}

		// Selected icon and size for navigable and selectable features

		if (p.style.properties.getValue("iconselected") != null) {

			int iconId = (Integer)p.style.properties.getValue("iconselected");

			Bitmap bmp2 = getAppInterface().getCachedBitmap(iconId);

			if (bmp2 == null) {
				bmp2 = BitmapFactory.decodeResource(appInterface.getAppResources(), iconId);

				getAppInterface().cacheBitmap(iconId, bmp2);
			}

			Marker m2 = new Marker(bmp2);

			f.setAttribute("iconselected", iconId);

			h = m2.getGraphic().getHeight();
			w = m2.getGraphic().getWidth();

			// Overwrite height and width?
			rescale = false;

			if (p.style.properties.getValue("iconselectedheight") != null) {
				int h2 = (Integer)p.style.properties.getValue("iconselectedheight");

				if (h2 != h) {
					h = h2;
					rescale = true;
				}
			}

			if (p.style.properties.getValue("iconselectedwidth") != null) {
				int w2 = (Integer)p.style.properties.getValue("iconselectedwidth");

				if (w2 != w) {
					w = w2;
					rescale = true;
				}
			}

			// Rescale the icon?
			if (rescale) {
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(m2.getGraphic(), w, h, true);
				m2.setBitmap(resizedBitmap);
			}

			// Gravity point where the icon will be located
			if (p.style.properties.getValue("iconposition") != null) {
				m2.setMarkerPosition((String)p.style.properties.getValue("iconposition"));
			}

			if ((p.style.properties.getValue("iconoffsettop") != null) || (p.style.properties.getValue("iconoffsetleft") != null)) {

				int offsetTop = 0;
				int offsetLeft = 0;

				if (p.style.properties.getValue("iconoffsettop") != null) {
					offsetTop = (Integer)p.style.properties.getValue("iconoffsettop");
				}

				if (p.style.properties.getValue("iconoffsetleft") != null) {
					offsetLeft = (Integer)p.style.properties.getValue("iconoffsetleft");
				}

				m2.setGravityPoint(new com.android.gsl_map_lib.Pixel(offsetLeft, offsetTop));
			}

			f.setSelectedIconImage(m2);
		}

		// Dynamic zoom level resize
		// Assign the zoom level resize

		if (p.style.properties.getValue("zoomstyleupdatelist") != null) {
			f.setAttribute("zoomstyleupdatelist", p.style.properties.getValue("zoomstyleupdatelist"));

			if (p.style.properties.getValue("heightlist") != null) {
				f.setAttribute("heightlist", p.style.properties.getValue("heightlist"));
			}

			if (p.style.properties.getValue("widthlist") != null) {
				f.setAttribute("widthlist", p.style.properties.getValue("widthlist"));
			}

			if (p.style.properties.getValue("selectedheightlist") != null) {
				f.setAttribute("selectedheightlist", p.style.properties.getValue("selectedheightlist"));
			}

			if (p.style.properties.getValue("selectedwidthlist") != null) {
				f.setAttribute("selectedwidthlist", p.style.properties.getValue("selectedwidthlist"));
			}

		}

		// Point tolerance
		f.setTouchingTolerance(appInterface.getAppResources().getInteger(R.integer.point_tolerance));

		f.setUseMarkerTouchingTolerance(true);

		l.addFeature(f);

		String type = appInterface.getAppResources().getString(R.string.constant_wmsclient_eventOnFeatureAdded);
		mapFacade.getMap().getEvents().trigger(new Event(type, f));

	}

	/**
	 * Same as addRouteLine, on the transport lines layer: the id comes from p.order, navigable
	 * follows p.stop, and the selected paint has no shadow.
	 */
	public void addTransportLineLine(RouteStretch p) {
		Vector l = getOrCreateLayer(layerTransportLines);

		if (p != null) {

			// Draw the line segments
			p.line.setDrawSegments(true);

			// No decoration on the segments
			p.line.setDrawSegmentsStyle(com.android.gsl_map_lib.Geometry.GeometrySegmentStyle.NONE);

			Feature f = new com.android.gsl_map_lib.Feature("" + p.order, p.line.clone());

			// Paints to be used depending on its selected state

			android.graphics.Paint pn = new android.graphics.Paint();

			pn.setAntiAlias(true);

			pn.setStrokeCap(android.graphics.Paint.Cap.ROUND);

			pn.setColor((Integer)p.style.properties.getValue("color"));

			f.setAttribute("color", p.style.properties.getValue("color"));

			// Opacity range 0 - 100 is converted to 0 - 255
			pn.setAlpha(Math.round(((Integer)p.style.properties.getValue("opacity")).intValue() * 256) / 100);

			f.setAttribute("opacity", p.style.properties.getValue("opacity"));

			pn.setStrokeWidth((Integer)p.style.properties.getValue("thickness"));

			f.setAttribute("thickness", p.style.properties.getValue("thickness"));

			pn.setStyle(android.graphics.Paint.Style.STROKE);
			pn.setStrokeJoin(android.graphics.Paint.Join.ROUND);

			if (p.style.properties.getValue("dashstyle") != null) {
				String s = (String)p.style.properties.getValue("dashstyle");

				f.setAttribute("dashstyle", p.style.properties.getValue("dashstyle"));

				if (s.compareTo("dot") == 0) {
					pn.setPathEffect(new android.graphics.DashPathEffect(new float[] { 10, 20 }, 0));
				}
			}

			// Set standard style
			f.addStyle(pn);

			f.selectStyle(0);

			// Is the feature navigable?
			if (p.stop) {
				f.setNavigable(true);
			}

			else {
				f.setNavigable(false);
			}

			// Is the feature selectable?
			if (p.visible) {
				f.setSelectable(true);

				f.setTouchable(true);

			}

			else {
				f.setSelectable(false);

				f.setTouchable(false);
			}

			if ((p.style.properties.getValue("selectedcolor") != null)) {
				android.graphics.Paint pn2 = new android.graphics.Paint();

				pn2.setAntiAlias(true);

				pn2.setStrokeCap(android.graphics.Paint.Cap.ROUND);

				pn2.setColor((Integer)p.style.properties.getValue("selectedcolor"));

				f.setAttribute("selectedcolor", p.style.properties.getValue("selectedcolor"));

				if ((p.style.properties.getValue("selectedopacity") != null)) {
					pn2.setAlpha(Math.round(((Integer)p.style.properties.getValue("selectedopacity")).intValue() * 256) / 100);

					f.setAttribute("selectedopacity", p.style.properties.getValue("selectedopacity"));
				}

				if ((p.style.properties.getValue("selectedthickness") != null)) {
					pn2.setStrokeWidth((Integer)p.style.properties.getValue("selectedthickness"));

					f.setAttribute("selectedthickness", p.style.properties.getValue("selectedthickness"));
				}

				pn2.setStyle(android.graphics.Paint.Style.STROKE);
				pn2.setStrokeJoin(android.graphics.Paint.Join.ROUND);

				if ((p.style.properties.getValue("selecteddashstyle") != null)) {
					String s = (String)p.style.properties.getValue("selecteddashstyle");

					f.setAttribute("selecteddashstyle", p.style.properties.getValue("selecteddashstyle"));

					if (s.compareTo("dot") == 0) {
						pn2.setPathEffect(new android.graphics.DashPathEffect(new float[] { 10, 20 }, 0));
					}
				}

				f.addStyle(pn2);

				f.selectStyleWhenSelected(1);
			}

			if (p.style.properties.getValue("zoomstyleupdatelist") != null) {
				f.setAttribute("zoomstyleupdatelist", p.style.properties.getValue("zoomstyleupdatelist"));

				if (p.style.properties.getValue("thicknesslist") != null) {
					f.setAttribute("thicknesslist", p.style.properties.getValue("thicknesslist"));
				}

				if (p.style.properties.getValue("selectedthicknesslist") != null) {
					f.setAttribute("selectedthicknesslist", p.style.properties.getValue("selectedthicknesslist"));
				}
			}

			// Select clicked point right on the geometry
			f.setProjectTouchedPointToGeometry(true);

			f.setTouchingTolerance(appInterface.getAppResources().getInteger(R.integer.line_tolerance));
			f.setTouchPriority(Feature.TouchPriority.LOW);

			l.addFeature(f);

			String type = appInterface.getAppResources().getString(R.string.constant_wmsclient_eventOnFeatureAdded);
			mapFacade.getMap().getEvents().trigger(new Event(type, f));

		}

	}

	/**
	 * Captures centre, zoom level and extent for restoreState; returns null when the facade has no
	 * map.
	 */
	public ViewState getState() {
		Map map = mapFacade.getMap();
		ViewState c = null;

		if (map != null) {
			c = new ViewState();

			c.setCenter(map.getCenter());
			c.setZoom(map.getZoomLvl());
			c.setBounds(map.getExtent());
		}

		return c;
	}

	/**
	 * Creates the user marker on first use and otherwise makes it visible again. It then sets the
	 * icon and the position, given as longitude then latitude in EPSG:4326, and refreshes the
	 * marker.
	 */
	public void showUserLocationAt(Context context, double Lng, double Lat, int resourceId, boolean zoom) {
		if (userLocation == null) {
			userLocation = createUserLocationLayer(context);
		}

		else {
			userLocation.setVisible(true);
		}

		userLocation.setIcon(resourceId);

		userLocation.setLocation(Lng, Lat, "EPSG:4326");

		userLocation.refresh();

	}

	public void showUserLocation(Context context, Location l, int resourceId, boolean zoom) {
		showUserLocationAt(context, l.getLongitude(), l.getLatitude(), resourceId, zoom);
	}

	/**
	 * Get the center of the map view.
	 *
	 * @param projection The projection to be used to return the coordinates. If this parameter is not
	 *            provided (null) the coordinates are returned in the map projection.
	 * @return The coordinates of the center of the view.
	 */
	public double[] getMapCenterInProjection(String projection) {
		Coordinates c = getMapFacade().getMap().getCenter();

		if (projection == null) {
			return new double[] { c.getX(), c.getY() };
		}

		return Coordinates.changeProjection(c.getX(), c.getY(), c.getProjection(), projection);
	}

	/**
	 * Return the index in the geometry style list associated to the current zoom level.
	 *
	 * @param f The feature which should be checked
	 * @return The index in the list or -2 when the feature has no zoom level list
	 */
	public int getZoomStyleIndex(Feature f) {
		if (f == null) {
			return -2;
		}

		List zooms = (ArrayList)f.getAttributeValue("zoomstyleupdatelist");

		if (zooms != null) {
			int c = getMapFacade().getMap().getZoomLvl();
			int finalZoom = -2;
			int size = zooms.size();

			// The scan stops at the first level at or above the current zoom, so the list is
			// expected in ascending order. The result is the index of the last level not above the
			// zoom, clamped at both ends. With levels [10,13,16]: zoom 13 gives 1; zoom 14 stops
			// at 16 and gives 1; zoom 8 gives -1, raised to 0; zoom 18 never breaks and gives 2.
			// An empty list gives -1, which callers treat as no style.
			for (int i = 0; i < size; i++) {
				if (c < ((Integer)zooms.get(i)).intValue()) {
					finalZoom = i - 1;

					break;
				}

				if (c == ((Integer)zooms.get(i)).intValue()) {
					finalZoom = i;

					break;
				}
			}

			if (finalZoom == -1) {
				finalZoom = 0;
			} else if (finalZoom == -2) {
				finalZoom = zooms.size() - 1;
			}

			return finalZoom;
		}

		return -2;

	}

	/**
	 * Return the index in the zoom list associated to the current zoom level of the map.
	 *
	 * @param zooms the array of zoom levels where the index is got
	 *
	 * @return The index in the list or -2 when no list is given
	 */
	public int findZoomIndex(int[] zooms) {
		// Same scan as getZoomStyleIndex over a plain array; null gives -2 and an empty array
		// gives -1.
		int c = getMapFacade().getMap().getZoomLvl();

		int finalZoom = -2;

		if (zooms != null) {

			for (int i = 0, size = zooms.length; i < size; i++) {
				if (c < zooms[i]) {
					finalZoom = i - 1;

					break;
				}

				else if (c == zooms[i]) {
					finalZoom = i;

					break;
				}
			}

			if (finalZoom == -1) {
				finalZoom = 0;
			} else if (finalZoom == -2) {
				finalZoom = zooms.length - 1;
			}

			return finalZoom;
		}

		return -2;
	}

	/**
	 * Checks whether the specified coordinates are within the maximum extent of the map.
	 *
	 * @param longitude The longitude of the location
	 * @param latitude The latitude of the location
	 * @return True if the location is inside the maximum extent of the map, false otherwise.
	 */
	public boolean isPositionInExtent(final double longitude, final double latitude) {
		Facade map = this.getMapFacade();

		return map.isLocationInExtent(new Coordinates(longitude, latitude), map.getMap().getMaxExtent());
	}

	/**
	 * Checks whether the point given in the specified projection is within the maximum extent of
	 * the map.
	 *
	 * @param x The x coordinate of the point
	 * @param y The y coordinate of the point
	 * @param projection The projection of the coordinates
	 * @return True if the point is inside the maximum extent of the map, false otherwise.
	 */
	public boolean isProjectedPositionInExtent(double x, double y, String projection) {
		Facade map = this.getMapFacade();

		return map.isLocationInExtent(new Coordinates(x, y, projection), map.getMap().getMaxExtent());
	}

	/**
	 * Checks whether the point specified by the latitude and longitude of the given location is
	 * included in the maximum extent of the map.
	 *
	 * @param l The location to be checked. The Coordinates associated to the location are interpreted
	 *            to be in EPSG:4326.
	 * @return True if the location is inside the maximum extent of the map, false otherwise.
	 */
	public boolean isLocationInExtent(Location l) {
		return isPositionInExtent(l.getLongitude(), l.getLatitude());
	}

	/**
	 * Checks whether the given UserLocationMarker instance is inside the maximum extent.
	 *
	 * @param m The UserLocationMarker instance to be checked.
	 * @return True if the UserLocationMarker instance is inside the maximum extent, false otherwise.
	 */
	public boolean isUserLocationInExtent(UserLocationMarker m) {
		if ((m != null) && (m.isVisible())) {

			// User location might not be ready
			Point l = m.getLocation();

			if (l != null) {
				return isProjectedPositionInExtent(m.getLocation().getX(), m.getLocation().getY(), m.getLocation().getProjection());
			}

		}

		return false;
	}

	/**
	 * Package-private. It keeps the facade and both view selectors and, when the facade already
	 * has a map, registers one listener for addlayer and the two zoom events. The listener acts
	 * only on addlayer, moving the user location layer back to the top. appInterface is still null
	 * after construction.
	 */
	MapLayersManager(Facade mf, ViewSelector ivs, ViewSelector gvs) {
		mapFacade = mf;
		idezarViewSelector = ivs;
		googleViewSelector = gvs;

		if (mf.getMap() != null) {
			// Keep the user location layer on top when layers are added
			ActionListener eventListener = new ActionListener() {

				public boolean actionPerformed(Event e) {
					if (e.getType().compareTo("addlayer") == 0) {
						moveLayerToTop();
					}
					return false;
				}

			};

			mapFacade.getMap().getEvents().register(eventListener, "addlayer");
			mapFacade.getMap().getEvents().register(eventListener, "zoomchangedout");
			mapFacade.getMap().getEvents().register(eventListener, "zoomchangedin");
		}

	}

	public AppInterface getAppInterface() {
		return appInterface;
	}

	/**
	 * Returns the list of stops (ordered by distance) that have been retrieved when a centroid is
	 * requested.
	 *
	 * @return The list of stops that are close to the coordinates.
	 */
	public List<StopInfo> getCloseStopList() {
		// Returns the live list, which is in distance order only after sortCloseStops has run;
		// that happens once both stop requests have finished.
		return closeStopList;
	}

	public Coordinates getCloseStopsPositionRequested() {
		return closeStopsPositionRequested;
	}

	public int getFeatureSelected() {
		return featureSelectedIndex;
	}

	/**
	 * Prefers the object selection, then the main layer's feature at the stored index when that
	 * index is in range; otherwise returns an empty string. The touch listener compares touched
	 * ids against this value.
	 */
	public String getFeatureSelectedId() {
		if (selectedFeature != null) {
			return selectedFeature.getId();
		}

		Vector l = (Vector)(mapFacade.getMap().getLayerByName(appInterface.getMapMainLayer()));

		if (l != null) {
			if ((featureSelectedIndex >= 0) && (featureSelectedIndex < l.getNumFeatures())) {
				return l.getFeature(featureSelectedIndex).getId();
			}

		}

		return "";
	}

	public Coordinates getMapCenter() {
		return mapFacade.getMap().getCenter();
	}

	public double[] getMapCenterArray() {
		return getMapCenterInProjection(null);
	}

	public com.android.gsl_map_lib.Facade getMapFacade() {
		return mapFacade;
	}

	/**
	 * Measured size of the view; zoomToExtent treats 0 in either dimension as not yet measured.
	 */
	public int getMapHeight() {

		return mapFacade.getMap().getActualHeight();

	}

	public int getMapWidth() {

		return mapFacade.getMap().getActualWidth();

	}

	public int getMapZoomLevel() {
		return mapFacade.getMap().getZoomLvl();
	}

	/**
	 * Returns the location of the user. If no location is available yet a null value is returned.
	 *
	 * @return The location of the user (if its location is known) or null otherwise.
	 */
	public Point getUserLocation() {
		// Null unless the marker exists, is visible and lies within the maximum extent.
		return (hasUserLocation() ? userLocation.getLocation() : null);
	}

	/**
	 * This method provides a method to change the currently selected feature object.
	 *
	 * @param f is the new feature selected.
	 */
	private void setSelectedFeature(Feature f) {
		// Unselects the previous object and, for a non-null new one, also unselects the indexed
		// main-layer feature while leaving the index itself unchanged. Any exception is swallowed;
		// if it happens before the assignment, selectedFeature keeps its old value.
		try {
			if (selectedFeature != null) {
				selectedFeature.unselect();
			}

			if (f != null) {
				unselectMainFeature();
			}

			selectedFeature = f;
		} catch (java.lang.Exception e) {
		}
	}

	public int getZoom() {
		return mapFacade.getMap().getZoomLvl();
	}

}
