/*
 * Keeps a single non-selectable icon feature on a named vector layer of the map held by a
 * MapLayersManager. Every constructor leads into init. init reuses the layer with that name or
 * creates it, builds the feature with zoom-dependent size lists and its icon, and attaches an
 * optional tip view. If the manager, its facade or the map is missing, no feature is made, and the
 * visibility and location methods then do nothing or return null. Location updates and reads take
 * effect only while the feature is visible.
 */
package es.valnerix.rutometromultimodal.mapviewer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;

import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;

import es.valnerix.rutometromultimodal.R;

import util.DimenUtil;

import java.util.ArrayList;

public class UserLocationMarker {

    protected Context context;
    protected MapLayersManager facade;
    /**
     * Created lazily by getIconFactory.
     */
    protected MapLayersManager.PoiIconFactory iconFactory;
    protected Feature feature;
    /**
     * Id of the current icon. It starts at 0 and is changed only by updateIconImage, which skips
     * the update when the id is unchanged.
     */
    protected int iconResource;
    protected Vector layer;
    protected String tipPosition = "TOP";
    protected Map map;
    String layerName;

    public UserLocationMarker(Context context, MapLayersManager facade, String layerName, int iconResource) {
        this(context, facade, layerName, iconResource, null, null);
    }

    public UserLocationMarker(Context context, MapLayersManager facade, String layerName, int iconResource, Integer tipLayoutResource, View.OnClickListener clickListener) {
        init(context, facade, layerName, iconResource, tipLayoutResource, clickListener, null);
    }

    public UserLocationMarker(Context context, MapLayersManager facade, String layerName, int iconResource, Integer tipLayoutResource, View.OnClickListener clickListener, Vector.StyleHandler layerStyleHandler) {
        init(context, facade, layerName, iconResource, tipLayoutResource, clickListener, layerStyleHandler);
    }

    /**
     * Field initializers run before constructor bodies, so the strategy constructors assign over
     * this null before init reads it.
     */
    SelectExcludingFeatures selectStrategy = null;

    public UserLocationMarker(Context context, MapLayersManager facade, String layerName, int iconResource, Integer tipLayoutResource, View.OnClickListener clickListener, SelectExcludingFeatures selectStrategy) {
        this.selectStrategy = selectStrategy;
        init(context, facade, layerName, iconResource, tipLayoutResource, clickListener, null);
    }

    public UserLocationMarker(Context context, MapLayersManager facade, String layerName, int iconResource, Integer tipLayoutResource, View.OnClickListener clickListener, SelectExcludingFeatures selectStrategy, Vector.StyleHandler layerStyleHandler) {
        this.selectStrategy = selectStrategy;
        init(context, facade, layerName, iconResource, tipLayoutResource, clickListener, layerStyleHandler);
    }

    protected void init(Context context, MapLayersManager facade, String layerName, int iconResource, Integer tipLayoutResource, View.OnClickListener clickListener, Vector.StyleHandler layerStyleHandler){

        // The arguments are stored first, so context, facade and layerName are kept even when a
        // missing manager or map ends setup early.
        this.context = context;
        this.facade = facade;
        this.layerName = layerName;

        if(facade == null)
            return;

        Facade mapFacade = facade.getMapFacade();
        if(mapFacade != null)
            map = mapFacade.getMap();

        if(map != null){
            Layer layer = map.getLayerByName(this.layerName);
            // An existing layer with that name is reused as it is and cast to Vector. The select
            // strategy and style handler are applied only to a layer created here.
            if (layer != null) {
                this.layer = (Vector) layer;
            } else {
                this.layer = new Vector(this.layerName);
                map.addLayer(this.layer);
                if(selectStrategy != null) {
                    this.layer.addStrategy(selectStrategy);
                    this.layer.setUnselectFeaturesOnMapClick(true);
                }

                if(layerStyleHandler != null){
                    this.layer.setStyleHandler(layerStyleHandler);
                }
            }

            // The feature starts with no geometry until setLocation gives it a Point, so the
            // override keeps projection changes away from _geometry and _labelPosition before
            // then.
            this.feature = new Feature(null){ // reprojects the label position only when a geometry is set
                @Override
                public void changeProjection(String toProjectionSRS) {
                    if(_geometry != null) {
                        _geometry.changeProjection(toProjectionSRS);
                        if (_labelPosition != null)
                            _labelPosition.changeProjection(toProjectionSRS);
                    }
                }
            };
            this.feature.setAttribute("icon", iconResource);
            this.feature.setAttribute("iconposition", "CENTER");

            int[] zoomsValues = context.getResources().getIntArray(R.array.resize_zoom_levels_list);
            int[] dpWidthsValues = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.map_user_location_resize_width_list), context);
            // Both pixel arrays are read from the same width resource, so the height and width
            // lists hold equal values.
            int[] dpHeightsValues = DimenUtil.dpToPixels(context.getResources().getIntArray(R.array.map_user_location_resize_width_list), context);

