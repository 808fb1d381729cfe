/* Stand-in for the GSL map library (not served by any registry): a layer of features. */
package com.android.gsl_map_lib.layer;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;

import java.util.ArrayList;

public class Vector extends Layer {

    /** Restyles a layer's features after the map's zoom level changes. */
    public interface StyleHandler {

        void changeStyleForNewResolution(Vector layer, int oldlevel, int newlevel);

        int checkLineStyleChangeForNewResolution(Vector layer);

        int checkPointStyleChangeForNewResolution(Vector layer);
    }

    private final ArrayList<Feature> features = new ArrayList<Feature>();
    private final ArrayList<SelectExcludingFeatures> strategies = new ArrayList<SelectExcludingFeatures>();
    private StyleHandler styleHandler;
    private boolean unselectFeaturesOnMapClick;

    public Vector(String name) {
        super(name);
    }

    public int getNumFeatures() {
        return features.size();
    }

    /** The feature at that index, or null out of range. */
    public Feature getFeature(int index) {
        return index >= 0 && index < features.size() ? features.get(index) : null;
    }

    public void addFeature(Feature feature) {
        features.add(feature);
        feature.setLayer(this);
    }

    public void removeFeature(Feature feature) {
        feature.hideMaptip();
        features.remove(feature);
    }

    public void removeAllFeatures() {
        for (Feature feature : new ArrayList<Feature>(features)) {
            removeFeature(feature);
        }
    }

    /** Selection and visibility are kept by the features themselves: no cached list to clear. */
    public void clearFeatureList() {
    }

    public void clearFeatureBounds() {
        for (Feature feature : features) {
            if (feature.getGeometry() != null) {
                feature.getGeometry().clearBounds();
            }
        }
    }

    public StyleHandler getStyleHandler() {
        return styleHandler;
    }

    public void setStyleHandler(StyleHandler styleHandler) {
        this.styleHandler = styleHandler;
    }

    public boolean getUnselectFeaturesOnMapClick() {
        return unselectFeaturesOnMapClick;
    }

    public void setUnselectFeaturesOnMapClick(boolean unselect) {
        this.unselectFeaturesOnMapClick = unselect;
    }

    public void addStrategy(SelectExcludingFeatures strategy) {
        strategies.add(strategy);
    }

    /** With a selection strategy, selecting a feature unselects the layer's others. */
    public void onFeatureSelected(Feature selected) {
        if (strategies.isEmpty()) {
            return;
        }
        for (Feature feature : features) {
            if (feature != selected && feature.isSelected()) {
                feature.unselect();
            }
        }
    }

    /** A hidden maptip is removed from the map already (Map.hideMapTip). */
    public void setDestroyMapTipOnclose(boolean destroy) {
    }
}
