/* Stand-in for the GeoSLab location library (not served by any registry). The app's own
 * LocationTracker does the GPS work; this keeps the interface its map screens implement. */
package com.geoslab.android.location;

import android.location.Location;

public class LocatorMap {

    /** A map screen that shows the user's position. */
    public interface Client {

        boolean isLocationAccepted(Location location);

        boolean hasUserLocation();

        void showUserLocation(Location location, boolean accurate);

        void onGpsStateChanged(boolean enabled);

        void forwardLocation(Location location);

        LocatorMap getLocatorMap();

        void forwardLocationStatus(Location location, int status);
    }
}
