/*
 * Holds a set of frames and draws one at a time: either a frame picked with setFrame, or frames
 * stepped through a sequence as paint is called. Frames come ready-made or are cut from a grid
 * sheet; position and anchor are kept for the paint calls that take no coordinates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedImage {
	public int drawX, drawY;
	private Image[] frames;
	private int frame = 0;
	private int anchor = Graphics.TOP | Graphics.LEFT;
	private int[] sequence = null;
	private int delay, sequenceIndex, paints;

	public AnimatedImage(Image[] frames) {
		this.frames = frames;
	}

	// the frames of a grid, left to right, then row by row
	public AnimatedImage(Image image, int frameWidth, int frameHeight) {
		this(cut(image, frameWidth, frameHeight));
	}

	/**
	 * Only whole frames count, so pixels to the right of or below the last full frame are dropped.
	 * For example, a 180 by 80 sheet with 60 by 40 frames gives 3 columns and 6 cells, and cell 4
	 * starts at (60, 40).
	 */
	public static Image[] cut(Image image, int frameWidth, int frameHeight) {
		int columns = image.getWidth() / frameWidth;
		Image[] cells = new Image[columns * (image.getHeight() / frameHeight)];
		for (int i = 0; i < cells.length; ++i) {
			cells[i] = Image.createImage(image, i % columns * frameWidth, i / columns * frameHeight,
					frameWidth, frameHeight, Sprite.TRANS_NONE);
		}
		return cells;
	}

	public final void setFrame(int frame) {
		this.frame = frame;
	}

	// plays the frames in turn, one step every delay paints
	public final void setSequence(int[] sequence, int delay) {
		this.sequence = sequence;
		this.delay = delay;
		sequenceIndex = 0;
		paints = 0;
		// The first step shows sequence[0] at once; an empty array throws here.
		frame = sequence[0];
	}

	public final void setAnchor(int anchor) {
		this.anchor = anchor;
	}

	public final void setPosition(int x, int y) {
		drawX = x;
		drawY = y;
	}

	public final int getWidth() {
		return frames[frame].getWidth();
	}

	public final int getHeight() {
		return frames[frame].getHeight();
	}

	public final void paint(Graphics g) {
		paint(g, Sprite.TRANS_NONE, drawX, drawY);
	}

	public final void paint(Graphics g, int transform) {
		paint(g, transform, drawX, drawY);
	}

	public final void paint(Graphics g, int transform, int x, int y) {
		// Each paint counts one. With delay 3 the frame moves on every third paint and the index
		// wraps to the start; a delay of 0 or 1 steps on every paint.
		if (sequence != null && ++paints >= delay) {
			paints = 0;
			sequenceIndex = (sequenceIndex + 1) % sequence.length;
			frame = sequence[sequenceIndex];
		}
		paintRaw(g, transform, x, y);
	}

	// the current frame, without stepping the sequence
	public final void paintRaw(Graphics g, int transform, int x, int y) {
		Image image = frames[frame];
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	public final void release() {
		frames = null;
	}
}
