package unnamed;

public final class ScoreData {
	public static int cash = 0;
	// bought levels of engine, nitro and suspension, 0..3
	public static int[] levels = new int[3];
	public static int lastScore = 0;
	// the championship's score so far
	public static int total = 0;
}
