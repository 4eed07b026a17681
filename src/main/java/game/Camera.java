package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ImageLoader;

// the race's view of the track map: isometric tiles, every odd row half a tile right
public final class Camera {
	public static int tileWidth = 64;
	public static int tileHeight = 32;
	// the world pixel at the screen's top left corner
	public static int scrollX = 0;
	public static int scrollY = 0;
	private final int[][] map;

	public Camera(int[][] map) {
		this.map = map;
	}

	// puts world pixel (x, y) in the middle of the screen
	public final void follow(int x, int y) {
		scrollX = x - IsoRace.SCREEN_WIDTH / 2;
		scrollY = y - IsoRace.SCREEN_HEIGHT / 2;
	}

	// the type of the tile whose diamond holds world pixel (x, y); off the map is off the road
	public final int tileAt(int x, int y) {
		int halfW = tileWidth / 2, halfH = tileHeight / 2;
		int lastRow = (y < 0 ? y - halfH + 1 : y) / halfH;
		for (int row = lastRow - 1; row <= lastRow; ++row) {
			int left = x - (row & 1) * halfW;
			int col = (left < 0 ? left - tileWidth + 1 : left) / tileWidth;
			int dx = Math.abs(left - col * tileWidth - halfW), dy = Math.abs(y - row * halfH - halfH);
			if (dx * halfH + dy * halfW <= halfW * halfH) {
				return row < 0 || row >= map.length || col < 0 || col >= map[row].length ? GameData.OFF_ROAD : map[row][col];
			}
		}
		return GameData.OFF_ROAD;
	}

	public final void paint(Graphics g) {
		Image tiles = ImageLoader.loadImage("/track_race.png");
		g.setColor(0);
		g.fillRect(0, 0, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);
		for (int row = 0; row < map.length; ++row) {
			for (int col = 0; col < map[row].length; ++col) {
				g.drawRegion(tiles, map[row][col] * tileWidth, 0, tileWidth, tileHeight, 0,
						col * tileWidth + (row & 1) * tileWidth / 2 - scrollX, row * tileHeight / 2 - scrollY,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
