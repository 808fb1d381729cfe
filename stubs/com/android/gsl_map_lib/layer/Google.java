/* Stand-in for the GSL map library (not served by any registry): the Google base layer's zoom levels. */
package com.android.gsl_map_lib.layer;

import com.android.gsl_map_lib.Layer;

import java.util.ArrayList;
import java.util.List;

public class Google extends Layer {

    private final ArrayList<Double> resolutions = new ArrayList<Double>();

    public Google(String name) {
        super(name);
        for (int zoom = 0; zoom <= 21; zoom++) {
            resolutions.add(156543.03392804097 / Math.pow(2, zoom));
        }
    }

    /** Web Mercator metres per pixel of Google's zoom levels 0 to 21. */
    public List<Double> getResolutions() {
        return resolutions;
    }

    public int getMinZoomLevel() {
        return 10;
    }
}
