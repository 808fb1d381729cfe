/*
 * Abstract map activity that sets up a gsl_map_lib map and shows a tip view over features as they
 * are added. initMap wraps the map in a Facade, adds projections, view selectors, options and
 * feature-property names, and builds the MapLayersManager with the app interface that the subclass
 * supplies through createAppInterface. registerEventListeners stores the feature-added event name
 * in a static field. handleEvent matches incoming events against that name and passes them to
 * showMapTip, which parses the feature id and calls createMapTip to build the tip. handleEvent and
 * the tip code read facade, so initMap must run before events arrive; onDestroy disables the
 * manager and clears both references.
 */
package es.valnerix.rutometromultimodal.mapviewer;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.control.ViewSelector;

import es.valnerix.rutometromultimodal.R;

import app.route.LabelType;

/**
 * Application activity that shows a map and handles some basic controls.
 */
public abstract class MapViewer extends GenericMapViewer {

    /**
     * Wraps the map passed to initMap; it is handed to MapLayersManager and returned to subclasses
     * by getMapFacade.
     */
    private Facade mapFacade;
    /**
     * Static, so every instance shares one event name; registerEventListeners sets it from a
     * string resource and handleEvent compares against it.
     */
    protected static String featureAddedEvent;
    /**
     * Built in initMap; null before that and after onDestroy.
     */
    protected MapLayersManager facade;


    @Override
    protected void initMap(final Map map) {
        mapFacade = new Facade(map);

        // runOnUiThread runs the addition at once when already on the UI thread and posts it
        // otherwise, so from another thread the base layer may be added after the rest of initMap
        // has run.
        if(getBaseLayer() != null) {
            runOnUiThread(
                    new Runnable() {
                        public void run() {
                            map.addLayer(getBaseLayer());
                        }
                    }
            );
        }

        map.addProjection("EPSG:900913");
        map.addProjection("EPSG:25830");

        ViewSelector viewNormalControl = new ViewSelector("NORMAL");
        ViewSelector viewGoogleControl = new ViewSelector("GOOGLE");

        map.addControl(viewNormalControl);
        map.addControl(viewGoogleControl);


        NameValueList options = new NameValueList();
        options.clear();
        // The draw-discrimination flag is also applied directly to the map further down, read from
        // the same boolean resource.
        options.addValue("discriminateFeaturesByGeometryOnDraw", getResources().getBoolean(R.bool.discriminate_features_by_geometry_intersection_on_draw));
        options.addValue("discriminateFeaturesByGeometryOnTouch", getResources().getBoolean(R.bool.discriminate_features_by_geometry_intersection_on_touch));
        options.addValue("disableHardwareAcceleration", true);
        map.setOptions(options);

        // The manager gets the facade and both view selectors; handleEvent and the tip code act
        // only when the app interface set on the next line is non-null.
        facade = new MapLayersManager(mapFacade,viewNormalControl,viewGoogleControl);
        facade.setAppInterface(createAppInterface());

        mapFacade.setOverrideFeatureStyles(false);
        mapFacade.setFeatureSelectablePropertyName(getString(R.string.constant_wmsclient_geoJSONStringSelectable));
        mapFacade.setFeatureLabelPropertyName(getString(R.string.constant_wmsclient_geoJSONStringLabel));
        // Integer.valueOf throws NumberFormatException if the configured tolerance string is not a
        // plain integer.
        int touchTolerance = Integer.valueOf(getString(R.string.config_wmsclient_featureSelectionTouchTolerance));
        mapFacade.setTouchingTolerance(touchTolerance);
        mapFacade.setFeatureTypePropertyName(getString(R.string.constant_wmsclient_geoJSONStringType));

        mapFacade.getMap().setDiscriminateFeaturesByGeometryOnDraw(getResources().getBoolean(R.bool.discriminate_features_by_geometry_intersection_on_draw));


        map.setMapLoading(false);
    }

    @Override
    protected boolean handleEvent(Event event) {
        boolean result = false;

        // A feature-added event that carries an object is consumed here: its tip is shown and
        // false is returned without calling the superclass. Every other event falls through. If
        // featureAddedEvent was never set, equals(null) is false and nothing is intercepted.
        if((facade.getAppInterface() != null) && (event.getType().equals(featureAddedEvent))){
            if(event.getObject() != null) {
                showMapTip(event);
                return false;
            }
        }


        result = super.handleEvent(event);
        return result;
    }

    @Override
    protected void registerEventListeners(Map map) {
        super.registerEventListeners(map);
        // featureAddedEvent is assigned and registered only when the superclass has created
        // eventListener.
        if (eventListener != null) {

            featureAddedEvent = getString(R.string.constant_wmsclient_eventOnFeatureAdded);
            map.getEvents().register(eventListener, featureAddedEvent);
        }
    }

