package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing on the 240x320 back buffer, and the fade and wipe transitions. Clip rules: fills and
 * whole images reset the clip to the full screen first; image regions and numbers clip inside
 * and then restore the full screen; drawSprite keeps the caller's clip; setClip and drawPanel
 * leave their clip set. Null images are skipped.
 */
public class Painter {
	/** Sprite codes 1-7 (bit 0 mirror x, bit 1 mirror y, bit 2 swap axes) as MIDP transforms. */
	private static final int[] TRANSFORMS = {0, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
			Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_ROT270};
	/** Frames of a fade or a wipe. */
	private static final int STEPS = 8;
	/** fadeMode: 0 none, 1 to black, 2 from black. */
	private static int fadeMode, fadeStep, wipeStep;

	/** Starts a frame: no translation, full clip, the UI font. The old pixels are kept. */
	public static void beginFrame(Graphics g) {
		// translate is relative, so subtracting the current offsets brings the origin back to (0,
		// 0).
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, 240, 320);
		g.setFont(UiMetrics.font);
	}

	/** Copies the back buffer to the real screen. */
	public static void blitBuffer(Graphics g, Image buf, int x, int y, int anchor) {
		// Anchor 0 is not a valid MIDP anchor and becomes 20 (TOP | LEFT).
		g.drawImage(buf, x, y, anchor == 0 ? 20 : anchor);
	}

	public static void fillScreen(Graphics g, int rgb) {
		fillRect(g, 0, 0, 240, 320, rgb);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setClip(0, 0, 240, 320);
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	public static void drawImage(Graphics g, Image img, int x, int y) {
		drawAnchored(g, img, x, y, 20);
	}

	public static void drawAnchored(Graphics g, Image img, int x, int y, int anchor) {
		g.setClip(0, 0, 240, 320);
		if (img != null) {
			g.drawImage(img, x, y, anchor);
		}
	}

	/** Draws the w x h cell at (srcX, srcY) of img at (x, y); the cell may run off the image. */
	public static void drawImageRegion(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
		if (img != null) {
			// Clips to the destination cell and draws the whole image shifted, so only the cell
			// shows; parts of the cell beyond the image stay as they were.
			g.setClip(x, y, w, h);
			g.drawImage(img, x - srcX, y - srcY, 20);
		}
		g.setClip(0, 0, 240, 320);
	}

	/** The same cell mirrored left to right, cut to the image. */
	public static void drawImageRegionFlipped(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
		g.setClip(0, 0, 240, 320);
		if (img != null) {
			// drawRegion throws when the region leaves the image, so width and height are cut to
			// what remains from (srcX, srcY).
			g.drawRegion(img, srcX, srcY, Math.min(w, img.getWidth() - srcX), Math.min(h, img.getHeight() - srcY),
					Sprite.TRANS_MIRROR, x, y, 20);
		}
	}

	/**
	 * Draws |value| from a digit sheet (digit d at d*w, 0), one w x h cell per digit. align 0:
	 * left edge at x, 1: right edge at x, 2: centred on x.
	 */
	public static void drawNumber(Graphics g, Image sheet, int value, int x, int y, int w, int h, int align) {
		String s = String.valueOf(Math.abs(value));
		int n = s.length();
		// For 305 with w 8 and align 1 the digits start 24 px left of x; align 2 shifts by 12.
		x -= align == 1 ? n * w : align == 2 ? n * w / 2 : 0;
		for (int i = 0; i < n; i++) {
			drawImageRegion(g, sheet, x + i * w, y, w, h, (s.charAt(i) - '0') * w, 0);
		}
	}

	/** Vertical gradient through evenly spaced colour stops, top to bottom; x == -1 centres. */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int[] colors) {
		g.setClip(0, 0, 240, 320);
		if (x == -1) {
			x = (240 - w) >> 1;
		}
		// den is at least 1, so a gradient one row high does not divide by zero.
		int last = colors.length - 1, den = Math.max(1, h - 1);
		for (int i = 0; i < h; i++) {
			// Row i lies in segment k, r/den of the way from colors[k] to colors[k + 1].
			int k = Math.min(i * last / den, Math.max(0, last - 1));
			int r = i * last - k * den;
			int a = colors[k], b = colors[Math.min(k + 1, last)], c = 0;
			// Blue, green and red (shifts 0, 8, 16) are blended separately, so one channel never
			// carries into the next. Alpha is dropped.
			for (int s = 0; s <= 16; s += 8) {
				c |= ((a >> s & 255) + ((b >> s & 255) - (a >> s & 255)) * r / den) << s;
			}
			g.setColor(c);
			g.fillRect(x, y + i, w, 1);
		}
	}

	/**
	 * Blends an 0xAARRGGBB colour over the rect. A one-row ARGB image is drawn h times rather
	 * than drawRGB, which MicroEmulator writes unblended, ignoring translation and clip.
	 */
	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
		g.setClip(0, 0, 240, 320);
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		// One image is built and reused for all h rows.
		Image line = Image.createRGBImage(row, w, 1, true);
		for (int i = 0; i < h; i++) {
			g.drawImage(line, x, y + i, 20);
		}
	}

	/** Dark window (the slot reel); its clip stays set for the rows drawn into it. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		fillRect(g, x, y, w, h, 0x2B2622);
		g.setClip(x, y, w, h);
	}

	public static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	/** Whole image, top-left at (x, y), under sprite code t (1-7; others draw it as is), in the caller's clip. */
	public static void drawSprite(Graphics g, Image img, int x, int y, int t) {
		if (img == null) {
			return;
		}
		if (t > 0 && t < 8) {
			// The whole image is drawn under the transform; anchor 20 puts the transformed image's
			// top-left at (x, y).
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[t], x, y, 20);
		} else {
			g.drawImage(img, x, y, 20);
		}
	}

	public static void startFadeOut() {
		fadeMode = 1;
		fadeStep = 0;
	}

	public static void startFadeIn() {
		fadeMode = 2;
		fadeStep = 0;
	}

	/**
	 * Draws this frame of the fade over g (after the frame itself). True while the fade runs;
	 * false on its last frame (a fade to black ends opaque) and when none runs.
	 */
	public static boolean drawFade(Graphics g) {
		if (fadeMode == 0) {
			return false;
		}
		// Alpha in steps of 255/8: 0, 31, 63, up to 255 at step 8. That is nine frames, the last
		// fully opaque for a fade to black and clear for a fade from black.
		int a = 255 * fadeStep / STEPS;
		fillAlphaRect(g, 0, 0, 240, 320, (fadeMode == 1 ? a : 255 - a) << 24);
		if (++fadeStep <= STEPS) {
			return true;
		}
		fadeMode = 0;
		return false;
	}

	/**
	 * One wipe frame on the real screen: the buffer with black bars from both sides, closing to
	 * black (reveal false) or opening to the whole buffer (reveal true). True on the final frame.
	 */
	public static boolean wipe(Graphics g, Image buf, boolean reveal) {
		// wipeStep is only cleared by endTransition. Closing at k = 4 covers 60 px from each side;
		// revealing, k = 8 leaves no bar.
		int k = ++wipeStep, bar = 120 * (reveal ? STEPS - k : k) / STEPS;
		g.setClip(0, 0, 240, 320);
		g.drawImage(buf, 0, 0, 20);
		g.setColor(0);
		g.fillRect(0, 0, bar, 320);
		g.fillRect(240 - bar, 0, bar, 320);
		// Later calls keep returning true until endTransition rearms the wipe.
		return k >= STEPS;
	}

	/** Rearms the wipe and drops any fade. */
	public static void endTransition() {
		wipeStep = 0;
		fadeMode = 0;
	}
}
