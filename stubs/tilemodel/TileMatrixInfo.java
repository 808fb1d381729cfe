/* Stand-in for the tile model library (not served by any registry): one zoom level of a tile matrix set. */
package tilemodel;

public class TileMatrixInfo {

    private final String identifier;

    public TileMatrixInfo(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
