package unnamed;

// a body on the track: its heading, its speed, and the way it goes
public class Vehicle {
	// heading in FixedPoint radians, speed in FixedPoint pixels a tick
	public int angle = 0;
	public int velocity = 0;
	public int scale = FixedPoint.fromInt(1);
	// the body's corners around its centre in pixels, and the same corners turned with the heading
	public int[][] trail;
	public int[][] trailPoints;
	// one tick's way at unit speed on the screen, y halved for the isometric view
	public int stepX, stepY;
	protected final Rotation rotation = new Rotation();

	public Vehicle(int width, int height) {
		int w = width / 2, h = height / 2;
		trail = new int[][]{{-w, -h}, {w, -h}, {w, h}, {-w, h}};
		trailPoints = new int[trail.length][2];
	}

	public final void applyAngle() {
		rotation.setAngle(angle);
	}

	public final void updatePosition() {
		stepX = rotation.cosA;
		stepY = rotation.negSinA / 2;
		for (int i = 0; i < trail.length; ++i) {
			trailPoints[i][0] = FixedPoint.mul(trail[i][0], rotation.cosA) + FixedPoint.mul(trail[i][1], rotation.sinA);
			trailPoints[i][1] = FixedPoint.mul(trail[i][0], rotation.negSinA) + FixedPoint.mul(trail[i][1], rotation.cosB);
		}
	}
}
