package app.tiles.asset;

import android.content.res.AssetManager;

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
public class AssetZxyTile extends AssetBaseTile {
  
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
	public AssetZxyTile(String name, TileLayerInfo layerInfo, boolean priority, long runTime, String pathRoot, String extension, AssetManager assets) {
		super(name, layerInfo, priority, runTime, pathRoot, extension, assets);

		// Replaces the root stored by the superclass, so every asset path lies under root/layer.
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

		// Example: zoom 12, x 2050, y 1499 gives path/12/000/002/050/000/001/499.extension.
		String filePath = path + "/";

		// zoom
		filePath += zeros(level, 2) + "/";

		// x                              
		filePath += zeros((int) (x / 1000 / 1000), 3) + "/" +
				zeros((int) (x / 1000) % 1000, 3) + "/" +
				zeros((int) x % 1000, 3) + "/";

		// y 
		filePath += zeros((int) (y / 1000 / 1000), 3) + "/" +
				zeros((int) (y / 1000) % 1000, 3) + "/" +
				zeros((int) y % 1000, 3) + ".";

		// extensión 
		filePath += extension;

		return filePath;
	}

	/**
	 * Left-pads x with zeros up to n digits, and returns longer values unchanged. For example 7
	 * with n 2 becomes "07".
	 */
	private static String zeros(int x, int n) {
		String str = String.valueOf(x);

		if (str.length() < n) {
			String zeros = "";

			// Padding count is n minus the digit count, for example 2 - 1 = 1 zero for 7.
			for (int i = 0; i < n - String.valueOf(x).length(); i++) {
				zeros += 0;
			}

			return zeros + str;
		}

		return str;
	} 

}
