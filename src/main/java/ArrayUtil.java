/**
 * Static utility for batch array operations.
 */
public final class ArrayUtil {

	/**
	 * Fill an int array with a constant value.
	 *
	 * @param arr target array
	 * @param val fill value
	 */
	public static void fillInt(int[] arr, int val) {
		// Counts down so the length is read once; an empty array is a no-op.
		for (int i = arr.length; --i >= 0; ) {
			arr[i] = val;
		}
	}

	/**
	 * Zero-fill a float array.
	 *
	 * @param arr target array
	 */
	public static void clearFloats(float[] arr) {
		// Same loop shape as fillInt; an empty array does nothing.
		for (int i = arr.length; --i >= 0; ) {
			arr[i] = 0.0F;
		}
	}

}
