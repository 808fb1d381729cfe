package app.tiles.file;

import tilemodel.TileCoord;
import tilemodel.TileLayerInfo;

/**
 * Implementación de una baldosa en ficheros de tipo CAPA.
 * 
 * Se guardan las baldosas de la siguiente forma:
 *   raiz/capa/estilo/dimensiones.../formato/identificador/tilematrix/fila/columna.extension
 */
public class LayerFileTile extends BaseFileTile {
  
  /**
   * Constructor.
   *
   * @param name nombre de baldosa
   * @param layerInfo información general del servicio de capa
   * @param priority prioridad de baldosa
   * @param runTime tiempo de ejecución del algoritmo de descarga de la baldosa
   * @param pathRoot ruta raíz de baldosas
   * @param extension extensión de la baldosa
   */
  public LayerFileTile(String name, TileLayerInfo layerInfo, boolean priority, long runTime, String pathRoot, String extension) {
    super(name, layerInfo, priority, runTime, pathRoot, extension);
    
    // Folder order is fixed: root, layer, style, each dimension value, format, identifier.
    // Changing it moves every cached tile.
    this.path = pathRoot + "/" + this.layerInfo.getLayer() + "/" + this.layerInfo.getStyle();
    
    String[][] dimensions = layerInfo.getDimensions();
    
    for (int i = 0; i < dimensions.length; i++) {
      // Only the second entry of each dimension pair, its value, becomes a folder.
      path += "/" + dimensions[i][1];
    }
    
    // "/" in the format, as in image/png, becomes "_" so it does not add a folder level.
    path += "/" + this.layerInfo.getFormat().replace("/", "_") + "/" + this.layerInfo.getIdentifier();
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  protected String buildPath(TileCoord coord) {
    // Level must be a valid index into the tile matrix list, or building the path throws.
    int level = coord.getZoomLevel();
    long x = coord.getX();
    long y = coord.getY();
    
    String filePath = path + "/";
    
    // zoom
    filePath += layerInfo.getTileMatrixInfos()[level].getIdentifier() + "/";
    
    // y, x                              
    filePath += y + "/" + x;
    
    // extensión 
    filePath += "." + extension;
    
    return filePath;
  }
}
