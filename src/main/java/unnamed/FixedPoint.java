/*
 * Static 16.16 fixed-point helpers: an int v stands for v / 65536, threshold is π, and mul and div
 * widen to long so the product or shifted dividend cannot overflow.
 */
package unnamed;

// 16.16 fixed-point numbers; angles are radians
public final class FixedPoint {
	static final int SHIFT = 16;
	private static final int ONE = 1 << SHIFT;
	// half a turn
	public static final int threshold = (int) (Math.PI * ONE);

	public static int fromInt(int i) {
		return i << SHIFT;
	}

	public static int fromString(String s) {
		int dot = s.indexOf('.');
		if (dot < 0) {
			return fromInt(Integer.parseInt(s));
		}
		int whole = dot == 0 ? 0 : Integer.parseInt(s.substring(0, dot));
		String digits = s.substring(dot + 1);
		long fraction = 0, unit = 1;
		for (int i = 0; i < digits.length(); ++i) {
			fraction = fraction * 10 + (digits.charAt(i) - '0');
			unit *= 10;
		}
		// "0.97" gives (97 << 16) / 100 = 63569; the sign comes from the first character, so
		// "-0.5" still ends negative.
		int part = (int) ((fraction << SHIFT) / unit);
		return fromInt(whole) + (s.charAt(0) == '-' ? -part : part);
	}

	public static int add(int a, int b) {
		return a + b;
	}

	public static int sub(int a, int b) {
		return a - b;
	}

	public static int mul(int a, int b) {
		return (int) (((long) a * b) >> SHIFT);
	}

	public static int div(int a, int b) {
		return (int) (((long) a << SHIFT) / b);
	}

	public static int sin(int angle) {
		return (int) (Math.sin((double) angle / ONE) * ONE);
	}

	public static int cos(int angle) {
		return (int) (Math.cos((double) angle / ONE) * ONE);
	}
}
