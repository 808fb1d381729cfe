/* Stand-in for the GSL map library (not served by any registry): a named value. */
package com.android.gsl_map_lib;

public class NameValue {

    private final String name;
    Object value;

    public NameValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
