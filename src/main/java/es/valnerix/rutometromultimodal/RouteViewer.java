/*
 * Shows a computed multimodal route on a map screen, with origin and destination titles, a
 * favorites button and a sliding drawer that lists transport lines. The route comes from the
 * shared application object. Once the map reports ready, showRoute adds the route's stage features
 * to the map facade and loadFacadeData requests the extra layers; these are requested again on
 * each later resume and cancelled on pause. An anonymous AppInterface answers the map layer
 * manager's questions about labels and icons, looking up stage ids in the route or features in
 * named layers. The route and map view are written to the instance Bundle and rebuilt from it, so
 * a recreated screen redraws the same route without showing the warnings again or re-zooming.
 */
package es.valnerix.rutometromultimodal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.layer.Vector;

import es.valnerix.rutometromultimodal.DialogHelper.LineListAdapter;
import es.valnerix.rutometromultimodal.DialogHelper.LineLoadCallback;
import es.valnerix.rutometromultimodal.mapviewer.MapViewer;
import es.valnerix.rutometromultimodal.mapviewer.MapLayersManager.AppInterface;
import es.valnerix.rutometromultimodal.mapviewer.MapLayersManager.PoiIconFactory;
import es.valnerix.rutometromultimodal.mapviewer.MapLayersManager.ViewSelectorType;

