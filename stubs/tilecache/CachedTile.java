/* Stand-in for the tile cache library (not served by any registry): a tile kept by a tile source,
 * with the count of the users that hold it. */
package tilecache;

import tilemodel.TileCoord;

public abstract class CachedTile {

    protected final String name;
    protected final TileCoord coord;
    private int references;

    protected CachedTile(String name, TileCoord coord) {
        this.name = name;
        this.coord = coord;
    }

    public int getNumReferences() {
        return references;
    }

    /** Stores the tile's bytes; returns the previous size, or -1 on failure. */
    protected abstract int save(byte[] data);

    protected abstract byte[] load();

    protected abstract int getSize();
}
