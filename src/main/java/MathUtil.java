/**
 * Small int helpers for min, max, abs, modular wrap, clamping and an integer square root.
 */
public final class MathUtil {
	public static final int min(int a, int b) {
		return a < b ? a : b;
	}

	public static final int max(int a, int b) {
		return a > b ? a : b;
	}

	public static final int abs(int x) {
		return x < 0 ? -x : x;
	}

	public static final int wrap(int value, int modulus) {
		// % keeps the dividend's sign, so a negative remainder is shifted up: wrap(-3, 5) gives 2.
		int remainder = value % modulus;
		return remainder < 0 ? remainder + modulus : remainder;
	}

	public static final int clamp255(int value) {
		if (value < 0) {
			return 0;
		} else {
			return value > 255 ? 255 : value;
		}
	}

	public static final int clampLimit(int value, int limit) {
		if (value < -222) {
			return -222;
		} else {
			return value > limit ? limit : value;
		}
	}

	/**
	 * Newton iteration returning the floor of the root. It stops when the guess no longer changes
	 * or grows by one: for x 10 the guesses go 5, 3, 3 and 3 is returned. Below 92679 the int
	 * products cannot overflow; larger x use long.
	 */
	public static int sqrt(int x) {
		if (x <= 0) {
			return 0;
		} else {
			int guess = x + 1 >> 1;
			int previous;
			if (x < 92679) {
				do {
					previous = guess;
					guess = (guess * guess + x) / (previous << 1);
				} while (previous != guess && previous + 1 != guess);

				return previous;
			} else {
				do {
					previous = guess;
					guess = (int) (((long) guess * previous + x) / (previous << 1));
				} while (previous != guess && previous + 1 != guess);

				return previous;
			}
		}
	}
}
