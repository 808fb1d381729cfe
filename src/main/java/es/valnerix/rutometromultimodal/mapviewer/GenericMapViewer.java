package es.valnerix.rutometromultimodal.mapviewer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.layer.WMSC;

import java.io.InputStream;
import java.util.Properties;

import es.valnerix.rutometromultimodal.R;

/**
 * Base of the map screens. It creates the map inside the layout's map container, with the IDEZar
 * WMS-C base layer in EPSG:25830 over the bounds of the map properties asset, hands it to initMap
 * and registerEventListeners, and, once the activity has been created, calls the map hooks of the
 * subclasses as the map comes up: set up and loading, then resized and ready once the map has been
 * laid out with its size.
 */
public abstract class GenericMapViewer extends Activity {

    /** Metres per pixel of the IDEZar zoom levels, coarse to fine. */
    private static final double[] RESOLUTIONS = {256, 128, 64, 32, 16, 8, 4, 2, 1, 0.5, 0.25};

    protected ViewGroup mapContainer;
    protected final Object layoutLock = new Object();
    protected Extent defaultExtent;
    protected MapLayersManager.PoiIconFactory defaultMapListener = new MapLayersManager.PoiIconFactory() {};
    /** Receives the map's events and hands them to handleEvent. */
    protected ActionListener eventListener;

    private Map map;
    private WMSC baseLayer;
    private boolean mapReady;
    private boolean mapSetUp;

    protected void initializeMap(Bundle savedInstanceState) {
        defaultExtent = readMapBounds();
        baseLayer = new WMSC(es.valnerix.rutometromultimodal.BaseMapViewer.idezarLayerName);
        map = new Map(this, "EPSG:25830", defaultExtent.clone(), RESOLUTIONS);
        mapContainer = (ViewGroup) findViewById(R.id.mapviewer_container_layout);
        mapContainer.addView(map, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initMap(map);
        registerEventListeners(map);
        showDefaultExtent();
        // The map comes up once the activity has been created, as the library's map does.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                onMapSetup();
                onLoadStart();
                mapSetUp = true;
                readyOnceSized();
            }
        });
        mapContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int w = mapContainer.getWidth();
                int h = mapContainer.getHeight();
                if (w > 0 && h > 0) {
                    mapContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    resizeMap();
                }
                readyOnceSized();
            }
        });
    }

    /** Calls onMapReady once, after set up and once the map has been laid out with its size. */
    private void readyOnceSized() {
        if (mapSetUp && !mapReady && !isFinishing() && map.getWidth() > 0 && map.getHeight() > 0) {
            mapReady = true;
            onMapReady();
        }
    }

    private Extent readMapBounds() {
        double[] bounds = new double[4];
        int[] keys = {R.string.constant_wmsclient_propertyName_maxMinX, R.string.constant_wmsclient_propertyName_maxMinY,
                      R.string.constant_wmsclient_propertyName_maxMaxX, R.string.constant_wmsclient_propertyName_maxMaxY};
        try (InputStream in = getAssets().open(getString(R.string.constant_wmsclient_mapPropertiesPath))) {
            Properties props = new Properties();
            props.load(in);
            for (int i = 0; i < keys.length; i++) {
                bounds[i] = Double.parseDouble(props.getProperty(getString(keys[i])).trim());
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Error loading the map bounds", e);
        }
        return new Extent(bounds[0], bounds[1], bounds[2], bounds[3], "EPSG:25830");
    }

    protected void initMap(Map map) {
    }

    protected void registerEventListeners(Map map) {
        eventListener = new ActionListener() {
            @Override
            public boolean actionPerformed(Event e) {
                return handleEvent(e);
            }
        };
        map.getEvents().register(eventListener, "viewchanged");
    }

    protected boolean handleEvent(Event event) {
        if ("viewchanged".equals(event.getType())) {
            onBaseLayerChanged(event);
        }
        return false;
    }

    public Map getMap() {
        return map;
    }

    public Layer getBaseLayer() {
        return baseLayer;
    }

    public boolean isMapReady() {
        return mapReady;
    }

    public void showDefaultExtent() {
        map.setExtent(defaultExtent.clone());
    }

    public Coordinates getInitialCenter() {
        return defaultExtent.getCenter();
    }

    protected void onMapSetup() {
    }

    protected void onLoadStart() {
    }

    public void onMapReady() {
    }

    protected void onMapSized(Event event) {
    }

    protected void onMapRefresh(Event event) {
    }

    protected void onBaseLayerChanged(Event event) {
    }

    protected void onMapStateChanged(Event event) {
    }

    protected void resizeMap() {
    }
}
