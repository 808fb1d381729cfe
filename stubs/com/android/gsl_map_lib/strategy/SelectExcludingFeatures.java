/* Stand-in for the GSL map library (not served by any registry): the exclusive selection strategy of a layer. */
package com.android.gsl_map_lib.strategy;

public class SelectExcludingFeatures {

    private final boolean[] flags;

    public SelectExcludingFeatures(boolean first, boolean second, boolean third) {
        this.flags = new boolean[] {first, second, third};
    }
}
