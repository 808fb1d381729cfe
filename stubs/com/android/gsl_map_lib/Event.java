/* Stand-in for the GSL map library (not served by any registry): a map event and its object. */
package com.android.gsl_map_lib;

public class Event {

    private final String type;
    private final Object object;

    public Event(String type, Object object) {
        this.type = type;
        this.object = object;
    }

    public String getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}
