package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The tile map of the current stage.
 *
 * Map file /m_date/p{mapId}.DAT, big-endian (DataInputStream), nothing before or after:
 *   s16 cols, s16 rows        map size in tiles
 *   s16 tileW, s16 tileH      tile size in pixels (16)
 *   u8  [cols*rows]           collision, row-major: 0 empty, 3 solid
 *   s16 [cols*rows]           layer 0, row-major: 0 empty, n = cell n-1 of images[0]
 *   s16 [cols*rows]           layer 1, the same into images[1]
 * Cells of a tileset are tileW x tileH, numbered row-major. images[2] is not tiled: it is the
 * backdrop behind the layers and the menus' full-screen background.
 */
public class TileMap {
	/** mapN_1 (layer 0), mapN_2 (layer 1), mapN_3 (backdrop). */
	public static Image[] images = new Image[3];
	/** Set while a menu covers the map; the map itself does not change with it. */
	public static boolean active;
	public static boolean needsReload;
	private static int cols;
	private static int rows;
	private static int tileW = 16;
	private static int tileH = 16;
	private static byte[] collision;
	private static short[][] layers;

	public static void init() {
		clear();
	}

	/** On failure the map is left empty (0 x 0) and nothing is thrown. */
	public static void loadMap(String path) {
		// Cleared before reading, so a failed load leaves an empty map, not the previous one.
		needsReload = false;
		collision = null;
		layers = null;
		cols = 0;
		rows = 0;
		try {
			DataInputStream in = new DataInputStream(TileMap.class.getResourceAsStream(path));
			// Sizes are signed; a negative one throws when the arrays are made and counts as a
			// failed load.
			int c = in.readShort();
			int r = in.readShort();
			int w = in.readShort();
			int h = in.readShort();
			byte[] coll = new byte[c * r];
			// readFully throws on a short file, so a truncated map fails as a whole.
			in.readFully(coll);
			short[][] lay = new short[2][c * r];
			for (int k = 0; k < 2; k++) {
				for (int i = 0; i < c * r; i++) {
					lay[k][i] = in.readShort();
				}
			}
			// Fields are set only after the whole file is read, so no half-loaded map is ever
			// visible.
			in.close();
			tileW = w;
			tileH = h;
			collision = coll;
			layers = lay;
			cols = c;
			rows = r;
		} catch (Exception e) {
			System.out.println("TileMap:err " + path);
		}
	}

	/** The flag (false at the only call) is not used; all three are loaded. */
	public static void load(String img1, String img2, String img3, boolean flag) {
		images[0] = ImageLoader.load(img1);
		images[1] = ImageLoader.load(img2);
		images[2] = ImageLoader.load(img3);
	}

	public static void clear() {
		images[0] = null;
		images[1] = null;
		images[2] = null;
		collision = null;
		layers = null;
		cols = 0;
		rows = 0;
		tileW = 16;
		tileH = 16;
	}

	/** Draws the screen whose top-left is world pixel (viewX, viewY); leaves the full clip. */
	public static void render(int viewX, int viewY, Graphics g) {
		g.setClip(0, 0, 240, 320);
		// Without a loaded map the screen is just black.
		if (collision == null) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		Image bg = images[2];
		// The backdrop scrolls in proportion. For a 480-px map and a 360-px backdrop, viewX 240
		// draws it at -120, its right edge on the screen's. max(1, ...) covers maps no larger than
		// the screen.
		g.drawImage(bg, -viewX * (bg.getWidth() - 240) / Math.max(1, width() - 240),
				-viewY * (bg.getHeight() - 320) / Math.max(1, height() - 320), 20);
		int c0 = Math.max(0, viewX / tileW);
		// 239 and 319 are the last pixel column and row on screen, so a partly visible tile is
		// drawn.
		int c1 = Math.min(cols - 1, (viewX + 239) / tileW);
		int r0 = Math.max(0, viewY / tileH);
		int r1 = Math.min(rows - 1, (viewY + 319) / tileH);
		for (int k = 0; k < 2; k++) {
			Image img = images[k];
			int perRow = img.getWidth() / tileW;
			int cells = perRow * (img.getHeight() / tileH);
			for (int r = r0; r <= r1; r++) {
				for (int c = c0; c <= c1; c++) {
					// Layer value 0 gives -1 and is skipped; values past the tileset's cell count
					// are skipped too.
					int cell = layers[k][r * cols + c] - 1;
					if (cell >= 0 && cell < cells) {
						// Cells are row-major: cell 5 of a tileset 4 cells wide starts at (16, 16)
						// with 16-px tiles.
						g.drawRegion(img, cell % perRow * tileW, cell / perRow * tileH, tileW, tileH, Sprite.TRANS_NONE,
								c * tileW - viewX, r * tileH - viewY, 20);
					}
				}
			}
		}
	}

	/** Map width in pixels. */
	public static int width() {
		return cols * tileW;
	}

	/** Map height in pixels. */
	public static int height() {
		return rows * tileH;
	}

	public static int getTileWidth() {
		return tileW;
	}

	public static int getTileHeight() {
		return tileH;
	}

	/** Collision code: 3 solid, 0 empty. Columns outside the map are solid, rows outside empty. */
	public static int getTile(int col, int row) {
		if (col < 0 || col >= cols) {
			return 3;
		}
		if (row < 0 || row >= rows) {
			return 0;
		}
		return collision[row * cols + col];
	}

	/**
	 * Minimap at 1/8 scale: minimap pixel (left, top) is drawn at (0, 0); solid cells are light
	 * on a dark ground. Leaves the clip set to (0, 0, w, h).
	 */
	public static void draw(Graphics g, int left, int top, int w, int h) {
		g.setClip(0, 0, w, h);
		g.setColor(0x202838);
		g.fillRect(0, 0, w, h);
		g.setColor(0xA0B0C0);
		// Each cell is at least 1 px; 16-px tiles give 2 x 2.
		int cw = Math.max(1, tileW / 8);
		int ch = Math.max(1, tileH / 8);
		// With no map, rows and cols are 0 and only the ground is drawn.
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				if (collision[r * cols + c] == 3) {
					// Tile (10, 4) at 16 px lands at (20 - left, 8 - top).
					g.fillRect(c * tileW / 8 - left, r * tileH / 8 - top, cw, ch);
				}
			}
		}
	}
}
