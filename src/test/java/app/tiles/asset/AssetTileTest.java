/*
 * Checks that tiles packaged as app assets are read from the paths of the zoom/x/y layout and the
 * layer layout, that an asset tile refuses to save, and that repeated loads leave few file
 * descriptors open. The expected bytes come from opening the layout paths directly through
 * Robolectric's AssetManager.
 */
package app.tiles.asset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tilemodel.TileCoord;
import tilemodel.TileLayerInfo;
import tilemodel.TileMatrixInfo;

@RunWith(RobolectricTestRunner.class)
public class AssetTileTest {

    /**
     * The layer layout's path lists style "default", the dimension value "2024", the format with
     * its slash made an underscore, the matrix set, then the matrix picked by zoom, so zoom 1
     * gives m1.
     */
    private static final TileLayerInfo LAYER = new TileLayerInfo("ortofoto", "default", new String[][] {{"time", "2024"}},
            "image/png", "EPSG25830", new TileMatrixInfo[] {new TileMatrixInfo("m0"), new TileMatrixInfo("m1")});

    private static byte[] asset(AssetManager assets, String path) throws Exception {
        try (InputStream in = assets.open(path)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void assetTilesReadFromTheAppsAssetsInBothLayouts() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        AssetFileTile zxy = (AssetFileTile) new AssetZxyTile("idezar", LAYER, false, 0, "tiles", "png", assets)
                .createTile(new TileCoord(12, 2050, 1499));
        // Zoom 12 stays as is, while 2050 and 1499 are each zero-padded to nine digits and split
        // in threes, giving 000/002/050 then 000/001/499.
        assertArrayEquals(asset(assets, "tiles/ortofoto/12/000/002/050/000/001/499.png"), zxy.load());
        assertEquals(-1, zxy.save(new byte[] {1}));

        AssetFileTile layer = (AssetFileTile) new AssetLayerTile("idezar", LAYER, false, 0, "tiles", "png", assets)
                .createTile(new TileCoord(1, 3, 7));
        assertArrayEquals(asset(assets, "tiles/ortofoto/default/2024/image_png/EPSG25830/m1/7/3.png"), layer.load());

        // Each load asks the asset's size and closes the descriptor it opened for that. The host's
        // own openFd keeps one more of its own per call, so 50 loads may leave 50 open, not 100.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            layer.load();
        }
        // A bound of 75 passes the 50 descriptors the host keeps but fails if every load also left
        // its own.
        assertTrue(new File("/proc/self/fd").list().length - open < 75);
    }
}
