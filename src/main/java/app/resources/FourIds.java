/*
 * Holds four public int constants, fixed at compile time; the private constructor prevents
 * creating instances.
 */
package app.resources;

public final class FourIds {
    private FourIds() {
    }

    public static final int resIdFirst = 0x7f060027;
    public static final int resIdSecond = 0x7f060028;
    public static final int resIdThird = 0x7f060029;
    public static final int resIdFourth = 0x7f06002a;
}
