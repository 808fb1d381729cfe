package app.tiles.file;

import tilemodel.TileCoord;
import tilemodel.TileLayerInfo;
import tilecache.CachedTile;
import tilecache.TileSource;

/**
 * Clase base de baldosas en ficheros.
 * 
 * Es la clase base de otras de baldosas sobreescribiendo el metodo: buildPath()
 */
public abstract class BaseFileTile extends TileSource {
  
	/**
	 * Root folder of this source's tiles. Subclasses replace it in their constructors with the
	 * layer-specific folder.
	 */
	protected String path;
	protected String extension;
  
  /**
   * Constructor.
   *
   * @param name nombre de baldosa
   * @param layerInfo información general del servicio de capa
   * @param priority prioridad de baldosa
   * @param runTime tiempo de ejecución del algoritmo de descarga de la baldosa
   * @param path ruta raíz de baldosas
   * @param extension extensión de la baldosa
   */
  public BaseFileTile(String name, TileLayerInfo layerInfo, boolean priority, long runTime, String path, String extension) {
    super(name, layerInfo, priority, runTime);
    
    this.path = path;
    this.extension = extension;
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  protected boolean canEvict(CachedTile tile) {
    // A tile may leave the cache only when nothing still references it.
    return tile.getNumReferences() == 0;
  }
  
  /** 
   * Devuelve la ruta de las baldosas.
   */
  public String getPath() {
    return path;
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  protected CachedTile createTile(TileCoord coord) {
    String filePath = buildPath(coord);
    
    // The source's folder is passed as the tile's base address, and the full path comes from the
    // subclass.
    return new FileTile(name, coord, path, filePath);
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Text for logs: class name, folder and current size in bytes.
    String result = getClass().getSimpleName() + ":\n";
    
    result += " - path: " + path + "\n";
    result += " - tama\ufffdo: " + (double) size + " bytes";
    
    return result;
  }
  
  /**
   * Construye la ruta completa del fichero de una baldosa dada.
   *
   * @param coord coordenadas de la baldosa
   *
   * @return ruta del fichero de la baldosa
   */
  protected abstract String buildPath(TileCoord coord);
  
}
