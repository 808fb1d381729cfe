/* Stand-in for the tile model library (not served by any registry): a tile's zoom level, column and row. */
package tilemodel;

public class TileCoord {

    private final int zoomLevel;
    private final long x;
    private final long y;

    public TileCoord(int zoomLevel, long x, long y) {
        this.zoomLevel = zoomLevel;
        this.x = x;
        this.y = y;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public long getX() {
        return x;
    }

    public long getY() {
        return y;
    }
}
