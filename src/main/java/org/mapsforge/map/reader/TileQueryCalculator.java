package org.mapsforge.map.reader;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.reader.header.SubFileParameter;

final class TileQueryCalculator {
	/**
	 * Calculates the range of base zoom level tiles that cover the given tile and whether a tile bitmask is needed.
	 */
	static void calculateTileRange(QueryParameters queryRange, Tile tile, SubFileParameter subFileParameter) {
		// Calculates the covering range only; the block range that clampToBlocks derives from it
		// is separate.
		if (tile.zoomLevel < subFileParameter.baseZoomLevel) {
			// calculate the XY numbers of the upper left and lower right sub-tiles
			int zoomLevelDiff = subFileParameter.baseZoomLevel - tile.zoomLevel;
			// A tile at a lower zoom covers 2^diff by 2^diff base tiles. For example, zoom 10,
			// base 12 and tileX 3 give base tiles 12 to 15.
			queryRange.fromBaseTileX = tile.tileX << zoomLevelDiff;
			queryRange.fromBaseTileY = tile.tileY << zoomLevelDiff;
			queryRange.toBaseTileX = queryRange.fromBaseTileX + (1 << zoomLevelDiff) - 1;
			queryRange.toBaseTileY = queryRange.fromBaseTileY + (1 << zoomLevelDiff) - 1;
		} else if (tile.zoomLevel > subFileParameter.baseZoomLevel) {
			// calculate the XY numbers of the parent base zoom level tile
			int zoomLevelDiff = tile.zoomLevel - subFileParameter.baseZoomLevel;
			// For the non-negative tile numbers this shift is division by 2^diff. For example,
			// zoom 14, base 12 and tileX 13 give base tile 3.
			queryRange.fromBaseTileX = tile.tileX >>> zoomLevelDiff;
			queryRange.fromBaseTileY = tile.tileY >>> zoomLevelDiff;
			queryRange.toBaseTileX = tile.tileX >>> zoomLevelDiff;
			queryRange.toBaseTileY = tile.tileY >>> zoomLevelDiff;
			// Only this branch sets a bitmask, and it returns early so the reset below cannot
			// clear the flag.
			queryRange.useTileBitmask = true;
			queryRange.queryTileBitmask = bitmaskForZoomDifference(tile, zoomLevelDiff);
			return;
		} else {
			// use the tile XY numbers of the requested tile
			queryRange.fromBaseTileX = tile.tileX;
			queryRange.fromBaseTileY = tile.tileY;
			queryRange.toBaseTileX = tile.tileX;
			queryRange.toBaseTileY = tile.tileY;
		}

		// Reached only for the same-zoom and lower-zoom cases, which both read the whole base tile
		// or tiles.
		queryRange.useTileBitmask = false;
	}

	/**
	 * @param outerQueryRange
	 *            the outer query range
	 * @param subFileParameter
	 *            sub-file parameters
	 */
	static void clampToBlocks(QueryParameters outerQueryRange, SubFileParameter subFileParameter) {
		// Turns base tile numbers into block indices relative to the sub-file's boundary, clamped
		// to the block grid. For example, boundaryTileLeft 100, blocksWidth 10 and base tiles 95
		// to 115 give blocks 0 to 9.
		outerQueryRange.fromBlockX = Math.max(outerQueryRange.fromBaseTileX - subFileParameter.boundaryTileLeft, 0);
		outerQueryRange.fromBlockY = Math.max(outerQueryRange.fromBaseTileY - subFileParameter.boundaryTileTop, 0);
		// If the range lies wholly past the grid, the from index can exceed the to index. For
		// example, base tile 120 gives fromBlockX 20 but toBlockX 9.
		outerQueryRange.toBlockX = Math.min(outerQueryRange.toBaseTileX - subFileParameter.boundaryTileLeft, subFileParameter.blocksWidth - 1);
		outerQueryRange.toBlockY = Math.min(outerQueryRange.toBaseTileY - subFileParameter.boundaryTileTop, subFileParameter.blocksHeight - 1);
	}

