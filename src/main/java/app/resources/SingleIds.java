/*
 * One public int constant; the private constructor stops anyone creating instances.
 */
package app.resources;

public final class SingleIds {
    private SingleIds() {
    }

    public static final int resId = 0x7f040068;
}
