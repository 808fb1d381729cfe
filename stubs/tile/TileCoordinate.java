/* Stand-in for the tile library (not served by any registry): a map tile's zoom level and position. */
package tile;

public class TileCoordinate {

    public final byte zoomLevel;
    public final long tileX;
    public final long tileY;

    public TileCoordinate(long tileX, long tileY, byte zoomLevel) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoomLevel = zoomLevel;
    }
}