	/**
	 * @param tile
	 *            the tile whose bitmask should be calculated.
	 * @param zoomLevelDiff
	 *            the number of zoom levels that the requested zoom level is above the base zoom level.
	 * @return a 16 bit long bitmask which describes the parts of a base zoom level tile to render.
	 */
	static int bitmaskForZoomDifference(Tile tile, int zoomLevelDiff) {
		// calculateTileRange only passes a positive difference, so every other call has a
		// difference of at least 2.
		if (zoomLevelDiff == 1) {
			// calculate the correct quadrant of the four possible base zoom level tiles at zoom level differences of 1
			return bitmaskAtZoomOne(tile);
		}

		// Keeps the two zoom levels just below the base zoom level. Bit 1 picks the quadrant and
		// bit 0 picks the cell within it.
		long queryTileX = tile.tileX >>> (zoomLevelDiff - 2);
		long queryTileY = tile.tileY >>> (zoomLevelDiff - 2);
		// For example, tileX 13 at a difference of 2 gives queryTileX 13, subTileX 0 and an odd
		// column.
		long subTileX = (queryTileX >>> 1) % 2;
		long subTileY = (queryTileY >>> 1) % 2;
		if (subTileX == 0 && subTileY == 0) {
			return bitmaskUpperLeft(queryTileX, queryTileY);
		} else if (subTileX == 1 && subTileY == 0) {
			return bitmaskUpperRight(queryTileX, queryTileY);
		} else if (subTileX == 0 && subTileY == 1) {
			return bitmaskLowerLeft(queryTileX, queryTileY);
		} else {
			return bitmaskLowerRight(queryTileX, queryTileY);
		}
	}

	/**
	 * @param tile
	 *            the tile whose bitmask should be calculated.
	 * @return a 16 bit long bitmask which describes the parts of a base zoom level tile to render at a zoom level
	 *         difference of 1.
	 */
	private static int bitmaskAtZoomOne(Tile tile) {
		// Only the parity of the tile numbers at a difference of 1 decides the quadrant.
		if (tile.tileX % 2 == 0 && tile.tileY % 2 == 0) {
			// case upper left partial tile
			return 52224;
		} else if (tile.tileX % 2 == 1 && tile.tileY % 2 == 0) {
			// case upper right partial tile
			return 13056;
		} else if (tile.tileX % 2 == 0 && tile.tileY % 2 == 1) {
			// case lower left partial tile
			return 204;
		} else {
			// case lower right partial tile
			return 51;
		}
	}

	/**
	 * Each branch returns a different value for one of the four parity combinations of the query
	 * tile.
	 */
	private static int bitmaskLowerLeft(long queryTileX, long queryTileY) {
		if (queryTileX % 2 == 0 && queryTileY % 2 == 0) {
			return 128;
		} else if (queryTileX % 2 == 1 && queryTileY % 2 == 0) {
			return 64;
		} else if (queryTileX % 2 == 0 && queryTileY % 2 == 1) {
			return 8;
		} else {
			return 4;
		}
	}

	private static int bitmaskLowerRight(long queryTileX, long queryTileY) {
		if (queryTileX % 2 == 0 && queryTileY % 2 == 0) {
			return 32;
		} else if (queryTileX % 2 == 1 && queryTileY % 2 == 0) {
			return 16;
		} else if (queryTileX % 2 == 0 && queryTileY % 2 == 1) {
			return 2;
		} else {
			return 1;
		}
	}

	private static int bitmaskUpperLeft(long queryTileX, long queryTileY) {
		if (queryTileX % 2 == 0 && queryTileY % 2 == 0) {
			return 32768;
		} else if (queryTileX % 2 == 1 && queryTileY % 2 == 0) {
			return 16384;
		} else if (queryTileX % 2 == 0 && queryTileY % 2 == 1) {
			return 2048;
		} else {
			return 1024;
		}
	}

	private static int bitmaskUpperRight(long queryTileX, long queryTileY) {
		if (queryTileX % 2 == 0 && queryTileY % 2 == 0) {
			return 8192;
		} else if (queryTileX % 2 == 1 && queryTileY % 2 == 0) {
			return 4096;
		} else if (queryTileX % 2 == 0 && queryTileY % 2 == 1) {
			return 512;
		} else {
			return 256;
		}
	}

	/**
	 * Always throws, so this static helper cannot be instantiated, even by reflection.
	 */
	private TileQueryCalculator() {
		throw new IllegalStateException();
	}
}
