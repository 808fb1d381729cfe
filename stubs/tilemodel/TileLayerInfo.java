/* Stand-in for the tile model library (not served by any registry): what a tiled layer service says of a layer. */
package tilemodel;

public class TileLayerInfo {

    private final String layer;
    private final String style;
    private final String[][] dimensions;
    private final String format;
    private final String identifier;
    private final TileMatrixInfo[] tileMatrixInfos;

    /** identifier names the tile matrix set; dimensions are {name, value} pairs. */
    public TileLayerInfo(String layer, String style, String[][] dimensions, String format, String identifier, TileMatrixInfo[] tileMatrixInfos) {
        this.layer = layer;
        this.style = style;
        this.dimensions = dimensions;
        this.format = format;
        this.identifier = identifier;
        this.tileMatrixInfos = tileMatrixInfos;
    }

    public String getLayer() {
        return layer;
    }

    public String getStyle() {
        return style;
    }

    public String[][] getDimensions() {
        return dimensions;
    }

    public String getFormat() {
        return format;
    }

    public String getIdentifier() {
        return identifier;
    }

    public TileMatrixInfo[] getTileMatrixInfos() {
        return tileMatrixInfos;
    }
}
