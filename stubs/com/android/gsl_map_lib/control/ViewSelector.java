/* Stand-in for the GSL map library (not served by any registry): a control that switches the map's base view. */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Map;

public class ViewSelector {

    private final String type;
    private Map map;

    public ViewSelector(String type) {
        this.type = type;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public void activate() {
        if (map != null) {
            map.setView(type);
        }
    }
}
