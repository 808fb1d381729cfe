/* Stand-in for Google Play services maps (a host that can't be had here): keeps the camera's target
 * and nothing else; no map is shown. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class GoogleMap {

    private LatLngBounds target;
    private float zoom = 10;

    public void moveCamera(CameraUpdate update) {
        target = update.bounds;
    }

    public float getCameraZoom() {
        return zoom;
    }
}
