package game;

import unnamed.FixedPoint;

public final class GameData {
	// in the order of the language menu
	public static final String[] langCodes = {"en", "pl", "it", "sp", "fr"};
	// the screen each main-menu row opens
	public static final byte[] menuStates = {123, 7, 2, 3, 4, 5, 6, 10};
	// the letters of keys 2 to 9
	public static final String[] nameAlphabets = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

	public static final String backgroundPath = "/menu/background.png";
	public static final String splashPath = "/menu/splash.png";

	// engine, nitro, suspension: three frames each, one per level
	public static final String[] iconPaths = {"/menu/up_engine.png", "/menu/up_nitro.png", "/menu/up_suspension.png"};
	public static final int[] frameWidths = {60, 60, 60};
	public static final int[] frameHeights = {40, 40, 40};

	// the four cars: top speed, acceleration (0..10) and steering (lower steers better)
	public static final int[] carTopSpeed = {FixedPoint.fromInt(100), FixedPoint.fromInt(105),
			FixedPoint.fromInt(110), FixedPoint.fromInt(115)};
	public static final int[] carAcceleration = {8, 6, 5, 3};
	public static final int[] carSteering = {91, 90, 93, 94};

	// tile types of the track maps, in the order of /track_yellow.png
	public static final int OFF_ROAD = 0, ROAD = 1, START = 2, CHECKPOINT = 3;
	// rows of an isometric map: every odd row lies half a tile right of the even ones
	public static final String[][] tracks = {
			{"000010000", "000110000", "000102000", "001001000", "001000100", "010000100", "010000010",
					"010000100", "001000100", "001001000", "000301000", "000110000", "000010000"},
			{"000100000", "001100000", "001020000", "010010000", "010001000", "010001000", "001000100",
					"001000100", "000100010", "000100100", "000030100", "000011000", "000001000"},
			{"000010000", "000110000", "000102000", "001001000", "001000100", "010000100", "010000010",
					"010010010", "001011010", "003101100", "000100100"}
	};
	// the cash each championship race pays
	public static final int[] upgradeTiers = {1000, 2000, 3000};

	// one heading step: 32 to a full turn
	public static final int speedFactor = FixedPoint.threshold / 16;
	// acceleration for one point of a car's acceleration, and the speed kept a tick when coasting
	public static final int accel = FixedPoint.fromString("0.02");
	public static final int drag = FixedPoint.fromString("0.97");
	public static final int carWidth = 24;
	public static final int carHeight = 16;

	public static int[][] loadTrackMap(int track) {
		String[] rows = tracks[track];
		int[][] map = new int[rows.length][rows[0].length()];
		for (int row = 0; row < rows.length; ++row) {
			for (int col = 0; col < map[row].length; ++col) {
				map[row][col] = rows[row].charAt(col) - '0';
			}
		}
		return map;
	}
}
