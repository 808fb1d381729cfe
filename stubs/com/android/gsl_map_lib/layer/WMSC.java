/* Stand-in for the GSL map library (not served by any registry): a tiled WMS base layer. No tile is fetched or drawn. */
package com.android.gsl_map_lib.layer;

import com.android.gsl_map_lib.Layer;

public class WMSC extends Layer {

    public WMSC(String name) {
        super(name);
    }

    /** The tile matrix follows the map's resolutions; without tiles there is nothing to build. */
    public void initTileMatrix() {
    }
}
