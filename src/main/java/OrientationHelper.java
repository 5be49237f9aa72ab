/**
 * Static helper for screen orientation mapping on affected devices.
 */
public final class OrientationHelper {

	/** Rotation pivot (0.5, 0.5) in 16.16 fixed point. */
	private static final int[] HALF_SCALE = { 32768, 32768 };

	/**
	 * Compute the orientation compensation vector for the given direction.
	 * On Nokia N95/N96 with a screen wider than tall, the values are rotated 90 degrees.
	 *
	 * @param out       16.16 fixed-point vector output [x, y]
	 * @param direction 1 = (0, 1.0), 2 = (1.0, 1.0), anything else = (0, 0)
	 */
	public static void setOrientation(int[] out, int direction) {
		boolean needsRotation = false;

		// Rotation applies only on the named platforms in landscape; a missing property leaves the
		// vector unrotated.
		String platform = (String) SystemUtil.getProperty("sys.platform");
		if (platform != null) {
			if (platform.startsWith("NokiaN95") || platform.startsWith("NokiaN96")) {
				if (ScreenGraphics.getTargetWidth() > ScreenGraphics.getTargetHeight()) {
					needsRotation = true;
				}
			}
		}

		switch (direction) {
		case 1:
			out[0] = 0; out[1] = 65536;
			break;
		case 2:
			out[0] = 65536; out[1] = 65536;
			break;
		default:
			out[0] = 0; out[1] = 0;
			break;
		}

		// Rotates about the (0.5, 0.5) pivot: (0, 1.0) becomes (1.0, 1.0), and (1.0, 1.0) becomes
		// (1.0, 0).
		if (needsRotation) {
			out[0] -= HALF_SCALE[0];
			out[1] -= HALF_SCALE[1];
			int temp = out[0];
			out[0] = out[1];
			out[1] = -temp;
			out[0] += HALF_SCALE[0];
			out[1] += HALF_SCALE[1];
		}
	}

}
