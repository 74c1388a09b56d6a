/*
 * Loads one sprite's frame layout from a binary stream and draws frames part by part from a shared
 * actor image. load must run before loadImage, and both must run before paintFrame. Callers look
 * up animation steps with getStepFrame and getStepTicks, then pass the frame index to paintFrame.
 * Each part is a rectangle cut from the image and offset from the anchor. A part may be mirrored,
 * flipped or have its axes swapped, and it is clipped vertically to 320 rows.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import unnamed.Painter;

public final class SpriteFrames {
	Image image;
	/**
	 * Stays -1 until load sets it; calling loadImage while it is -1 throws an index exception.
	 */
	int imageIndex = -1;

	/**
	 * Four shorts per source rectangle: x, y, width and height in the image.
	 */
	private short[] frameRects;

	/**
	 * Eight shorts per frame, read as they are and not used for drawing here.
	 */
	short[] frameBoxes;
	/**
	 * For each frame, four shorts per part: rectangle index, transform bits, x offset and y
	 * offset.
	 */
	private short[][] frameParts;
	/**
	 * For each sequence, pairs of frame index and tick count.
	 */
	private short[][] sequenceSteps;
	short[] stepCounts;
	/**
	 * Four shorts per sequence, stored but not read in this class.
	 */
	short[] motionData;

	public final void load(DataInputStream dataInputStream, int imageIndex)
			throws IOException {
		this.imageIndex = imageIndex;
		short s;
		// A non-zero stored index overrides the caller's value; zero keeps the argument.
		if ((s = dataInputStream.readShort()) != 0) {
			this.imageIndex = s;
		}

		// Fields are read in exactly the stream's order. Each count comes first and is multiplied
		// by the record size, e.g. 3 rectangles allocate 12 shorts.
		this.frameRects = new short[dataInputStream.readShort() << 2];

		for (int i = 0; i < this.frameRects.length; i++) {
			this.frameRects[i] = dataInputStream.readShort();
		}

		s = dataInputStream.readShort();
		this.frameBoxes = new short[s << 3];
		this.frameParts = new short[s][];

		for (int i = 0; i < s; i++) {
			short partCount = dataInputStream.readShort();
			this.frameParts[i] = new short[partCount << 2];
			for (int j = 0; j < this.frameParts[i].length; j++) {
				this.frameParts[i][j] = dataInputStream.readShort();
			}

			for (int j = 0; j < 8; j++) {
				this.frameBoxes[(i << 3) + j] = dataInputStream.readShort();
			}
		}

		s = dataInputStream.readShort();
		this.stepCounts = new short[s];
		this.sequenceSteps = new short[s][];
		this.motionData = new short[s << 2];

		for (int i = 0; i < s; i++) {
			short stepCount = dataInputStream.readShort();
			this.stepCounts[i] = stepCount;
			this.sequenceSteps[i] = new short[stepCount << 1];
			for (int j = 0; j < this.sequenceSteps[i].length; j++)
				this.sequenceSteps[i][j] = dataInputStream.readShort();
			for (int j = 0; j < 4; j++)
				this.motionData[(i << 2) + j] = dataInputStream.readShort();
		}
	}

	final boolean loadImage() {
		// Always returns true; an index outside actorImages throws instead.
		this.image = GameScreen.actorImages[this.imageIndex];
		return true;
	}

	/**
	 * Returns -1 for an out-of-range sequence or step, which is also a possible stored value.
	 */
	public final int getStepTicks(int sequence, int step) {
		if (sequence >= 0 && sequence < this.stepCounts.length
				&& step >= 0 && step < this.stepCounts[sequence]) {
			// Step n stores its frame at 2n and its ticks at 2n+1, so step 3 reads indices 6 and
			// 7.
			return this.sequenceSteps[sequence][(step << 1) + 1];
		} else {
			return -1;
		}
	}

	public final int getStepFrame(int sequence, int step) {
		if (sequence >= 0 && sequence < this.stepCounts.length
				&& step >= 0 && step < this.stepCounts[sequence]) {
			return this.sequenceSteps[sequence][step << 1];
		} else {
			return -1;
		}
	}

	public final void paintFrame(int x, int y, boolean mirrored, boolean flipped, int frameIndex) {
		short[] parts = this.frameParts[frameIndex];

		int imgW = this.image.getWidth();
		int imgH = this.image.getHeight();

		for (int i = 0; i < parts.length; i += 4) {
			int srcRectOffset = parts[i] << 2;
			int flipTransform = parts[i + 1];

			int srcX = this.frameRects[srcRectOffset];
			int srcY = this.frameRects[(srcRectOffset + 1)];
			int srcW = this.frameRects[(srcRectOffset + 2)];
			int srcH = this.frameRects[(srcRectOffset + 3)];

			// Clamps the rectangle to the image; one lying fully outside ends with a non-positive
			// size and is skipped.
			if (srcX + srcW > imgW) {
				srcW = imgW - srcX;
			}
			if (srcY + srcH > imgH) {
				srcH = imgH - srcY;
			}
			if (srcW <= 0 || srcH <= 0) {
				continue;
			}

			int destX = x;
			int destY = y;

			// Mirroring negates the x offset and toggles bit 0x1; flipping does the same for y
			// with bit 0x2.
			if (mirrored) {
				destX -= parts[(i + 2)];
				flipTransform ^= 0x1;
			} else {
				destX += parts[(i + 2)];
			}

			if (flipped) {
				destY -= parts[(i + 3)];
				flipTransform ^= 0x2;
			} else {
				destY += parts[(i + 3)];
			}

			int clipW;
			int clipH;

			// Bit 0x4 swaps the axes, so the drawn box is srcH wide and srcW high. The dest shifts
			// keep the part extending away from the anchor on reversed axes.
			if ((flipTransform & 0x4) != 0) {
				if ((flipTransform & 0x1) == 0) {
					destX -= srcH;
				}
				if ((flipTransform & 0x2) != 0) {
					destY -= srcW;
				}
				clipW = srcH;
				clipH = srcW;
			} else {
				if ((flipTransform & 0x1) != 0) {
					destX -= srcW;
				}
				if ((flipTransform & 0x2) != 0) {
					destY -= srcH;
				}
				clipW = srcW;
				clipH = srcH;
			}

			// Moves the source position into the transformed image's coordinates, so drawing the
			// whole image at dest minus src lands the rectangle under the clip. For example, case
			// 1 with image width 100, srcX 10 and srcW 20 gives srcX 70. Values outside 1 to 7 are
			// treated as 0.
			switch (flipTransform) {
			case 1:
				srcX = imgW - srcX - srcW;
				break;
			case 2:
				srcY = imgH - srcY - srcH;
				break;
			case 3:
				srcX = imgW - srcX - srcW;
				srcY = imgH - srcY - srcH;
				break;
			case 4:
				srcX ^= srcY;
				srcY ^= srcX;
				srcX ^= srcY;
				srcX = imgH - srcX - srcH;
				break;
			case 5:
				srcX ^= srcY;
				srcY ^= srcX;
				srcX ^= srcY;
				break;
			case 6:
				srcX ^= srcY;
				srcY ^= srcX;
				srcX ^= srcY;
				srcX = imgH - srcX - srcH;
				srcY = imgW - srcY - srcW;
				break;
			case 7:
				srcX ^= srcY;
				srcY ^= srcX;
				srcX ^= srcY;
				srcY = imgW - srcY - srcW;
				break;
			default:
				flipTransform = 0;
			}

			// Parts entirely above row 0 or starting at row 320 or below are skipped; partly
			// visible ones get a clip cut to rows 0 to 319.
			if (destY + clipH < 0) {
				continue;
			}
			if (destY >= 320) {
				continue;
			}

			if (destY < 0) {
				Painter.setClip(Game.graphics, destX, 0, clipW, clipH + destY);
			} else if (destY + clipH > 320) {
				Painter.setClip(Game.graphics, destX, destY, clipW, 320 - destY);
			} else {
				Painter.setClip(Game.graphics, destX, destY, clipW, clipH);
			}

			// An untransformed part passes 0x10|0x4 rather than 0.
			if (flipTransform != 0) {
				Painter.drawSprite(Game.graphics, this.image, destX - srcX, destY - srcY, flipTransform);
			} else {
				Painter.drawSprite(Game.graphics, this.image, destX - srcX, destY - srcY, 0x10 | 0x4);
			}
		}
	}
}
