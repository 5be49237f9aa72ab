/**
 * Small static cache of three int/string pairs.
 */
public final class SlotCache {

	/**
	 * Integer cache array.
	 */
	private static int[] cachedValues = new int[3];

	/**
	 * String cache array.
	 */
	private static String[] cachedNames = new String[3];

	/**
	 * Reset all cached values to defaults.
	 */
	public static void clearCache() {
		// Three slots, matching the array sizes.
		for (int i = 0; i < 3; i++) {
			cachedValues[i] = 0;
			cachedNames[i] = null;
		}
	}

}
