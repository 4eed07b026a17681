/*
 * Fixed-point rotation coefficients: setAngle stores cosine, negated sine and its opposite, and
 * repeats cosine for the second diagonal.
 */
package unnamed;

public final class Rotation {
	public int cosA;
	public int sinA;
	public int negSinA;
	public int cosB;
	
	public Rotation(){
		cosA = FixedPoint.fromInt(cosA);
		sinA = FixedPoint.fromInt(sinA);
		negSinA = FixedPoint.fromInt(negSinA);
		cosB = FixedPoint.fromInt(cosB);
	}
	
	public final void setAngle(int angle) {
		cosA = FixedPoint.cos(angle);
		sinA = -FixedPoint.sin(angle);
		negSinA = -sinA;
		cosB = cosA;
	}
}
