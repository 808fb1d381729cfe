/* Stand-in for the GSL map library (not served by any registry): the map's event registry. */
package com.android.gsl_map_lib;

import java.util.ArrayList;

public class Events {

    private final ArrayList<Object[]> registrations = new ArrayList<Object[]>();

    public synchronized void register(ActionListener listener, String type) {
        registrations.add(new Object[] {listener, type});
    }

    /** Calls, on this thread and in registration order, every listener of the event's type. */
    public void trigger(Event event) {
        ArrayList<Object[]> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<Object[]>(registrations);
        }
        for (Object[] registration : snapshot) {
            if (registration[1].equals(event.getType())) {
                ((ActionListener) registration[0]).actionPerformed(event);
            }
        }
    }
}
