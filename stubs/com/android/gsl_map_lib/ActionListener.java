/* Stand-in for the GSL map library (not served by any registry): receives the map's events. */
package com.android.gsl_map_lib;

public interface ActionListener {

    boolean actionPerformed(Event e);
}
