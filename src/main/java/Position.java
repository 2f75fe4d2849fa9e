/**
 * Holds x/y coordinates, velocities, frame and layer, printing coordinates shifted down eight
 * bits.
 */
public final class Position {

	/** Locality co-ordinates */
	public int x, y, vx, vy, frame;
	private Position parent = null;
	public int layer;

	public Position() {
		x = y = -1;
	}

	public final String toString() {
		// Shifting by 8 floors division by 256, so 512 prints 2, -1 prints -1.
		return "x:" + (x >> 8) + " y:" + (y >> 8);
	}

}
