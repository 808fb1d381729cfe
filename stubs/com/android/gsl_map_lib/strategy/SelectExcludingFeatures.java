/* Stand-in for the GSL map library (not served by any registry): the exclusive selection strategy of a layer. */
package com.android.gsl_map_lib.strategy;

public class SelectExcludingFeatures {

    /** Selecting a feature of a layer with this strategy unselects the others (Vector.onFeatureSelected). */
    public SelectExcludingFeatures(boolean first, boolean second, boolean third) {
    }
}
