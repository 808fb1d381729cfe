/*
 * Shows one public-transport line on a map inside an activity: the line's stops and stretches are
 * drawn on the main layer, and a header shows its short name, its endpoints and a color chosen by
 * transport type, while a sliding drawer lists every line so another can be picked. The selected
 * line is read from appState in onCreate and onMapSetup, and onLoadFinished then either fetches
 * its items through DialogHelper.loadLine or shows them at once, with showLine writing the choice
 * back to appState. While no line is chosen the drawer is forced open and locked, and back leaves
 * the activity. Requests for affections, traffic cuts and public transport are started when the
 * first line is shown and on resume after loading, and cancelled on pause and destroy. The
 * AppInterface built here lets the map code resolve popup views, label types and icons from tags:
 * a tag with no underscore is an index into the line's items, otherwise it is a layer name, an
 * underscore and a feature index.
 */
package es.valnerix.rutometromultimodal;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.layer.Vector;

import es.valnerix.rutometromultimodal.mapviewer.MapViewer;
import es.valnerix.rutometromultimodal.mapviewer.MapLayersManager.AppInterface;
import es.valnerix.rutometromultimodal.mapviewer.MapLayersManager.PoiIconFactory;
import es.valnerix.rutometromultimodal.mapviewer.MapLayersManager.ViewSelectorType;

import java.util.ArrayList;

import app.route.LabelType;
import app.route.TransportLine;

public class TransportLineViewer extends BaseMapViewer {

    TextView selectLineText;
    TextView lineNameText;
    TextView lineStartText;
    TextView lineEndText;

    ImageButton upButton;
    ImageButton stopsButton;

    RelativeLayout lineNameBox;
    RelativeLayout toolbarLayout;

    SlidingDrawer drawer;
    ImageView sliderHandle;
    ListView linesList;
    DialogHelper.LineListAdapter linesAdapter;

    /**
     * True only from onCreate until the first line is shown; while set, back leaves the activity
     * even with the drawer open.
     */
    boolean noLineSelected;

    /**
     * Line currently displayed, null until one is picked; an empty item list means its route has
     * not been fetched yet.
     */
    TransportLine transportLine;

    /**
     * Stays false until onLoadFinished, so a resume that comes before the map has loaded does not
     * request overlays.
     */
    boolean needsRefresh = false;

    /**
     * Clears the main layer and redraws it from the line's items, stretches as lines and stops as
     * points; any other item type is skipped. The zoom runs even when transportLine is null,
     * fitting the emptied layer.
     */
    private void refreshMapItems(){
        if(getFacade()==null)
            return;

        getFacade().clearMainLayer();

        if(transportLine!=null) {
            for (TransportLine.RouteItem i : transportLine.getItems()) {
                if (i instanceof TransportLine.RouteStretch) {
                    getFacade().addTransportLineLine((TransportLine.RouteStretch) i);
                } else if (i instanceof TransportLine.RouteStop) {
                    getFacade().addTransportLinePoint((TransportLine.RouteStop) i);
                }
            }
        }

        getFacade().zoomToMainLayer();
    }

    /**
     * showLine runs only inside the callback, once DialogHelper.loadLine reports the items loaded,
     * so firstLoad is carried into it as a final parameter.
     */
    private void fetchLineThenShow(final boolean firstLoad){
        DialogHelper.loadLine(this, transportLine, new DialogHelper.LineLoadCallback() {
            @Override
            public void onLoaded() {
                showLine(firstLoad);
            }
        });
    }

