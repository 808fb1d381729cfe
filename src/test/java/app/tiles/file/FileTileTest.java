/*
 * Writes tiles through the file-backed zoom/x/y and layer layouts into a temporary folder, then
 * checks that each lands at its expected path and reads back unchanged.
 */
package app.tiles.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tilemodel.TileCoord;
import tilemodel.TileLayerInfo;
import tilemodel.TileMatrixInfo;

public class FileTileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final TileLayerInfo LAYER = new TileLayerInfo("ortofoto", "default", new String[][] {{"time", "2024"}},
            "image/png", "EPSG25830", new TileMatrixInfo[] {new TileMatrixInfo("m0"), new TileMatrixInfo("m1")});

    @Test
    public void aWrittenTileIsReadBackFromThePathOfItsLayout() throws Exception {
        String root = folder.getRoot().getPath();
        byte[] data = {1, 2, 3, 4, 5};

        FileTile zxy = (FileTile) new ZxyFileTile("idezar", LAYER, false, 0, root, "png").createTile(new TileCoord(5, 1234567, 89));
        assertEquals(0, zxy.save(data));
        // Zoom 5 is padded to 05, and 1234567 and 89 become 001/234/567 and 000/000/089, each
        // padded to nine digits and split in threes.
        File written = new File(root + "/ortofoto/05/001/234/567/000/000/089.png");
        assertArrayEquals(data, Files.readAllBytes(written.toPath()));
        assertArrayEquals(data, zxy.load());
        assertEquals(5, zxy.getSize());
        // A second save onto the existing tile returns 5, the size already on disk, where the
        // first save returned 0.
        assertEquals(5, zxy.save(new byte[] {9}));

        FileTile layer = (FileTile) new LayerFileTile("idezar", LAYER, false, 0, root, "png").createTile(new TileCoord(1, 3, 7));
        layer.save(data);
        assertTrue(new File(root + "/ortofoto/default/2024/image_png/EPSG25830/m1/7/3.png").isFile());
        assertArrayEquals(data, layer.load());
    }
}
