/*
 * Holds four fixed integer identifiers as compile-time constants in a class that cannot be
 * instantiated.
 */
package app.resources;

public final class ResourceIds {
    public static final int firstResourceId = 2131689498;
    public static final int secondResourceId = 2131689809;
    public static final int thirdResourceId = 2131689866;
    public static final int fourthResourceId = 2131689878;

    private ResourceIds() {
    }
}