            ArrayList<Integer> lZooms = new ArrayList<>();

            for(int zoom: zoomsValues)
                lZooms.add(zoom);

            ArrayList<Integer> lHeights = new ArrayList<>();
            ArrayList<Integer> lWidths = new ArrayList<>();

            // Entries are paired by index over the width array's length; the zoom list is filled
            // separately from its own resource.
            for(int i = 0; i < dpWidthsValues.length; i++) {
                lHeights.add(dpWidthsValues[i]);
                lWidths.add(dpHeightsValues[i]);
            }

            feature.setAttribute("zoomstyleupdatelist", lZooms);
            feature.setAttribute("heightlist", lHeights);
            feature.setAttribute("widthlist", lWidths);

            feature.setSelectable(false);
            // iconResource is still 0 here, so any non-zero resource id passes the change check,
            // and the bitmap is decoded and set before the feature joins the layer.
            updateIconImage(iconResource, true);
            this.layer.addFeature(this.feature);

            // Needs the feature built above, since setMapTipView uses it directly.
            if(tipLayoutResource != null)
                setMapTip(tipLayoutResource, clickListener);
        }
    }

    public boolean isVisible(){
        return ((feature != null) && (feature.getVisibility()));
    }

    public void setLocation(double x, double y, String srs){
        // A hidden marker ignores new positions, so after it is shown again it keeps its last
        // position until the next call.
        if(isVisible()) {
            feature.setGeometry(new Point(x, y,srs));
        }
    }

    public void refresh(){
        if(layer != null)
            layer.refresh();
    }

    public void setVisible(boolean visible) {
        if(feature != null){
            // The tip is hidden only when the state actually changes. Showing the marker also
            // makes its layer visible, while hiding it leaves the layer as it is.
            if(feature.getVisibility() != visible){

                feature.hideMaptip();
                feature.setVisibility(visible);
            }

            if((visible) && (!layer.getVisibility()))
                layer.setVisibility(visible);
        }
    }

    public void setMapTip(int resource, View.OnClickListener poiClickListener){
        // Uses zero offsets; the argument array is passed unchanged through setMapTipView to
        // setMapTipContent.
        Boolean[] arguments = {null, null, null, null, true};
        Integer[] offsets = {0, 0, 0, 0};
        setMapTipView(resource, offsets, arguments, poiClickListener);
    }

    public void setMapTipView( int resource, Integer[] offSet, Boolean[] arguments, View.OnClickListener poiClickListener){
        // The feature becomes touchable, and it is stored as the view's tag so that a shared click
        // listener can find the tapped feature through getTag.
        feature.setTouchable(true);
        View view = View.inflate(context, resource, null);
        if(poiClickListener != null) {
            view.setTag(feature);
            view.setClickable(true);
            view.setOnClickListener(poiClickListener);
        }

        feature.setMapTipContent(view, arguments);
        feature.setMapTipOffset(offSet);
    }

    public void setIcon(int resource){
        updateIconImage(resource, true);
    }

    /**
     * Nothing happens when resource equals the current id. With createNewBitmap false, only the id
     * is recorded and the shown image stays the same. One Marker serves as both the normal and the
     * selected icon, so selection does not change how the feature looks.
     */
    public void updateIconImage(int resource, boolean createNewBitmap) {
        if(iconResource != resource) {
            iconResource = resource;
            if (createNewBitmap) {
                Marker iconBitmap  = new Marker(BitmapFactory.decodeResource(context.getResources(), resource));
                iconBitmap.setTopGravityPoint();
                feature.setIconImage(iconBitmap);
                feature.setSelectedIconImage(iconBitmap);
            }
        }
    }

    public MapLayersManager.PoiIconFactory getIconFactory(){

        // Built on the first call as an instance that overrides nothing, then reused.
        if(iconFactory == null){
            iconFactory = new MapLayersManager.PoiIconFactory() {};
        }

        return  iconFactory;
    }

    public Vector getLayer() {
        return layer;
    }

    public String getLayerName() {
        return layerName;
    }

    public Point getLocation() {
        // Returns null while the marker is hidden or before any geometry is set; otherwise returns
        // the feature's geometry cast to Point.
        Point p = null;
        if(isVisible()) {
            p = (Point) feature.getGeometry();
        }
        return p;
    }
}
