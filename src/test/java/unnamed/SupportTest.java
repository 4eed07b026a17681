/*
 * Tests the fixed-point maths helpers, the image cache in ImageLoader, how a CarView heading wraps
 * around, and that a menu font draws text across its vertical centre, with Emulator.start() run
 * before each test.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import game.Camera;
import game.Emulator;
import game.GameData;
import game.MenuFonts;

public class SupportTest {
	private static final int ONE = FixedPoint.fromInt(1);

	@Before
	public void device() {
		Emulator.start();
	}

	@Test
	public void fixedPointArithmetic() {
		assertEquals(ONE / 4, FixedPoint.fromString("0.25"));
		assertEquals(-ONE - ONE / 2, FixedPoint.fromString("-1.5"));
		assertEquals(-ONE / 2, FixedPoint.fromString("-0.5"));
		assertEquals(FixedPoint.fromString("1.5"), FixedPoint.mul(FixedPoint.fromInt(3), ONE / 2));
		assertEquals(FixedPoint.fromString("0.75"), FixedPoint.div(FixedPoint.fromInt(3), FixedPoint.fromInt(4)));
		assertEquals(-ONE / 2, FixedPoint.sub(ONE / 2, ONE));
		// sin at half of threshold should reach ONE and cos at threshold should reach minus ONE,
		// each within one raw unit to allow for rounding.
		assertEquals(ONE, FixedPoint.sin(FixedPoint.threshold / 2), 1);
		assertEquals(-ONE, FixedPoint.cos(FixedPoint.threshold), 1);
		assertEquals(FixedPoint.threshold, 16 * GameData.speedFactor, 16);
		assertEquals(105, MathUtil.toBarLength(FixedPoint.fromInt(105)));
	}

	@Test
	public void imagesAreCachedDroppedAndReloaded() throws Exception {
		Image image = ImageLoader.loadImage("/menu/line.png");
		assertSame(image, ImageLoader.loadImage("/menu/line.png"));
		ImageLoader.clearCache();
		ImageLoader.reloadCache();
		Image reloaded = ImageLoader.loadImage("/menu/line.png");
		assertNotSame(image, reloaded);
		assertEquals(image.getWidth(), reloaded.getWidth());
		// A resource path that does not exist is expected to give null rather than throw.
		assertNull(ImageLoader.loadImage("/menu/none.png"));
	}

	@Test
	public void theHeadingWrapsBothWays() {
		CarView car = new CarView(new Camera(GameData.loadTrackMap(0)),
				AnimatedImage.cut(ImageLoader.loadImage("/car_0.png"), GameData.carWidth, GameData.carHeight));
		// Stepping past frame 31 should wrap the angle to 0, and stepping below 0 should wrap it
		// back to 31 times speedFactor.
		car.setFrame(31);
		car.angle += GameData.speedFactor;
		car.stepAngle();
		assertEquals(0, car.angle);
		car.angle -= GameData.speedFactor;
		car.stepAngle();
		assertEquals(31 * GameData.speedFactor, car.angle);
	}

	@Test
	public void textIsCentredOnItsMiddle() {
		Image image = Image.createImage(100, 40);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 100, 40);
		MenuFonts.normalFont.drawText(g, "MMM".toCharArray(), 50, 20, Graphics.VCENTER | Graphics.HCENTER);
		int[] row = new int[100];
		image.getRGB(row, 0, 100, 0, 20, 100, 1);
		boolean drawn = false;
		for (int i = 0; i < row.length; ++i) {
			// The alpha byte is masked off, so any non-black pixel on row 20 counts as drawn text.
			drawn |= (row[i] & 0xffffff) != 0;
		}
		assertTrue(drawn);
	}
}