    /**
     * Returns null for a null label type. ICON and STOP get their own layouts; TEXT and any other
     * type use the text layout.
     */
    public ViewGroup createMapTip(LabelType labelType, TextView tv, Integer iconResourceId, final int stopId, final String layerPrefix){

        if(labelType == null)
            return null;

        int layout;
        switch (labelType){
            case ICON:
                layout = R.layout.maptip_icon;
                break;
            case STOP:
                layout = R.layout.maptip_stop;
                break;
            default:
                layout = R.layout.maptip_text;
                break;
        }

        ViewGroup tipView = (ViewGroup) View.inflate(this, layout, null);

        // A view can have only one parent, so tv is detached from its old parent first; addView
        // would otherwise throw IllegalStateException.
        if(tv != null){
            ViewGroup treeParent = (RelativeLayout) tipView.findViewById(R.id.maptip_text);
            ViewGroup originalParent = (ViewGroup) tv.getParent();
            if(originalParent != null){
                originalParent.removeView(tv);
            }
            treeParent.addView(tv);
        }

        if(labelType != LabelType.TEXT) { // its an icon

            if(iconResourceId != null)
                ((ImageView) tipView.findViewById(R.id.maptip_icon)).setImageResource(iconResourceId);

            RelativeLayout container;
            // A stop tip opens the stop's wait times on release. The listener is attached only if
            // the app interface exists when the tip is built, and it fetches the interface again
            // on each touch.
            if(labelType == LabelType.STOP) {  //its a stop icon
                container = (RelativeLayout) tipView.findViewById(R.id.maptip_container);
                if(facade.getAppInterface() != null) {
                    container.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            boolean returnResult = true;
                            // Holds only for ACTION_UP; returning true consumes every touch,
                            // including ACTION_DOWN, so the later release is delivered to this
                            // listener.
                            if( (motionEvent.getAction() != MotionEvent.ACTION_DOWN) && (motionEvent.getAction() == MotionEvent.ACTION_UP)) {
                                facade.getAppInterface().openStopWaitTimes(stopId, layerPrefix);
                            }
                            return returnResult;
                        }
                    });
                }
            }
            else { //is not stop and is not text
                // Non-text, non-stop tips such as ICON unselect the main feature when released.
                container = (RelativeLayout) tipView.findViewById(R.id.maptip_icontype_container);
                container.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        boolean returnResult = true;
                        if( (motionEvent.getAction() != MotionEvent.ACTION_DOWN) && (motionEvent.getAction() == MotionEvent.ACTION_UP)) {
                            facade.unselectMainFeature();
                        }
                        return returnResult;
                    }
                });
            }
        } else {
            // Text tips also unselect the main feature on release, through their own container id.
            RelativeLayout container = (RelativeLayout) tipView.findViewById(R.id.maptip_texttype_container);
            container.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    boolean returnResult = true;
                    if( (motionEvent.getAction() != MotionEvent.ACTION_DOWN) && (motionEvent.getAction() == MotionEvent.ACTION_UP)) {
                        facade.unselectMainFeature();
                    }
                    return returnResult;
                }
            });
        }

        return tipView;
    }

    protected Facade getMapFacade() {
        return mapFacade;
    }

    /**
     * Does nothing when there is no app interface or when the label type for the feature id is
     * NONE.
     */
    protected void showMapTip(Event event){
        MapLayersManager.AppInterface appInterface = facade.getAppInterface();
        Feature newFeature = (Feature) event.getObject();
        String props = newFeature.getId();

        if((appInterface != null) && (appInterface.getLabelType(props) != LabelType.NONE)){
            Integer stopId;
            String layerPrefix;

            Integer tipOffSet[] = new Integer[]{0, 0, 0, 0};

            // The id is split at its first underscore: "L_42" gives layer prefix "L" and stop id
            // 42, while "42" gives stop id 42 and a null prefix. A non-numeric remainder such as
            // "L_a_42" makes Integer.valueOf throw NumberFormatException.
            if(props.contains("_")){
                stopId = Integer.valueOf(props.substring(props.indexOf("_")+1));
            } else {
                stopId = Integer.valueOf(props);
            }

            if(props.contains("_")){
                layerPrefix = props.substring(0,props.indexOf("_"));
            } else {
                layerPrefix = null;
            }

            Boolean[] arguments = {true, false, true, true, true};
            ViewGroup tipView = createMapTip(appInterface.getLabelType(props), appInterface.findTextView(props), appInterface.getIconId(props), stopId, layerPrefix);

            // createMapTip returns null only for a null label type; in that case the feature gets
            // no tip.
            if(tipView != null)
                newFeature.setMapTipContent(tipView, tipOffSet, arguments);
        }
    }

    public void onFeatureTouched(Feature feature) {
    }

    /**
     * Called once from initMap. It supplies the interface that the tip code asks for label types,
     * text views, icon ids and stop wait times.
     */
    protected abstract MapLayersManager.AppInterface createAppInterface();

    public MapLayersManager getFacade() {
        return facade;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disables the manager and then drops both references, so this instance no longer holds
        // the map objects after destruction.
        if(this.facade != null)
            this.facade.disable();

        this.facade = null;
        this.mapFacade = null;
    }
}
