/* Stand-in for the GSL map library (not served by any registry): a tiled WMS base layer. No tile is fetched or drawn. */
package com.android.gsl_map_lib.layer;

import com.android.gsl_map_lib.Layer;

public class WMSC extends Layer {

    private final String projection;

    public WMSC(String name, String projection) {
        super(name);
        this.projection = projection;
    }

    public String getProjection() {
        return projection;
    }

    /** The tile matrix follows the map's resolutions; without tiles there is nothing to build. */
    public void initTileMatrix() {
    }
}
