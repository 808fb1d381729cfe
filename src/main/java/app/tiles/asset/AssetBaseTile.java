package app.tiles.asset;

import android.content.res.AssetManager;

import tilemodel.TileCoord;
import tilemodel.TileLayerInfo;
import tilecache.CachedTile;
import tilecache.TileSource;

/**
 * Clase base de baldosas en un asset.
 * 
 * Es la clase base de otras de baldosas sobreescribiendo el metodo: buildPath()
 */
public abstract class AssetBaseTile extends TileSource {
  
	/**
	 * Root of this source's tiles inside the assets. Subclasses replace it with the layer-specific
	 * folder.
	 */
	protected String path;
	protected String extension;
	private AssetManager assets;
	
  /**
   * Constructor.
   *
   * @param name nombre de baldosa
   * @param layerInfo informaci\u00f3n general del servicio de capa
   * @param priority prioridad de baldosa
   * @param runTime tiempo de ejecuci\u00f3n del algoritmo de descarga de la baldosa
   * @param rootPath ruta raíz
   * @param extension extensi\u00f3n de la baldosa
   * @param assets gestor de assets
   */
  public AssetBaseTile(String name, TileLayerInfo layerInfo, boolean priority, long runTime, String rootPath, String extension, AssetManager assets) {
    super(name, layerInfo, priority, runTime);
    
    this.path = rootPath;
    this.extension = extension;
    this.assets = assets;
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
    // The subclass builds the asset path. Each tile gets the shared asset manager, which it uses
    // to open its file.
    String filePath = buildPath(coord);
    
    return new AssetFileTile(name, coord, path, filePath, assets);
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Text for logs: class name, asset folder and current size in bytes.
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
