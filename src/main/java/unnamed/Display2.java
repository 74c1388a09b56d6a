package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the UI font: outlined and shadowed strings (x == -1 centres on the screen), soft-key
 * labels, wrapping, the one shared typewriter text box, the state-16 popup and the scrolled
 * help/about text.
 */
public class Display2 {
	/** Popup content (state 16). */
	public static String[] popupLines;
	/**
	 * Set by closePopup; the next drawPopup consumes it, reports the popup closed and clears it.
	 */
	private static boolean closeRequested;
	/** Text box: its text and wrapped rows, first row of the page, rows per page, characters shown. */
	private static String text;
	private static String[] rows = new String[0];
	private static int page, perPage = 1, shown;
	/** False makes the next drawWrappedText start the text over. */
	private static boolean ready;
	/** Scrolled text: the wrapped text and its first visible line. */
	private static String pagedText;
	private static String[] pagedLines;
	private static int scroll;

	private static int centre(String s, int x) {
		// Centres on the 240-px screen: a string 20 px wide at x == -1 starts at 110.
		return x == -1 ? (240 - UiMetrics.font.stringWidth(s)) >> 1 : x;
	}

	/** s in color with a 1-px outline. */
	public static void drawText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
		// Unlike drawTextShadow this resets the clip, so the one-pixel outline is never cut by a
		// caller's clip.
		g.setClip(0, 0, 240, 320);
		g.setFont(UiMetrics.font);
		x = centre(s, x);
		g.setColor(outline);
		// Four copies one pixel off in each direction form the outline; the main colour is drawn
		// last so it sits on top.
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** s in color with a shadow 1 px down-right; keeps the caller's clip. */
	public static void drawTextShadow(Graphics g, String s, int x, int y, int color, int shadow, int anchor) {
		g.setFont(UiMetrics.font);
		x = centre(s, x);
		g.setColor(shadow);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** One colour, in the caller's clip. */
	public static void drawTextClipped(Graphics g, String s, int color, int x, int y, int anchor) {
		g.setFont(UiMetrics.font);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	public static void drawString(Graphics g, String s, int color, int x, int y, int anchor) {
		g.setClip(0, 0, 240, 320);
		drawTextClipped(g, s, color, x, y, anchor);
	}

	/** Confirm label bottom-left, back label bottom-right; null labels are skipped. */
	public static void drawSoftKeys(Graphics g, String left, String right) {
		// Both labels sit one line height plus 2 px above the bottom edge; anchor 20 is TOP |
		// LEFT.
		int y = 320 - UiMetrics.lineHeight - 2;
		if (left != null) {
			drawText(g, left, 2, y, 0xFFFFFF, 0, 20);
		}
		if (right != null) {
			// Right-aligned to x = 238, mirroring the 2-px margin of the left label.
			drawText(g, right, 238 - UiMetrics.font.stringWidth(right), y, 0xFFFFFF, 0, 20);
		}
	}

	/** Lines of at most maxChars characters. */
	public static String[] wrapText(String s, int maxChars) {
		return wrapText(s, null, maxChars);
	}

	/** Greedy wrap per character ('\n' breaks); limit is in pixels of f, or in characters without f. */
	public static String[] wrapText(String s, Font f, int limit) {
		Vector v = new Vector();
		int start = 0, w = 0;
		for (int i = 0; s != null && i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n') {
				v.addElement(s.substring(start, i));
				start = i + 1;
				w = 0;
				continue;
			}
			int cw = f == null ? 1 : f.charWidth(c);
			// i > start keeps at least one character per row, so a glyph wider than the limit gets
			// a row of its own instead of an empty row before it.
			if (i > start && w + cw > limit) {
				v.addElement(s.substring(start, i));
				start = i;
				w = 0;
			}
			w += cw;
		}
		// A trailing '\n' adds no empty last row; a leading one gives an empty first row
		// ("\nabcd", 2 gives "", "ab", "cd"). Null gives no rows.
		if (s != null && start < s.length()) {
			v.addElement(s.substring(start));
		}
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	/** Restarts the text box (always called with false when its text changes). */
	public static void setTextReady(boolean r) {
		ready = r;
	}

	/**
	 * The text box: s wrapped to w, one page of h / lineHeight rows at pitch lineHeight, typed
	 * out 2 characters a frame. A new text or setTextReady(false) starts again at page 0.
	 */
	public static void drawWrappedText(Graphics g, String s, int color, int x, int y, int w, int h) {
		// Content is compared, so passing the same text every frame keeps the typing progress; a
		// null s throws here.
		if (!ready || !s.equals(text)) {
			text = s;
			rows = wrapText(s, UiMetrics.font, w);
			// At least one row per page, so a box shorter than a line still shows text and
			// nextPage still moves.
			perPage = Math.max(1, h / UiMetrics.lineHeight);
			page = 0;
			shown = 0;
			ready = true;
		}
		// shown only grows; it counts characters across the rows of the current page from its
		// first row.
		shown += 2;
		g.setClip(0, 0, 240, 320);
		g.setFont(UiMetrics.font);
		g.setColor(color);
		int left = shown;
		// left is what remains of shown after the earlier rows, so a row is cut part way only
		// while it is being typed.
		for (int i = page; i < page + perPage && i < rows.length && left > 0; i++) {
			g.drawString(left < rows[i].length() ? rows[i].substring(0, left) : rows[i], x, y + (i - page) * UiMetrics.lineHeight, 20);
			left -= rows[i].length();
		}
	}

	private static int pageChars() {
		int n = 0;
		for (int i = page; i < page + perPage && i < rows.length; i++) {
			n += rows[i].length();
		}
		return n;
	}

	/** True when the current page is fully shown. */
	public static boolean isPageShown() {
		return shown >= pageChars();
	}

	/** True while the current page is still being typed. */
	public static boolean isTyping() {
		return !isPageShown();
	}

	/** Finishes typing the current page. */
	public static void advance() {
		shown = pageChars();
	}

	public static boolean isLastPage() {
		// With 5 rows and 2 per page the pages start at rows 0, 2 and 4; the page at row 4 is the
		// last.
		return page + perPage >= rows.length;
	}

	/**
	 * Goes to the next page and returns true; on the last page returns false, and a text of
	 * several pages starts over at page 0 (so tickers cycle).
	 */
	public static boolean nextPage() {
		boolean more = !isLastPage();
		// A single-page text keeps page 0 and its shown count, so it does not type out again.
		if (more || page > 0) {
			page = more ? page + perPage : 0;
			shown = 0;
		}
		return more;
	}

	/** Confirm press on a dialog line: finishes typing, else turns the page; true once the last page is done. */
	public static boolean isPageDone() {
		if (!isPageShown()) {
			advance();
		} else if (!isLastPage()) {
			nextPage();
		} else {
			// Nothing is changed here; the caller moves on to the next line, which restarts the
			// box with its new text.
			return true;
		}
		return false;
	}

	/** All of s wrapped to w at pitch lineHeight + 1, no typing. */
	public static void drawWrappedTextUnbounded(Graphics g, String s, int color, int x, int y, int w) {
		String[] r = wrapText(s, UiMetrics.font, w);
		g.setClip(0, 0, 240, 320);
		g.setFont(UiMetrics.font);
		g.setColor(color);
		for (int i = 0; i < r.length; i++) {
			g.drawString(r[i], x, y + i * (UiMetrics.lineHeight + 1), 20);
		}
	}

	/** Draws the popup over the screen; true when it is closed or has nothing to show. */
	public static boolean drawPopup(Graphics g) {
		if (closeRequested || popupLines == null || popupLines.length == 0) {
			closeRequested = false;
			return true;
		}
		int pitch = UiMetrics.lineHeight + 4, h = popupLines.length * pitch + 12, top = (320 - h) >> 1;
		Painter.fillGradient(g, 2, top, 236, h, new int[]{1778207, 14416364});
		for (int i = 0; i < popupLines.length; i++) {
			drawText(g, popupLines[i], UiMetrics.charWidth >> 1, top + 6 + i * pitch, 0xFFFFFF, 4600143, 20);
		}
		return false;
	}

	public static void closePopup() {
		closeRequested = true;
	}

	/**
	 * Clears the screen and draws text wrapped into a column centred on centerX, from line
	 * scroll on, clipped to top..bottom; non-null labels become soft keys.
	 */
	public static void drawPagedText(Graphics g, String s, int centerX, int top, int bottom, String leftLabel, String rightLabel) {
		// The column is twice the distance to the nearer screen edge less 16: centerX 120 gives
		// 224 px.
		int w = 2 * Math.min(centerX, 240 - centerX) - 16, pitch = UiMetrics.lineHeight + 2;
		// An identity test: a different String with equal content is wrapped again, while the same
		// object skips the wrap.
		if (s != pagedText) {
			pagedText = s;
			pagedLines = wrapText(s, UiMetrics.font, w);
		}
		int visible = (bottom - top - 4) / pitch;
		// The clamp is applied here, so scrollUp and scrollDown may overshoot. The last start is
		// length - visible, and 0 when the text fits.
		scroll = Math.max(0, Math.min(scroll, pagedLines.length - visible));
		Painter.fillScreen(g, 0);
		g.setClip(0, top, 240, bottom - top);
		g.setFont(UiMetrics.font);
		g.setColor(0xFFFFFF);
		// The <= draws one extra line past the page; the clip cuts it at bottom.
		for (int i = scroll; i < pagedLines.length && i <= scroll + visible; i++) {
			g.drawString(pagedLines[i], centerX - w / 2, top + 4 + (i - scroll) * pitch, 20);
		}
		g.setClip(0, 0, 240, 320);
		drawSoftKeys(g, leftLabel, rightLabel);
	}

	public static void scrollUp() {
		scroll--;
	}

	public static void scrollDown() {
		scroll++;
	}

	/** Leaves the help/about screens: scroll back to the top and restart the text box. */
	public static void exit() {
		scroll = 0;
		// Null forces the next drawPagedText to wrap its text again.
		pagedText = null;
		pagedLines = null;
		ready = false;
	}
}
