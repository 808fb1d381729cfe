package app.tiles.asset;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;

import tilemodel.TileCoord;
import tilecache.CachedTile;

/**
 * Implementación de una baldosa de solo lectura almacenada en los assets de la aplicación.
 */
public class AssetFileTile extends CachedTile {
  
  /**
   * Path inside the application assets; the pathRoot argument is not stored.
   */
  private String assetPath;
  private AssetManager assets;
  
  /**
   * Constructor.
   *
   * @param name nombre de baldosa
   * @param coord coordenadas de la baldosa
   * @param pathRoot ruta raíz de las baldosas
   * @param filePath ruta del archivo cache de la baldosa
   * @param assets gestor de assets
   */
  public AssetFileTile(String name, TileCoord coord, String pathRoot, String filePath, AssetManager assets) {
    super(name, coord);
    
    this.assetPath = filePath;
    this.assets = assets;
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  protected int save(byte[] data) {
    // Assets are read-only, so saving always reports failure with -1.
    return -1;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  protected byte[] load() {
    try {
      BufferedInputStream buff = new BufferedInputStream(assets.open(assetPath));
        
      // The buffer is sized from the asset length. When getSize returns 0, an empty array is
      // returned, not null.
      int size = getSize();
      
      byte[] data = new byte[size];
      
      buff.read(data, 0, size);
      buff.close();
      
      return data;
    } catch (Exception e) {
      // ignore
    }
    
    return null;
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  protected int getSize() {
    try {
      // openFd fails for a missing asset or one it cannot open as a descriptor; either case yields
      // 0. The descriptor is closed once its length is read.
      AssetFileDescriptor fd = assets.openFd(assetPath);
      try {
        return (int)fd.getLength();
      } finally {
        fd.close();
      }
    } catch (Exception e) {
      // ignore
    }
    
    return 0;
  }
}
