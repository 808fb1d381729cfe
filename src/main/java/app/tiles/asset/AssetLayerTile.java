package app.tiles.asset;

import android.content.res.AssetManager;

import tilemodel.TileCoord;
import tilemodel.TileLayerInfo;

/**
 * Implementación de una baldosa en ficheros de tipo CAPA.
 * 
 * Se guardan las baldosas de la siguiente forma:
 *   raiz/capa/estilo/dimensiones.../formato/identificador/tilematrix/fila/columna.extension
 */
public class AssetLayerTile extends AssetBaseTile {
  
	/**
	 * Constructor.
	 *
	 * @param name nombre de baldosa
	 * @param layerInfo información general del servicio de capa
	 * priority prioridad de baldosa
	 * runTime tiempo de ejecución del algoritmo de descarga de la baldosa
	 * @param pathRoot ruta raíz de baldosas
	 * @param extension extensión de la baldosa
	 * @param assets gestor de assets
	 */
	public AssetLayerTile(String name, TileLayerInfo layerInfo, boolean priority, long runTime, String pathRoot, String extension, AssetManager assets) {
		super(name, layerInfo, priority, runTime, pathRoot, extension, assets);

		// Folder order must match the packaged assets: root, layer, style, dimension values,
		// format, identifier.
		this.path = pathRoot + "/" + this.layerInfo.getLayer() + "/" + this.layerInfo.getStyle();

		String[][] dimensions = layerInfo.getDimensions();

		for (int i = 0; i < dimensions.length; i++) {
			// Only the value of each dimension pair is used as a folder name.
			path += "/" + dimensions[i][1];
		}

		// "/" in the format becomes "_" so a type like image/png stays a single folder.
		path += "/" + this.layerInfo.getFormat().replace("/", "_") + "/" + this.layerInfo.getIdentifier();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected String buildPath(TileCoord coord) {
		// Level indexes the tile matrix list and must lie within its bounds.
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
