/* Stand-in for the GSL map library's Google view: the Google base map is a host that can't be had
 * here, so this keeps only its zoom levels and the camera target the app sets. */
package com.android.gsl_map_lib;

import com.android.gsl_map_lib.layer.Google;
import com.google.android.gms.maps.GoogleMap;

public class GoogleView {

    private final Google layer = new Google("Google Maps");
    private final MapObject mapObject = new MapObject();

    public Google getGoogleLayer() {
        return layer;
    }

    public MapObject getGoogleMapObject() {
        return mapObject;
    }

    /** The index, among the Google layer's resolutions, of a Google zoom. */
    public int getResolutionIndexForGoogleZoom(float zoom) {
        return Math.max(0, Math.min(Math.round(zoom), layer.getResolutions().size() - 1));
    }

    public static class MapObject {

        private final GoogleMap googleMap = new GoogleMap();

        public GoogleMap getGoogleMap() {
            return googleMap;
        }

        public float getZoom() {
            return googleMap.getCameraZoom();
        }

        public void updateView() {
        }
    }
}