    /**
     * Callers must have set transportLine. The header has three layouts: a long name takes up to
     * two lines with the end label hidden; a line whose start equals its end (for example "Plaza"
     * to "Plaza") shows the start alone on up to two lines; otherwise start and end each get one
     * line.
     */
    private void showLine(boolean firstLoad){
        appState.updateTransportLine(transportLine);
        String longName = transportLine.getLongName();
        if(longName!=null) {
            lineEndText.setVisibility(View.GONE);
            lineStartText.setSingleLine(false);
            lineStartText.setMaxLines(2);
            lineStartText.setText(longName);
        } else {
            // getStart must not be null here, since equals is called on it.
            if (transportLine.getStart().equals(transportLine.getEnd())) {
                lineEndText.setVisibility(View.GONE);
                lineStartText.setSingleLine(false);
                lineStartText.setMaxLines(2);
                lineStartText.setText(transportLine.getStart());
            } else {
                lineEndText.setVisibility(View.VISIBLE);
                lineStartText.setSingleLine(true);
                lineStartText.setMaxLines(1);
                lineStartText.setText(transportLine.getStart());
                lineEndText.setText(transportLine.getEnd());
            }
        }

        lineNameText.setText(transportLine.getShortName());

        // Unknown transport types leave color at 0, which as an ARGB value is fully transparent.
        int color=0;
        if(transportLine.getTransportType().equals(getString(R.string.constant_transportType_bus))){
            color = Color.parseColor(getString(R.string.constant_color_TUZSA));
        } else if(transportLine.getTransportType().equals(getString(R.string.constant_transportType_rural))){
            color = Color.parseColor(getString(R.string.constant_color_CTAZ));
        } else if(transportLine.getTransportType().equals(getString(R.string.constant_transportType_tram))){
            color = Color.parseColor(getString(R.string.constant_color_tram));
        }
        lineNameBox.setBackgroundColor(color);

        selectLineText.setVisibility(View.INVISIBLE);
        toolbarLayout.setVisibility(View.VISIBLE);

        refreshMapItems();

        // Overlays are requested only for the first line shown, so picking another line from the
        // drawer does not restart the requests.
        if(firstLoad)
            loadOverlays();

        // Reverses the no-line state set in onCreate: the drawer is closed and unlocked and the
        // handle re-enabled.
        if(drawer.isOpened())
            drawer.animateClose();
        drawer.unlock();
        noLineSelected=false;
        sliderHandle.setEnabled(true);
        stopsButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shrinks the map by half the slider handle's height, rounded up, and sets that as the
     * container's bottom margin. With a 45 px handle and an 800 px container, the margin is 23 and
     * the map height is 777. Only RelativeLayout and FrameLayout params are handled; for any other
     * kind, or while the handle has zero height, margin stays 0 and nothing is resized.
     */
    @Override
    protected void resizeMap() {
        try{
            final ViewGroup.LayoutParams params = mapContainer.getLayoutParams();
            int height = params.height;
            int width = params.width;
            // Negative widths and heights are the MATCH_PARENT or WRAP_CONTENT markers, not sizes,
            // so the measured size is used instead.
            if (width <= 0) {
                width = mapContainer.getWidth();
            }
            if (height <= 0) {
                height = mapContainer.getHeight();
            }
            int margin = 0;
            if (params instanceof RelativeLayout.LayoutParams) {
                margin = (int) Math.ceil(sliderHandle.getHeight() / 2.0);
                height = height - margin;
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) params;
                p.bottomMargin = margin;
            } else if (params instanceof FrameLayout.LayoutParams) {
                margin = (int) Math.ceil(sliderHandle.getHeight() / 2.0);
                height = height - margin;
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) params;
                p.bottomMargin = margin;
            }

            if(margin!=0) {
                // The map is resized at once, while the container's params and onContainerResized
                // are applied on the UI thread, and only if mapContainer is still set when that
                // runnable runs.
                getMapFacade().getMap().resize(width, height);

                final int newHeight = height;
                final int newWidth = width;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mapContainer!=null) {
                            params.height = newHeight;
                            onContainerResized(newWidth, newHeight);
                        }
                    }
                });
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Starts the three overlay requests with the application context; nothing happens without a
     * facade. clearOverlays cancels the same three.
     */
    protected void loadOverlays() {
        if(getFacade()!=null) {
            getFacade().loadAffections(getApplicationContext());
            getFacade().loadTrafficCuts(getApplicationContext());
            getFacade().loadPublicTransport(getApplicationContext());
        }
    }

    protected void clearOverlays() {
        if(getFacade()!=null) {
            getFacade().cancelAffectionsRequest();
            getFacade().cancelTrafficCutsRequest();
            getFacade().cancelPublicTransportRequest();
        }
    }

    @Override
    protected AppInterface createAppInterface() {
        return new AppInterface() {
            @Override
            public String getMapMainLayer() {
                // Name of the layer that refreshMapItems clears and fills.
                return "transport_lines";
            }

            @Override
            public PoiIconFactory getPoiIconFactory() {
                return defaultMapListener;
            }

            @Override
            public Bitmap getCachedBitmap(int bitmapID) {
                return appState.getCachedBitmap(bitmapID);
            }

            @Override
            public void cacheBitmap(int bitmapID, Bitmap bitmap) {
                appState.cacheBitmap(bitmapID, bitmap);
            }

            @Override
            public void setStopsLoaded(Boolean val) {}

            @Override
            public ArrayList<ImageButton> getAppMapButtons() {
                return mapButtons;
            }

            @Override
            public ArrayList<NameValueList> getAppMapButtonsProperties() {
                return overlays;
            }

            @Override
            public Resources getAppResources() {
                return getResources();
            }

            @Override
            public ViewSelectorType getBaseLayer() {
                return baseMapType;
            }

            @Override
            public MapViewer getMapViewerReference() {
                return TransportLineViewer.this;
            }

            @Override
            public TextView findTextView(String tag) {
                // For "7" the result is item 7's own view; for "affections_3" it is a new view
                // built from feature 3 of the layer "affections". The index is everything after
                // the first underscore and the layer name everything before it.
                boolean isStop = tag.indexOf("_")==-1;
                int index = isStop ? Integer.valueOf(tag) : Integer.valueOf(tag.substring(tag.indexOf("_")+1));
                if(transportLine==null)
                    return null;

                if(isStop){
                    return transportLine.getItems().get(index).view;
                } else {
                    //Layer
                    String layerName = tag.substring(0, tag.indexOf("_"));
                    Vector layer = (Vector) getFacade().getMapFacade().getMap().getLayerByName(layerName);
                    if(layer!=null){
                        Feature f = layer.getFeature(index);
                        // Builds HTML with the bold title, then one line each for address,
                        // stretch, beginning and ending, each only when that attribute is present
                        // and each prefixed by its localized label; the ending line has no
                        // trailing break.
                        String text = "<b> " +
                                (String) f.getAttributeValue(getApplicationContext().getString(R.string.constant_geojson_title)) +
                                "</b><br />";
                        if (f.getAttributeValue("address") != null) {
                            text += getString(R.string.affections_address) + " " +
                                    (String) f.getAttributeValue("address") +
                                    "<br />";
                        }
                        if (f.getAttributeValue("affectionstretch") != null) {
                            text += getString(R.string.affections_stretch) + " " +
                                    (String) f.getAttributeValue("affectionstretch") +
                                    "<br />";
                        }
                        if (f.getAttributeValue("beginning") != null) {
                            text += getString(R.string.affections_beginning) + " " +
                                    (String) f.getAttributeValue("beginning") +
                                    "<br />";
                        }
                        if (f.getAttributeValue("ending") != null) {
                            text += getString(R.string.affections_ending) + " " +
                                    (String) f.getAttributeValue("ending");
                        }

                        // A fresh TextView with black text is created on every call, for the layer
                        // features only.
                        TextView t = new TextView(getApplicationContext());
                        t.setText(Html.fromHtml(text));
                        t.setTextColor(Color.BLACK);
                        return t;
                    }
                    return null;
                }
            }

            @Override
            public LabelType getLabelType(String key) {
                // Same tag rule as findTextView: stops return their item's own label type, layer
                // features always TEXT, and null when no line is set.
                boolean isStop = key.indexOf("_")==-1;
                int index = Integer.valueOf(isStop ? key : key.substring(key.indexOf("_") + 1));
                if (transportLine != null) {
                    if (isStop) {
                        return transportLine.getItems().get(index).type;
                    } else {
                        return LabelType.TEXT;
                    }
                } else {
                    return null;
                }
            }

            // Here index must point at a RouteStop in the current line, or the cast fails. A stop
            // number that is missing or not numeric stays 0, and only positive numbers open the
            // wait-times dialog.
            @Override
            public void openStopWaitTimes(int index, String layerName) {
                if(transportLine!=null) {
                    TransportLine.RouteStop stop = (TransportLine.RouteStop) transportLine.items.get(index);
                    int stopNumber = 0;

                    try {
                        stopNumber = Integer.parseInt(stop.number);
                    } catch (Exception ex) {
                    }

                    // The number goes out as a string rebuilt from the parsed int, so "007"
                    // becomes "7".
                    if (stopNumber > 0) {
                        DialogHelper.openStopWaitTimes(TransportLineViewer.this,
                                stop.name,
                                "" + stopNumber,
                                transportLine.getShortName(),
                                transportLine.getTransportType());
                    }
                }

            }

            @Override
            public Integer getIconId(String tag) {
                // Stops give the "icon" value from their item's style properties; layer features
                // and the no-line case give null.
                boolean isStop = tag.indexOf("_")==-1;
                int index = Integer.valueOf(isStop ? tag : tag.substring(tag.indexOf("_") + 1));
                if(transportLine!=null) {
                    if(isStop){
                        return (Integer) transportLine.getItems().get(index).style.properties.getValue("icon");
                    } else {
                        return null;
                    }
                }
                return null;
            }

            @Override
            public void onCloseStopsCancelled() {
                // Cancelling the choice of a close stop acts like the back key.
                onBackPressed();
            }

            @Override
            public void selectCloseStop(int index) {
                // Only records the chosen index in stretchIndex; nothing is redrawn here.
                stretchIndex = index;
            }
        };
    }

    /**
     * Replaces the previous marker with a new one, using the stale icon when the fix is not fresh;
     * a null location or missing facade leaves the map untouched.
     */
    @Override
    public void showUserLocation(Location location, boolean fresh) {
        if(getFacade()==null || location==null)
            return;

        getFacade().hideUserLocation();
        getFacade().showUserLocation(this, location, !fresh ? R.drawable.ic_user_stale : R.drawable.ic_user_normal, true);
        getFacade().refreshMap();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.viewer_transport_layout;
    }

    @Override
    protected boolean hasStretchControls() {
        return true;
    }

    /**
     * Reads the line again once the base setup has run, then starts location tracking.
     */
    @Override
    protected void onMapSetup() {
        super.onMapSetup();

        transportLine = appState.getTransportLine();

        enableLocationTracking();
    }

    /**
     * With no line selected nothing is drawn, and the user must pick one from the locked drawer. A
     * line with no items is fetched first; appState is updated straight away as well as again
     * inside showLine.
     */
    @Override
    public void onLoadFinished(){
        super.onLoadFinished();

        if(transportLine!=null){
            if(transportLine.getItems().size()<=0){
                fetchLineThenShow(true);
            } else {
                showLine(true);
            }
            appState.updateTransportLine(transportLine);
        }

        needsRefresh=true;
    }

    /**
     * When a line is shown, a first back closes an open drawer and a second leaves; with no line
     * selected, back always leaves.
     */
    @Override
    public void onBackPressed(){
        if(noLineSelected || !drawer.isOpened())
            super.onBackPressed();
        else
            drawer.animateClose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a list of lines there is nothing to choose from, so the activity ends; the
        // return stops the view lookups below from running.
        if(appState.getTransportLines()==null) {
            finish();
            return;
        }

        toolbarLayout = (RelativeLayout) findViewById(R.id.line_viewer_toolbar);
        selectLineText = (TextView) findViewById(R.id.lineViewer_selectLineTxt);
        lineNameText = (TextView) findViewById(R.id.viewer_line_name);
        lineStartText = (TextView) findViewById(R.id.viewer_line_start_text);
        lineEndText = (TextView) findViewById(R.id.viewer_line_end_text);
        lineNameBox = (RelativeLayout) findViewById(R.id.viewer_line_name_box);

        upButton = (ImageButton) findViewById(R.id.lineViewer_upButton);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent();
                // CLEAR_TOP brings an existing Welcome activity forward and removes the activities
                // above it.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.setClass(getBaseContext().getApplicationContext(), Welcome.class);
                TransportLineViewer.this.startActivity(newIntent);
            }
        });

        stopsButton = (ImageButton) findViewById(R.id.lineStops_button);
        stopsButton.setVisibility(View.INVISIBLE);//Hide until we have a line selected
        // Closes the drawer before opening the stops screen, so it is not left open on return.
        stopsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(drawer.isOpened()) drawer.animateClose();

                Intent newIntent = new Intent();
                newIntent.setClass(getBaseContext().getApplicationContext(), TransportLineStops.class);
                TransportLineViewer.this.startActivity(newIntent);
            }
        });

        linesList = (ListView) findViewById(R.id.transportLines_list);
        linesAdapter = new DialogHelper.LineListAdapter(this,
                R.layout.listitem_transport_lines,
                appState.getTransportLines(),
                R.layout.listitem_transport_separator);
        linesList.setAdapter(linesAdapter);
        linesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // firstLoad is true only when no line had been shown yet, which keeps overlays
                // from loading again on later picks.
                boolean firstLoad = transportLine==null;//First load
                transportLine = linesAdapter.getLine(position);
                if(transportLine.getItems().size()<=0){//Still not calculated
                    fetchLineThenShow(firstLoad);
                } else {
                    showLine(firstLoad);
                }
            }
        });

        drawer = (SlidingDrawer) findViewById(R.id.lineViewer_drawer);
        sliderHandle = (ImageView) findViewById(R.id.lineViewer_sliderHandle);

        transportLine = appState.getTransportLine();
        // No line yet: the toolbar is hidden and the drawer is opened and locked with its handle
        // disabled, so the list is the only thing to interact with until showLine undoes this.
        if(transportLine==null){
            toolbarLayout.setVisibility(View.INVISIBLE);
            selectLineText.setVisibility(View.VISIBLE);
            drawer.open();
            drawer.lock();
            sliderHandle.setEnabled(false);
            noLineSelected = true;
        }
    }

    @Override
    protected void onDestroy(){
        // Pending overlay requests are cancelled before the facade is destroyed, then the base
        // teardown runs.
        clearOverlays();
        if(getFacade()!=null)
            getFacade().destroy();

        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();

        // Pausing cancels overlay requests; onResume starts them again once loading has finished.
        clearOverlays();
    }

    @Override
    public void onResume(){
        super.onResume();

        if(needsRefresh){
            loadOverlays();
        }
    }

}
