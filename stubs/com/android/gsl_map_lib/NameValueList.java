/* Stand-in for the GSL map library (not served by any registry): an ordered list of named values. */
package com.android.gsl_map_lib;

import java.util.ArrayList;

public class NameValueList {

    private final ArrayList<NameValue> elements = new ArrayList<NameValue>();

    /** Adds the value, or replaces the value already stored under that name. */
    public void addValue(String name, Object value) {
        for (NameValue element : elements) {
            if (element.getName().equals(name)) {
                element.value = value;
                return;
            }
        }
        elements.add(new NameValue(name, value));
    }

    /** The stored object under that exact name, or null. */
    public Object getValue(String name) {
        for (NameValue element : elements) {
            if (element.getName().equals(name)) {
                return element.getValue();
            }
        }
        return null;
    }

    public int getSize() {
        return elements.size();
    }

    public NameValue getElement(int index) {
        return elements.get(index);
    }

    public void clear() {
        elements.clear();
    }
}
