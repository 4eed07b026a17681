package unnamed;

import javax.microedition.lcdui.Graphics;

// the game's glyph art is missing: a font draws with the device's own font, in one colour
public final class Font {
	// the distance between two lines, as the bitmap font's art had it
	public final int lineHeight;
	private final javax.microedition.lcdui.Font face;
	private final int color;

	public Font(int size, int style, int color, int lineHeight) {
		face = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size);
		this.lineHeight = lineHeight;
		this.color = color;
	}

	public final int charWidth(char c) {
		return face.charWidth(c);
	}

	public final int textWidth(char[] text) {
		return face.charsWidth(text, 0, text.length);
	}

	public final void drawText(Graphics g, char[] text, int x, int y, int anchor) {
		// drawChars takes no VCENTER: centre the line from its top
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
			y -= face.getHeight() / 2;
		}
		g.setFont(face);
		g.setColor(color);
		g.drawChars(text, 0, text.length, x, y, anchor);
	}
}
