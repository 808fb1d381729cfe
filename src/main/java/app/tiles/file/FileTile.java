package app.tiles.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import tilemodel.TileCoord;
import tilecache.CachedTile;
import util.FileUtil;

/**
 * Implementación de una baldosa cuya persistencia en un almacenamiento cache es una carpeta del sistema
 * de archivos del dispositivo.
 */
public class FileTile extends CachedTile {
  
	/**
	 * Base address of the tiles. It is kept only; no method shown here reads it.
	 */
	private String remoteUrl;
	private String filePath;
  
  /**
   * Constructor.
   *
   * @param name nombre de baldosa
   * @param coord coordenadas de la baldosa
   * @param remoteUrl ruta base de las baldosas
   * @param filePath ruta del archivo cache de la baldosa
   */
  public FileTile(String name, TileCoord coord, String remoteUrl, String filePath) {
    super(name, coord);
    
    this.remoteUrl = remoteUrl;
    this.filePath = filePath;
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  protected int save(byte[] data) {
    try {
      File file = new File(filePath);
      
      // Length is taken before writing, so the return value is the file's previous size, or 0 when
      // it did not exist yet.
      int size = (int)file.length();
      
      if (!file.exists()) {
        // Parent folder is the text before the last "/". A path without "/" makes substring throw,
        // which ends in -1.
        File folder = new File(filePath.substring(0, filePath.lastIndexOf("/")));
                  
        if (!folder.exists()) {
          if (!folder.mkdirs()) {
            return -1;
          }
        }
      }
          
      BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
      try {
        bos.write(data, 0, data.length);
      } finally {
        bos.close();
      }
          
      return size;
    } catch (Exception e) {
      // ignore...
    }
      
    // -1 is the failure result for any error, including a folder that could not be created.
    return -1;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  protected byte[] load() {
    try {
      return FileUtil.readBytes(filePath);
    } catch (Exception e) {
      // ignore
    }
    
    // Any read error yields null, not an exception.
    return null;
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  protected int getSize() {
    try {
      return (int)(new File(filePath).length());
    } catch (Exception e) {
      // ignore
    }
    
    // A missing file gives length 0, so a missing tile and an empty tile both report 0.
    return 0;
  }
          
}
