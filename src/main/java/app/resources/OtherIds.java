/*
 * Holds a single public int constant in a class that cannot be instantiated.
 */
package app.resources;

public final class OtherIds {
    private OtherIds() {
    }

    public static final int resId = 0x7f0f00d9;
}