import app.route.GeoAddress;
import app.route.GeoJsonRoute;
import app.route.LabelType;
import app.route.MapFeature;
import app.route.Route;
import app.route.TransportLine;
import app.route.ViewState;
import app.transit.net.TransportLinesLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class RouteViewer extends BaseMapViewer {

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int 
		FAVORITE_DIALOG = 0,
		ROUTE_WARNING_DIALOG = 1;

	/**
	 * Static, so every instance of this screen shares it. It is set in onCreate, and set from the
	 * application context in the save and restore callbacks if it is still null.
	 */
	static RutometroApplication app;

	SlidingDrawer drawer;
	ImageButton upButton, toggleListButton, favoriteButton;
	TextView fromTitleText, toTitleText;
	ListView transportLinesList;
	LineListAdapter transportLinesAdapter;
	GeoJsonRoute route;
	ImageView sliderHandle, disabledSliderHandle;
	TransportLinesHandler handler;
	/**
	 * True when onCreate received a saved Bundle. showRoute then skips the route warning dialog
	 * and the zoom to the route layer, because the map view comes from saved state instead.
	 */
	boolean restored;

	/**
	 * Whether the map layers data is reloaded on resume
	 */
	boolean reloadOnResume = false;

	//------------------- Override methods ---------------------

	@Override
	protected int getLayoutId() {
		return R.layout.viewer_route_layout;
	}

	@Override
	protected boolean hasStretchControls() {
		return true;
	}

	@Override
	protected void onMapSetup() {
		super.onMapSetup();
		enableLocationTracking();
	}

	@Override
	public void onMapReady() {
		super.onMapReady();
		// reloadOnResume is set only here, so onResume skips loadFacadeData until the map has been
		// ready once. After that, each resume requests the layers again, matching the cancel in
		// onPause.
		showRoute();
		loadFacadeData();
		reloadOnResume = true;
	}

	@Override
	protected AppInterface createAppInterface() {
		return new AppInterface() {
			
			@Override
			public void setStopsLoaded(Boolean value) {
			}

			@Override
			public void selectCloseStop(int position) {
				// Update stop selection
				stretchIndex = position;
			}

			// The featureIndex must map to a DetailedPointFeature. Wait times open only when its
			// post parses to a positive integer.
			@Override
			public void openStopWaitTimes(int featureIndex, String layerName) {
				// Opens the wait times when the post holds a valid stop number
				if(route != null) {
					MapFeature.DetailedPointFeature feature =
						(MapFeature.DetailedPointFeature)route.stagesById.get(featureIndex);
					// Stays 0 when the post is null or not an integer, so no dialog opens.
					int stopId = 0;
					try {
						// Integer.parseInt throws on null, blank or non-digit text, and the empty
						// catch leaves stopId at 0. For example, "1234" opens wait times for stop
						// 1234, while "0" or "-5" parse but fail the positive check.
						stopId = Integer.parseInt(feature.post); 
					} catch(Exception ex) {
						
					}
					if(stopId > 0) {
						DialogHelper.openStopWaitTimes(RouteViewer.this, feature.address, "" + stopId, feature.line, feature.transportType);
					}
				}
			}

			@Override
			public void onCloseStopsCancelled() {
				// Goes through this screen's onBackPressed, so an open drawer is closed rather
				// than leaving the screen.
				RouteViewer.this.onBackPressed();
			}

			@Override
			public TextView findTextView(String name) {
				// Parse
				boolean isLayerLabel = (name.indexOf("_") == -1);
				// Names come in two forms: a bare number is a route stage id, and "layer_index"
				// names a feature index in a named layer, split at the first underscore. For
				// example, "cuts_12" gives layer "cuts" and index 12. The numeric part must be a
				// decimal integer, or Integer.valueOf throws NumberFormatException.
				Integer featureIndex =
					isLayerLabel?
						Integer.valueOf(name):
						Integer.valueOf(name.substring(name.indexOf("_") + 1));
						
				if(route != null) {
					if(isLayerLabel) {
						// Stage labels reuse the TextView already stored on the route feature
						// instead of building a new one.
						return ((MapFeature)route.stagesById.get(featureIndex)).textView;
					} else {
						String layerName = name.substring(0, name.indexOf("_"));
						Vector mapLayer =
							(Vector)RouteViewer.this.getFacade().getMapFacade().getMap().getLayerByName(layerName);
						// Layer labels are built on every call from the feature's title, address,
						// affectionstretch, beginning and ending attributes, rendered from HTML in
						// black text.
						if(mapLayer != null) {
							// To create the label text, we need the feature's data
							Feature feat = mapLayer.getFeature(featureIndex.intValue());
							
							// Build a HTML string
							String htmlStr = "<b> " +
								/* Title */
								(String) feat.getAttributeValue(
									RouteViewer.this.getApplicationContext().getString(R.string.constant_geojson_title)) +
								"</b><br />";
							htmlStr += RouteViewer.this.getString(R.string.affections_address) +
								/* Address */
								(String) feat.getAttributeValue("address") + "<br />";
							htmlStr += RouteViewer.this.getString(R.string.affections_stretch) +
								/* Street stretch */
								(String) feat.getAttributeValue("affectionstretch") + "<br />";
							htmlStr += RouteViewer.this.getString(R.string.affections_beginning) +
								/* Beginning */
								(String) feat.getAttributeValue("beginning") + "<br />";
							htmlStr += RouteViewer.this.getString(R.string.affections_ending) + 
								/* Ending */
								(String) feat.getAttributeValue("ending");
		
							TextView text = new TextView(RouteViewer.this.getApplicationContext());
							text.setText(Html.fromHtml(htmlStr));
							text.setTextColor(Color.BLACK);
							return text;
						}
					}
				}

				// Reached when no route is loaded or the named layer is not on the map.
				return null;
			}

			@Override
			public String getMapMainLayer() {
				return "routes";
			}
			
			@Override
			public MapViewer getMapViewerReference() {
				return RouteViewer.this;
			}
			
			@Override
			public PoiIconFactory getPoiIconFactory() {
				// The default map listener also serves as the POI icon factory.
				return RouteViewer.this.defaultMapListener;
			}

			@Override
			public Resources getAppResources() {
				return RouteViewer.this.getResources();
			}

			@Override
			public void cacheBitmap(int id, Bitmap bitmap) {
				// Bitmap caching is delegated to the shared application object, so cached images
				// outlive this screen instance.
				app.cacheBitmap(id, bitmap);
			}

			@Override
			public Bitmap getCachedBitmap(int drawableId) {
				return app.getCachedBitmap(drawableId);
			}

			@Override
			public LabelType getLabelType(String item) {
				// Parse
				boolean isLayerLabel = (item.indexOf("_") == -1);
				Integer featureIndex =
					isLayerLabel?
						Integer.valueOf(item):
						Integer.valueOf(item.substring(item.indexOf("_") + 1));
						
				// Uses the same naming scheme as findTextView: layer features always get a text
				// label, while stage labels use the feature's own labelType.
				if(route != null) {
					if(isLayerLabel) {
						return ((MapFeature)route.stagesById.get(featureIndex.intValue())).labelType;
					} else {
						return LabelType.TEXT;
					}
				}
				return null;
			}
			
			@Override
			public Integer getIconId(String item) {
				// Parse
				boolean isLayerLabel = (item.indexOf("_") == -1);
				Integer featureIndex =
					isLayerLabel?
						Integer.valueOf(item):
						Integer.valueOf(item.substring(item.indexOf("_") + 1));
						
				if(route != null) {
					if(isLayerLabel) {
						MapFeature feature = (MapFeature)route.stagesById.get(featureIndex.intValue());
						// The icon id is read from the "icon" property of the feature's style.
						// Names with an underscore fall through to null.
						return (Integer) feature.style.properties.getValue("icon");
					}
				}
				return null;
			}

			@Override
			public ViewSelectorType getBaseLayer() {
				return RouteViewer.this.baseMapType;
			}

			@Override
			public ArrayList<ImageButton> getAppMapButtons() {
				return RouteViewer.this.mapButtons;
			}

			@Override
			public ArrayList<NameValueList> getAppMapButtonsProperties() {
				return RouteViewer.this.overlays;
			}
		};
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; only a press with the drawer closed leaves the screen.
		if(drawer.isOpened()) {
			drawer.animateClose();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void resizeMap() {
		try {
			// Resize map
			ViewGroup.LayoutParams params = mapContainer.getLayoutParams();
			int viewHeight = params.height;
			int viewWidth = params.width;
			int screenHeight, screenWidth;
			// A positive width in the layout params is a fixed size; otherwise the measured width
			// is used.
			if(viewWidth > 0) {
				screenWidth = viewWidth;
			} else {
				screenWidth = mapContainer.getWidth();
			}
			// MATCH_PARENT and WRAP_CONTENT are negative markers, so the measured height is used.
			if(viewHeight <= 0) {
				viewHeight = mapContainer.getHeight();
			}
			int controlHeight = 0;
			if(params instanceof RelativeLayout.LayoutParams) {
				// The map is shortened by half the slider handle's height, rounded up, and given
				// that bottom margin. For example, a 45 px handle gives ceil(22.5) = 23, so an 800
				// px container leaves a 777 px map with a 23 px margin.
				controlHeight = (int) Math.ceil(sliderHandle.getHeight() / 2.0);
				screenHeight = viewHeight - controlHeight;
				((RelativeLayout.LayoutParams)params).bottomMargin = controlHeight;
			} else if(params instanceof FrameLayout.LayoutParams){
				controlHeight = (int) Math.ceil(sliderHandle.getHeight() / 2.0);
				screenHeight = viewHeight - controlHeight;
				((FrameLayout.LayoutParams)params).bottomMargin = controlHeight;
			} else {
				// Other layout types get no margin, so controlHeight stays 0 and nothing is
				// resized.
				screenHeight = viewHeight;
			}
			// Also skipped when the handle has not been measured yet and reports a height of 0,
			// since ceil(0 / 2.0) is 0.
			if(controlHeight != 0) {
				// Resize the map
				getMapFacade().getMap().resize(screenWidth, screenHeight);

				// Resize the Android control
				final int newHeight = screenHeight,
						  newWidth = screenWidth;
						  
				// The map widget is resized directly, while the container height change and
				// onContainerResized are posted to the UI thread.
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					    // Skips the update if mapContainer has been cleared by the time the
					    // runnable runs.
					    if(mapContainer != null) {
						    params.height = newHeight;
					    	onContainerResized(newWidth, newHeight);
					    }
					}
				});
			}
		} catch(Exception ex) {
			// Any failure during the resize is only logged.
			ex.printStackTrace();
		}
	}
	
	//------------------- Override methods ---------------------
	
	//---------------------- Methods ---------------------------

	/**
	 * Fills the transport lines list
	 */
	public void populateTransportLines() {
		// Load the transport lines info
		transportLinesAdapter = new LineListAdapter(
			this, 
			R.layout.listitem_transport_lines, 
			app.getTransportLines(), 
			R.layout.listitem_transport_separator);
		// The adapter is built from the app's shared transport line list, with separate layouts
		// for line rows and separator rows.
		transportLinesList = (ListView)findViewById(R.id.transportLines_list);
		transportLinesList.setAdapter(transportLinesAdapter);

		transportLinesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				final TransportLine line = transportLinesAdapter.getLine(position);
				// The drawer is closed before navigating away, so it is not left open when the
				// user returns.
				drawer.animateClose();
				// A line whose items are already loaded is made current in the app and opened at
				// once. Otherwise DialogHelper.loadLine fetches it, and the viewer opens from the
				// onLoaded callback.
				if(line.getItems().size() > 0) {
					app.updateTransportLine(line);
					startTransportLineViewer();
				} else {
					DialogHelper.loadLine(
						view.getContext(),
						line,
						new LineLoadCallback() {
							@Override
							public void onLoaded() {
								startTransportLineViewer();
							}
						}
					);
					
				}
			}
		});

		// Swapping the disabled handle for the real drawer is what reveals the list; onCreate
		// shows the disabled handle while lines are loading.
		disabledSliderHandle.setVisibility(View.GONE);
		drawer.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the viewer of a transport line
	 */
	private void startTransportLineViewer() {
		Intent intent = new Intent();
		// If a TransportLineViewer is already in the task, the screens above it are cleared rather
		// than another copy being stacked on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(RouteViewer.this.getBaseContext().getApplicationContext(), TransportLineViewer.class);
		RouteViewer.this.startActivity(intent);
	}

	/**
	 * Receives the loader's completion message. It is created in onCreate with the default Handler
	 * constructor, so it is bound to that thread's looper and handleMessage runs on the UI thread.
	 */
	private static class TransportLinesHandler extends Handler {
		private Activity activity;

		public TransportLinesHandler(Activity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Only message code 0 with a non-empty line list fills the drawer. Other codes, or an
			// empty list, leave the disabled handle showing.
			if(msg.what == 0 &&
					app.getTransportLines() != null &&
					app.getTransportLines().size() > 0) {
				((RouteViewer)activity).populateTransportLines();
			}
		}
	}

	private void showRoute() {
		// Restore the previous map view
		getFacade().restoreState(app.getRouteViewerState());

		// Read from the app again because onRestoreInstanceState may have replaced the route after
		// onCreate.
		route = app.getRoute();
		
		if(route != null) {
			fromTitleText.setText(route.origin.toString());
			toTitleText.setText(route.destination.toString());

			// A route already in the favorites can't be added again
			favoriteButton.setEnabled(!route.parsed);
			
			// Warnings appear only on a first display, not after the screen is recreated.
			if(!restored && route.warningIds.size() > 0) {
				showDialog(ROUTE_WARNING_DIALOG);
			}

			// The TreeSet orders stage ids ascending, so keys {7, 2, 5} are added as 2, 5, 7.
			// Features that match none of the three types are skipped.
			for(Integer i : new TreeSet<Integer>(route.stagesById.keySet())) {
				MapFeature feature = (MapFeature) route.stagesById.get(i);
				if(feature instanceof MapFeature.LineFeature) {
					getFacade().addRouteLine((MapFeature.LineFeature) feature);
				} else if(feature instanceof MapFeature.DetailedPointFeature) {
					getFacade().addRouteDetailedPoint((MapFeature.DetailedPointFeature) feature);
				} else if(feature instanceof MapFeature.PointFeature){
					getFacade().addRoutePoint((MapFeature.PointFeature) feature);
				}
			}
		}
		if(!restored) {
			// Only a first display fits the view to the route layer; a recreated screen keeps the
			// view restored above.
			getFacade().zoomToMainLayer();
		}
	}
	
	/**
	 * Load pre-configured map layers
	 */
	protected void loadFacadeData() {
		// Each loader gets the application context. The matching cancels are in releaseFacade and
		// onDestroy.
		if(getFacade() != null) {
			getFacade().loadAffections(getApplicationContext());
			getFacade().loadTrafficCuts(getApplicationContext());
			getFacade().loadPublicTransport(getApplicationContext());
		}
	}
	
	/**
	 * Cancels the pending layer requests
	 */
	protected void releaseFacade() {
		if(getFacade() != null) {
			getFacade().cancelAffectionsRequest();
			getFacade().cancelTrafficCutsRequest();
			getFacade().cancelPublicTransportRequest();
		}
	}

	@Override
	public void showUserLocation(Location location, boolean fresh) {
		if(getFacade() != null && location != null) {
			// The previous marker is hidden before the new one is drawn. Fresh fixes use the
			// normal icon and older ones the stale icon.
			getFacade().hideUserLocation();
			getFacade().showUserLocation(this, location,
				fresh?R.drawable.ic_user_normal:R.drawable.ic_user_stale, true);
			getFacade().refreshMap();
		}
	}
	
	//---------------------- Methods ---------------------------

	//--------------------- Lifecycle --------------------------
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run first, because the rest of onCreate and the static handler read app.
		app = getAppState();

		drawer = (SlidingDrawer) findViewById(R.id.routeViewer_drawer);
		sliderHandle = (ImageView) findViewById(R.id.routeViewer_sliderHandle);
		disabledSliderHandle = (ImageView) findViewById(R.id.routeViewer_disabledSliderHandle);
		// The disabled handle stands in for the drawer while no transport lines exist.
		disabledSliderHandle.setEnabled(false);

		// Hide the slide drawer if transport lines are still loading	
		if(app.getTransportLines() == null || app.getTransportLines().size() < 1) {
			disabledSliderHandle.setVisibility(View.VISIBLE);
			drawer.setVisibility(View.GONE);
			
			// Load the transport lines info
			if(DialogHelper.isNetworkAvailable(this)) {
				handler = new TransportLinesHandler(this);
				// The loader reports back through handler, which calls populateTransportLines when
				// lines have arrived.
				TransportLinesLoader loader = new TransportLinesLoader(this, handler);
				loader.start();
			} else {
				// No loader is started in this case, so the drawer stays hidden on this screen.
				DialogHelper.showNoConnectionError(this);
			}
		} else {
			populateTransportLines();
		}

		upButton = (ImageButton) findViewById(R.id.routeViewer_upButton);
		upButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// Returns to RouteForm, clearing the screens above an existing RouteForm in the
				// task.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(RouteViewer.this.getBaseContext().getApplicationContext(), RouteForm.class);
				RouteViewer.this.startActivity(intent);
			}
		});

		toggleListButton = (ImageButton) findViewById(R.id.viewer_route_toggle_list);
		toggleListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// The stage list opens on top of this screen without any flags.
				intent.setClass(RouteViewer.this.getBaseContext().getApplicationContext(), RouteStages.class);
				RouteViewer.this.startActivity(intent);
			}
		});
		
		fromTitleText = (TextView) findViewById(R.id.viewer_route_from_title_text);
		toTitleText = (TextView) findViewById(R.id.viewer_route_to_title_text);
		
		favoriteButton = (ImageButton) findViewById(R.id.viewer_route_add_to_favorites);
		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog(FAVORITE_DIALOG);
			}
		});

		// An early copy of the route; showRoute and onRestoreInstanceState replace it later.
		route = app.getRoute();

		// The route will be set again with the same data
		restored = savedInstanceState != null;
		
	}

	public void onResume() {
		super.onResume();

		// False until onMapReady, so the first resume leaves layer loading to onMapReady.
		if(reloadOnResume)
			loadFacadeData();
		
		// This only ever disables the button; it is never re-enabled here.
		if(route != null)
			// A route already in the favorites can't be added again
			if(route.parsed)
				favoriteButton.setEnabled(false);
	}
	
	public void onPause() {
		super.onPause();
		// Pending layer requests are cancelled whenever the screen leaves the foreground; onResume
		// requests them again.
		releaseFacade();
	}
		
	/**
	 * Managed dialogs are built once per id on the first showDialog call and reused afterwards. So
	 * the default favorite name reflects the titles at that first call.
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case FAVORITE_DIALOG:
	        final View addToFavoritesView = getLayoutInflater().inflate(R.layout.favorite_dialog, (ViewGroup)findViewById(R.id.layout_root));
	        final EditText nameText = (EditText) addToFavoritesView.findViewById(R.id.name_text);
	        
	        // The default name is the origin title, " -", a newline, then the destination title.
	        nameText.setText(fromTitleText.getText() + " -\n" + toTitleText.getText());
	        nameText.setSelectAllOnFocus(true);

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.favoriteRouteDialog_title));
            builder.setView(addToFavoritesView);
            builder.setPositiveButton(
                getString(R.string.formButton_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	String name = nameText.getText().toString();

                    	// A blank or whitespace-only name falls back to the same default text.
                    	if(name == null || name.trim().equals("")) 
                    		name = fromTitleText.getText() + " -\n" + toTitleText.getText();
            			
            			// The name is also kept on the displayed route, so onSaveInstanceState
            			// stores it under "name".
            			route.text = name;
                    	
            			// The favorite is a new Route that copies the origin, destination, mode
            			// and tags, with the chosen name.
            			Route favoriteRoute = new Route(
            				route.origin, route.destination,
            				name,
            				route.routeType, route.tags);
            			app.addFavoriteRoute(favoriteRoute);
            			
            			// Disable the button
            			route.parsed = true;
            			favoriteButton.setEnabled(false);
                    }
                }
            );
            builder.setNegativeButton(
                getString(R.string.formButton_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
            			dialog.dismiss();
                	}                	
                }
            );
            builder.setCancelable(true);
            dialog = builder.create();
            break;
        case ROUTE_WARNING_DIALOG:
        	AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        	
        	String robustnessText = new String();
        	String msgText = new String();
        	// Each warning id adds its message wrapped in newlines. For example, ids [1, 3] give
        	// "\n" + start text + "\n\n" + walking text + "\n"; an unknown id adds "\n\n".
        	for(Integer warning : (ArrayList<Integer>) route.warningIds) {
        		switch(warning) {
        		case 0:
        			msgText = getString(R.string.routeWarning_noRoute);
        			break;
        		case 1:
        			msgText = getString(R.string.routeWarning_startDistance);
                	break;
        		case 2:
        			msgText = getString(R.string.routeWarning_goalDistance);
                	break;
        		case 3:
        			msgText =  getString(R.string.routeWarning_walkingDistance);
                	break;
        		default:
        			msgText =  "";
        		}
        		robustnessText += "\n" + msgText + "\n";
        	}

        	builder2.setTitle(R.string.routeWarning_dialogTitle);
            builder2.setMessage(robustnessText);
            builder2.setPositiveButton(
                getString(R.string.formButton_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
            			dialog.dismiss();
                	}                	
                }
            );
            builder2.setCancelable(true);
            dialog = builder2.create();
            break;
        default:
        	// Unknown ids yield no dialog.
        	dialog = null;
        }

        return dialog;
    }
	
	protected void onDestroy() {
		// Makes the same cancellations as releaseFacade, then destroys the facade before the base
		// class is torn down.
		if(getFacade() != null) {
			getFacade().cancelAffectionsRequest();
			getFacade().cancelTrafficCutsRequest();
			getFacade().cancelPublicTransportRequest();
			
			getFacade().destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Falls back to the application context when app is still null.
		if(app == null)
			app = (RutometroApplication) getApplicationContext();

		if(app != null) {
			// Restore route data
			String fromWayString = savedInstanceState.getString("fromWay");
	    	String fromAddressString = savedInstanceState.getString("fromAddress");
	    	String fromTownString = savedInstanceState.getString("fromTown");
	    	double originLongitude = savedInstanceState.getDouble("fromLong");
	        double originLatitude = savedInstanceState.getDouble("fromLat");
	        String toWayString = savedInstanceState.getString("toWay");
	    	String toAddressString = savedInstanceState.getString("toAddress");
	    	String toTownString = savedInstanceState.getString("toTown");
	    	double targetLongitude = savedInstanceState.getDouble("toLong");
	        double targetLatitude = savedInstanceState.getDouble("toLat");
	    	// Missing keys get defaults: mode 1, the current time, empty transports and favorite
	    	// false. Missing doubles read as 0.0.
	    	int mode = savedInstanceState.getInt("mode", 1);
	        long timeField = savedInstanceState.getLong("time", Calendar.getInstance().getTimeInMillis());
	        String transportsStr = savedInstanceState.getString("transports", "");
	        List<String> transports = new ArrayList<String>();
	        
	        // Keep the known transport types found in the saved list
	        for(String type : (List<String>) DialogHelper.getTransportTypes(this)) {
	        	// A known type is kept when its name appears anywhere in the saved comma-joined
	        	// string. For example, "bus,metro," keeps bus and metro, in the order
	        	// getTransportTypes returns them.
	        	if(transportsStr.contains(type))
	        		transports.add(type);
	        }
	        
	        boolean favorite = savedInstanceState.getBoolean("favorite", false);
	        String name = savedInstanceState.getString("name");
	        String jsonData = savedInstanceState.getString("json");
	        
			GeoAddress origin = new GeoAddress(fromAddressString, originLongitude, originLatitude);

			origin.setWay(fromWayString);
			origin.setTown(fromTownString);

			GeoAddress destination = new GeoAddress(toAddressString, targetLongitude, targetLatitude);

			destination.setWay(toWayString);
			destination.setTown(toTownString);
			
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(timeField);
			
			route = new GeoJsonRoute(origin, destination,
				date, mode, transports);

			route.parsed = favorite;
			route.text = name;

			try {
				// If parsing fails, the activity finishes, and neither the route nor the map view
				// is stored in the app.
				route.parse(jsonData, this.getApplicationContext());
			} catch(Exception ex) {
				// If parse crashes we finish the activity
				this.finish();
				return;
			}
			// Stored in the app so that showRoute, which reads app.getRoute(), draws this rebuilt
			// route.
			app.setRoute(route);

			// Restore the map view
	        String projectionId = savedInstanceState.getString("projection");
	        double centerX = savedInstanceState.getDouble("x");
	        double centerY = savedInstanceState.getDouble("y");
	        int zoomLevel = savedInstanceState.getInt("zoom");
	        double northWestX = savedInstanceState.getDouble("minX");
	        double northWestY = savedInstanceState.getDouble("minY");
	        double southEastX = savedInstanceState.getDouble("maxX");
	        double southEastY = savedInstanceState.getDouble("maxY");
	        
	        Coordinates center = new Coordinates(centerX, centerY, projectionId);
	        // Bounds are built in minX, minY, maxX, maxY order, matching the keys written in
	        // onSaveInstanceState.
	        Extent bounds = new Extent(northWestX, northWestY, southEastX, southEastY);
	        
			// showRoute later passes this state to getFacade().restoreState.
			app.initRouteViewerState(center, bounds, zoomLevel);
	    }
		
	}

    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if(app == null)
			app = (RutometroApplication) getApplicationContext();

		// Falls back to the app's route when this screen holds none.
		if(app != null && route == null) {
			route = app.getRoute(); // Try to retrieve route data from shared state
		}
		
		if(app != null && route != null) {
			// Route (GeoJsonRoute)
			savedInstanceState.putString("fromWay", route.origin.getWay());
			savedInstanceState.putString("fromAddress", route.origin.getAddress());
			savedInstanceState.putString("fromTown", route.origin.getTown());
			savedInstanceState.putDouble("fromLong", route.origin.getLongitude());
			savedInstanceState.putDouble("fromLat", route.origin.getLatitude());
			savedInstanceState.putString("toWay", route.destination.getWay());
			savedInstanceState.putString("toAddress", route.destination.getAddress());
			savedInstanceState.putString("toTown", route.destination.getTown());
			savedInstanceState.putDouble("toLong", route.destination.getLongitude());
			savedInstanceState.putDouble("toLat", route.destination.getLatitude());
			savedInstanceState.putInt("mode", route.routeType);
			savedInstanceState.putLong("time", route.date.getTimeInMillis());
	    	
	    	
	    	String transports = new String();
	    	// Tags are joined with a trailing comma, so [bus, metro] becomes "bus,metro,"; restore
	    	// looks for known types inside this string.
	    	Iterator iterator = route.tags.iterator();
	        while(iterator.hasNext()) {
	        	transports += (String) iterator.next() + ",";
	        }
	        savedInstanceState.putString("transports", transports);
	        
	        savedInstanceState.putBoolean("favorite", route.parsed);
	        savedInstanceState.putString("name", route.text);
	        // The raw GeoJSON is saved so that restore can parse the route again.
	        savedInstanceState.putString("json", route.geoJson);
		}

		// The view is saved only when a facade exists; otherwise restore reads 0 for these numbers
		// and null for the projection.
		if(getFacade() != null) {
			ViewState viewState = getFacade().getState();
			
			// View
			Coordinates center = viewState.getCenter();
	        Integer zoomLevel = viewState.getZoom();
	        Extent bounds = viewState.getBounds();
	        
        	savedInstanceState.putString("projection", center.getProjection());
	        savedInstanceState.putDouble("x", center.getX());
	        savedInstanceState.putDouble("y", center.getY());
	        savedInstanceState.putInt("zoom", zoomLevel);
	        savedInstanceState.putDouble("minX", bounds.getMinX());
	        savedInstanceState.putDouble("minY", bounds.getMinY());
	        savedInstanceState.putDouble("maxX", bounds.getMaxX());
	        savedInstanceState.putDouble("maxY", bounds.getMaxY());
		}
	}

	//--------------------- Lifecycle --------------------------

}
