/*
 * Defines the menu fonts once as shared constants. Five are built from a device size, a style, a
 * colour and a line height. fontSmall, fontMedium and fontAccent are the same objects as
 * smallFont, normalFont and selectedFont.
 */
package game;

import unnamed.Font;

public final class MenuFonts {
	private static final int SMALL = javax.microedition.lcdui.Font.SIZE_SMALL;
	private static final int MEDIUM = javax.microedition.lcdui.Font.SIZE_MEDIUM;
	private static final int LARGE = javax.microedition.lcdui.Font.SIZE_LARGE;
	private static final int PLAIN = javax.microedition.lcdui.Font.STYLE_PLAIN;
	private static final int BOLD = javax.microedition.lcdui.Font.STYLE_BOLD;

	public static final Font smallFont = new Font(SMALL, PLAIN, 0xdddddd, 20);
	public static final Font selectedFont = new Font(MEDIUM, BOLD, 0xffdd00, 28);
	public static final Font normalFont = new Font(MEDIUM, PLAIN, 0xffffff, 28);
	public static final Font titleFont = new Font(LARGE, BOLD, 0xff8800, 27);

	public static final Font fontSmall = smallFont;
	public static final Font fontTiny = new Font(SMALL, BOLD, 0xffffff, 16);
	public static final Font fontMedium = normalFont;
	public static final Font fontAccent = selectedFont;
}
