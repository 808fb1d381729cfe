/*
 * Holds one public int constant; the private constructor prevents instances.
 */
package app.resources;

public final class OneIds {
    private OneIds() {
    }

    public static final int resId = 0x7f07004b;
}
