/* Stand-in for the GSL map library (not served by any registry): a map layer. */
package com.android.gsl_map_lib;

public abstract class Layer {

    private final String name;
    private Map map;
    private boolean visible = true;

    protected Layer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map getMap() {
        return map;
    }

    void setMap(Map map) {
        this.map = map;
    }

    public boolean getVisibility() {
        return visible;
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
    }

    /** Nothing is drawn, so there is nothing to refresh, pause or resume. */
    public void refresh() {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
