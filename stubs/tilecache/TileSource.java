/* Stand-in for the tile cache library (not served by any registry): a named source of the tiles of one layer. */
package tilecache;

import tilemodel.TileCoord;
import tilemodel.TileLayerInfo;

public abstract class TileSource {

    protected final String name;
    protected final TileLayerInfo layerInfo;
    protected final boolean priority;
    protected final long runTime;
    protected long size;

    protected TileSource(String name, TileLayerInfo layerInfo, boolean priority, long runTime) {
        this.name = name;
        this.layerInfo = layerInfo;
        this.priority = priority;
        this.runTime = runTime;
    }

    protected abstract boolean canEvict(CachedTile tile);

    protected abstract CachedTile createTile(TileCoord coord);
}
