package unnamed;

public final class MathUtil {
	// the whole number of a fixed-point top speed, which the speed bar is drawn from
	public static int toBarLength(int topSpeed) {
		return topSpeed >> FixedPoint.SHIFT;
	}
}
