package app.tiles.file;

import tilemodel.TileCoord;
import tilemodel.TileLayerInfo;

/**
 * Implementación de una baldosa en ficheros de tipo ZXY.
 * 
 * Se guardan las baldosas de la siguiente forma:
 *  raiz/capa/zz/xxx/xxx/xxx/yyy/yyy/yyy.extension
 *           zz: nivel de zoom de la baldosa (dos dígitos)
 *           xxx/xxx/xxx: coordenada x en grupos de tres dígitos (millones, miles, unidades)
 *           yyy/yyy/yyy: coordenada y en grupos de tres dígitos (millones, miles, unidades)
 */
public class ZxyFileTile extends BaseFileTile {
  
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
  public ZxyFileTile(String name, TileLayerInfo layerInfo, boolean priority, long runTime, String pathRoot, String extension) {
    super(name, layerInfo, priority, runTime, pathRoot, extension);
    
    // Replaces the root that the superclass stored, so every tile path lies under root/layer.
    this.path = pathRoot + "/" + this.layerInfo.getLayer();
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  protected String buildPath(TileCoord coord) {
    int level = coord.getZoomLevel();
    long x = coord.getX();
    long y = coord.getY();
    
    // Example: zoom 5, x 1234567, y 89 gives path/05/001/234/567/000/000/089.extension.
    String filePath = path + "/";
    
    // zoom
    filePath += zeros(level, 2) + "/";
    
    // x                              
    filePath += zeros((int)(x / 1000 / 1000), 3) + "/" +
                zeros((int)(x / 1000) % 1000, 3) + "/" +
                zeros((int)x % 1000, 3) + "/";
    
    // y 
    filePath += zeros((int)(y / 1000 / 1000), 3) + "/" +
                zeros((int)(y / 1000) % 1000, 3) + "/" +
                zeros((int)y % 1000, 3) + ".";
    
    // extensión 
    filePath += extension;
    
    return filePath;
  }
  
  /**
   * Left-pads x with zeros up to n digits. Longer values are returned whole and never truncated,
   * so 1234 with n 3 stays "1234".
   */
  private static String zeros(int x, int n) {
    String str = String.valueOf(x);
    
    if (str.length() < n) {
      String zeros = "";
      
      // Padding count is n minus the digit count, for example 3 - 2 = 1 zero for 42.
      for (int i = 0; i < n - String.valueOf(x).length(); i++) {
        zeros += 0;
      }
      
      return zeros + str;
    }
    
    return str;
  } 
}
