package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The one UI font and its metrics. Every text routine draws and measures with this font.
 * SIZE_MEDIUM comes out about 12 px in MicroEmulator, the size the layouts were made for.
 */
public interface UiMetrics {
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * Fixed when the interface is first used; every line pitch in the text routines derives from
	 * it.
	 */
	int lineHeight = font.getHeight();
	/** Width of one full-width CJK glyph. */
	int charWidth = font.stringWidth("\u8fdb");
}
