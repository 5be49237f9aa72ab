/**
 * Computes floor(log2) of an int by testing shifts of 16, 8, 4, 2 and 1 and building the result
 * bit by bit; 0 gives -1 and 40 gives 5.
 */
public final class IntBits {
  public boolean active;
  public int[] bounds = new int[4];
  public int type;

  public static int log2(int value) {
    if (value == 0) {
      return -1;
    } else {
      int step = 4;
      int result = 0;

      while(true) {
        int shift;
        if (value >= 1 << (shift = 1 << step)) {
          value >>= shift;
          result |= 1;
        }

        if (--step < 0) {
          return result;
        }

        result <<= 1;
      }
    }
  }
}
