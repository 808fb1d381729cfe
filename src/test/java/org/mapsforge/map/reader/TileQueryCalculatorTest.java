/*
 * Checks how mapsforge's TileQueryCalculator turns a requested tile into a range of base tiles,
 * then into a block range of the sub-file, and, for zoom levels above the base, into a bitmask
 * over the base tile. The sub-file is built through reflection on its builder, with base zoom 14,
 * zoom levels 12 to 16 and a fixed bounding box, so its boundary tiles and block counts come from
 * the library's own build. Each calculateTileRange call is followed by clampToBlocks, which reads
 * the base-tile range just set.
 */
package org.mapsforge.map.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.reader.header.SubFileParameter;

public class TileQueryCalculatorTest {

    /** A map file's sub-file over Zaragoza with base zoom level 14, as the map reader builds it. */
    private static SubFileParameter zaragoza() throws Exception {
        Class<?> builderClass = Class.forName("org.mapsforge.map.reader.header.SubFileParameterBuilder");
        Constructor<?> constructor = builderClass.getDeclaredConstructor();
        // The builder's constructor, fields and build method are reached through reflection with
        // setAccessible.
        constructor.setAccessible(true);
        Object builder = constructor.newInstance();
        set(builder, "baseZoomLevel", (byte) 14);
        set(builder, "zoomLevelMin", (byte) 12);
        set(builder, "zoomLevelMax", (byte) 16);
        set(builder, "boundingBox", new BoundingBox(41.60, -0.95, 41.70, -0.80));
        // build derives the boundary tiles and the block width and height from the fields set
        // above.
        Method build = builderClass.getDeclaredMethod("build");
        build.setAccessible(true);
        return (SubFileParameter) build.invoke(builder);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void baseTilesBlocksAndBitmaskForLowerEqualAndHigherZoomLevels() throws Exception {
        SubFileParameter file = zaragoza();
        int top = MercatorProjection.latitudeToTileY(41.70, (byte) 14);
        // 8148 is the zoom-14 tile column of the box's west edge at -0.95: (179.05 / 360) × 16384
        // ≈ 8148.8, rounded down. top is the row of the north edge.
        assertEquals(8148, file.boundaryTileLeft);
        assertEquals(top, file.boundaryTileTop);

        // Lower: a zoom 12 tile covers 4 x 4 base tiles, the first four blocks of the file.
        QueryParameters lower = new QueryParameters();
        // Zoom 12 is two levels below 14, so tile 2037 spans base columns 2037 × 4 = 8148 to 8151,
        // and its rows run from a multiple of 4 to 3 more.
        TileQueryCalculator.calculateTileRange(lower, new Tile(2037, top / 4, (byte) 12, 256), file);
        assertEquals(8148, lower.fromBaseTileX);
        assertEquals(8151, lower.toBaseTileX);
        assertEquals(lower.fromBaseTileY + 3, lower.toBaseTileY);
        assertFalse(lower.useTileBitmask);
        // Blocks are counted from the boundary tile, so columns 8148 to 8151 become blocks 0 to 3.
        TileQueryCalculator.clampToBlocks(lower, file);
        assertEquals(0, lower.fromBlockX);
        assertEquals(3, lower.toBlockX);

        // Equal: the tile itself.
        QueryParameters equal = new QueryParameters();
        // At the base zoom the range is the tile itself: column 8150 is block 8150 − 8148 = 2, and
        // row top + 2 is block 2.
        TileQueryCalculator.calculateTileRange(equal, new Tile(8150, top + 2, (byte) 14, 256), file);
        assertEquals(8150, equal.fromBaseTileX);
        assertEquals(8150, equal.toBaseTileX);
        assertEquals(top + 2, equal.fromBaseTileY);
        assertFalse(equal.useTileBitmask);
        TileQueryCalculator.clampToBlocks(equal, file);
        assertEquals(2, equal.fromBlockX);
        assertEquals(2, equal.fromBlockY);
        // Past the file's right edge, the blocks stop at its last column.
        TileQueryCalculator.calculateTileRange(equal, new Tile(8160, top, (byte) 14, 256), file);
        TileQueryCalculator.clampToBlocks(equal, file);
        assertEquals(file.blocksWidth - 1, equal.toBlockX);

        // Higher: the base tile that holds it, and the quarter (one level up) or sixteenth (two) of it.
        QueryParameters higher = new QueryParameters();
        // One level up, column 16301 halves to base column 8150 and row 2 × top + 1 halves to row
        // top. A bitmask then marks the part of that base tile that is needed.
        TileQueryCalculator.calculateTileRange(higher, new Tile(16301, 2 * top + 1, (byte) 15, 256), file);
        assertEquals(8150, higher.fromBaseTileX);
        assertEquals(8150, higher.toBaseTileX);
        assertEquals(top, higher.fromBaseTileY);
        assertTrue(higher.useTileBitmask);
        assertEquals(51, higher.queryTileBitmask);
        // The same parameters object is reused, so every field is overwritten. At zoom 16, column
        // 32600 = 4 × 8150 and row 4 × top fall in the same base tile, at its first column and
        // row.
        TileQueryCalculator.calculateTileRange(higher, new Tile(32600, 4 * top, (byte) 16, 256), file);
        assertEquals(32768, higher.queryTileBitmask);
    }
}
