/*
 * Keeps a pixel scroll position over a grid of 32-pixel tiles and paints tiles from a tile sheet
 * into an off-screen image whose tile positions wrap around its size. setViewSize sizes that
 * image, setMap supplies the tile indices and sheet, setViewPosition clamps the scroll, and
 * renderTiles copies a block of map tiles into the image. renderTiles needs setMap and setViewSize
 * to have run first, as it reads the sheet and the image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	// ── View ──────────────────────────────────────────────────────────────
	int     viewX, viewY;       // scroll position in pixels

	Image   buffer;             // off-screen tile cache
	int     bufferCols, bufferRows;  // tile cols/rows in buffer
	int     viewWidth, viewHeight;   // viewport size in pixels
	private byte[] tileIndices;

	// ── Map data ──────────────────────────────────────────────────────────
	int     mapCols, mapRows;

	// ── Buffered top-left tile ───────────────────────────────────────────
	int     bufferTileX, bufferTileY;

	private Image   tileSheet;

	boolean dirty = true;

	// ==========================================================================
	//  setViewSize — (re)allocates the off-screen compositing buffer
	// ==========================================================================
	public final void setViewSize(int w, int h) {
		if (viewWidth == w && viewHeight == h) return;
		viewWidth  = w;
		viewHeight = h;

		// Rounds up to whole tiles: w 100 gives 3, then 4 columns, and the buffer gets 5.
		int cols = w / 32;
		int rows = h / 32;
		if (w % 32 != 0) cols++;
		if (h % 32 != 0) rows++;

		// The extra column and row leave room for a view that starts partway into a tile.
		bufferCols = cols + 1;
		bufferRows = rows + 1;

		buffer = Image.createImage(bufferCols << 5, bufferRows << 5);
		dirty  = true;
	}

	// ==========================================================================
	//  setMap
	// ==========================================================================
	public final void setMap(int cols, int rows, byte[] indices, Image sheet) {
		mapCols    = cols;
		mapRows    = rows;
		tileIndices     = indices;
		tileSheet  = sheet;
		dirty      = true;
	}

	// ==========================================================================
	//  setViewPosition — pixel scroll position, clamped to map bounds
	// ==========================================================================
	public final void setViewPosition(int x, int y) {
		viewX = x;
		viewY = y;

		if (viewX < 0) {
			viewX = 0;
		} else {
			int mapW = mapCols << 5;
			// When the map is narrower than the view, mapW - viewWidth is negative, so viewX ends
			// below 0.
			if (viewX + viewWidth > mapW) viewX = mapW - viewWidth;
		}
		if (viewY < 0) {
			viewY = 0;
		} else {
			int mapH = mapRows << 5;
			if (viewY + viewHeight > mapH) viewY = mapH - viewHeight;
		}
	}

	// ==========================================================================
	//  renderTiles — draws a block of map tiles into the buffer, wrapping
	//    around the buffer's size.
	// ==========================================================================
	final void renderTiles(int tileStartX, int tileStartY,
	                             int mapCol,  int mapRow,
	                             int copyCols, int copyRows) {

		int bufCol0 = tileStartX / 32;
		int bufRow0 = tileStartY / 32;

		if (mapCol < 0) mapCol = 0;
		if (mapRow < 0) mapRow = 0;
		// A block reaching past the map edge is trimmed; if nothing is left, the loops below run
		// zero times.
		if (mapCol + copyCols > mapCols) copyCols = mapCols - mapCol;
		if (mapRow + copyRows > mapRows) copyRows = mapRows - mapRow;

		int tileIdx    = mapCol + mapRow * mapCols;
		int sheetCols  = tileSheet.getWidth() / 32;

		int bufRow = bufRow0;
		Graphics g = buffer.getGraphics();
		for (int r = 0; r < copyRows; r++) {
			int bufCol = bufCol0;
			int tIdx   = tileIdx;
			for (int c = 0; c < copyCols; c++) {
				// Wraps into the buffer: with 5 buffer columns, column 7 lands in column 2 at x
				// 64.
				int dstX = (bufCol % bufferCols) << 5;
				int dstY = (bufRow % bufferRows) << 5;

				// Masking reads each index as 0-255 rather than a signed byte.
				int tile = tileIndices[tIdx] & 0xFF;
				// With an 8-tile-wide sheet, tile 19 comes from column 3, row 2, at 96,64.
				int srcX = (tile % sheetCols) << 5;
				int srcY = (tile / sheetCols) << 5;

				// The clip limits drawing to one cell, so only the chosen tile of the shifted
				// sheet shows.
				g.setClip(dstX, dstY, 32, 32);
				g.drawImage(tileSheet, dstX - srcX, dstY - srcY,
				              Graphics.TOP | Graphics.LEFT);
				tIdx++;
				bufCol++;
			}
			bufRow++;
			tileIdx += mapCols;
		}
	}
}
