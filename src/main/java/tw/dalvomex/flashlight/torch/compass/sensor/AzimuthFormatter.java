/*
 * Maps an azimuth in degrees to one of eight compass point names.
 */
package tw.dalvomex.flashlight.torch.compass.sensor;

/**
 * Names the compass point of an azimuth.
 */
public class AzimuthFormatter {
	private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

	/** Each point covers 45 degrees centred on it, e.g. 22 is N, 23 is NE and -10 is N. */
	public static String toDirection(float azimuth) {
		// Rounding picks the nearest multiple of 45; e.g. 350 gives 8, which % 8 turns into 0 (N),
		// and -30 gives -1, which the + 8 below turns into 7 (NW).
		int sector = Math.round(azimuth / 45f) % 8;
		return DIRECTIONS[(sector + 8) % 8];
	}
}
