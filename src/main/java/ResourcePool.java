/**
 * Tracks per-frame demand for indexed items in six groups using three bit arrays, and loads those
 * items in limited batches through ResourceLoader. Each frame, tick clears the in-use marks and
 * acquire marks every index an owner walks to. countPending then collects marked but ungranted
 * indices into pending and returns how many batches they need, and grantPending loads up to each
 * group's limit of them. revokeUnused releases granted indices that nobody marked. initPools must
 * run first, since the arrays are null until then.
 */
public final class ResourcePool {
  private static final int[] sizes;
  /**
   * Most indices a group may grant per grantPending call; countPending also divides by this as the
   * batch size.
   */
  private static final int[] limits = new int[]{1, 100, 5, 10, 1, 1};
  private static BitArray[] inUse = new BitArray[6];
  private static BitArray[] pending = new BitArray[6];
  private static BitArray[] granted;

  static {
    // Bit count of each group's arrays, so valid indices run from 0 to size minus 1.
    sizes = new int[]{89, 376, 388, 8, 7, 27};
    granted = new BitArray[6];
  }

  public static void initPools() {
    for(int group = 0; group < 6; ++group) {
      inUse[group] = new BitArray(sizes[group]);
      pending[group] = new BitArray(sizes[group]);
      granted[group] = new BitArray(sizes[group]);
    }

  }

  public static void tick() {
    for(int group = 0; group < 6; ++group) {
      inUse[group].clearAll();
    }

  }

  public static void acquire(int owner) {
    for(int group = 0; group < 6; ++group) {
      if (ResourceLoader.isValidGroup(group)) {
        int index = 0;

        // nextIndex continues the owner's walk from the last index; a result of 0 or below ends
        // it, so index 0 is never marked here.
        while((index = ResourceLoader.nextIndex(owner, group, index)) > 0) {
          inUse[group].setBit(index);
        }
      }
    }

  }

  public static void acquireFirstFont() {
    if (ResourceLoader.isValidGroup(4)) {
      inUse[4].setBit(1);
    }

  }

  /**
   * Unloads every granted index the owner walks to and drops its grant at once, without waiting
   * for revokeUnused.
   */
  public static void release(int owner) {
    for(int group = 0; group < 6; ++group) {
      if (ResourceLoader.isValidGroup(group)) {
        int index = 0;

        while((index = ResourceLoader.nextIndex(owner, group, index)) > 0) {
          if (granted[group].isSet(index)) {
            granted[group].clearBit(index);
            ResourceLoader.release(group, index);
            (new StringBuffer()).append("Force release resource ").append(group).append(", ").append(index).toString();
          }
        }
      }
    }

  }

  public static int countPending() {
    int total = 0;

    for(int group = 0; group < 6; ++group) {
      if (ResourceLoader.isValidGroup(group)) {
        BitArray used = inUse[group];
        BitArray waiting = pending[group];
        // pending is rebuilt from scratch on each call, so grantPending sees only the shortfall
        // found by the latest count.
        waiting.clearAll();
        int size = used.length;
        int count = 0;

        for(int index = 0; index < size; ++index) {
          if (used.getBit(index) == 1 && !granted[group].isSet(index)) {
            ++count;
            waiting.setBit(index);
          }
        }

        if (count > 0) {
          // Rounds up to whole batches: 250 waiting in group 1 with limit 100 gives 249 / 100 + 1
          // = 3.
          total += (count - 1) / limits[group] + 1;
        }
      }
    }

    return total;
  }

  public static void grantPending() {
    for(int group = 0; group < 6; ++group) {
      if (ResourceLoader.isValidGroup(group)) {
        BitArray waiting = pending[group];
        // Words needed to hold length bits: 89 bits gives 88 >> 5 plus 1 = 3 words.
        int words = (waiting.length - 1 >> 5) + 1;
        int count = 0;

        for(int word = 1; word <= words; ++word) {
          for(int value = waiting.words[word - 1]; value != 0; value >>>= 1) {
            if ((value & 1) != 0) {
              ++count;
            }
          }
        }

        if (count > 0) {
          int remaining = limits[group];

          // Each round takes the lowest pending index, whose number is its word times 32 plus its
          // bit position, then grants and prefetches it. Rounds stop when the limit is spent or no
          // pending bit remains.
          while(remaining > 0) {
            // find the lowest set bit
            int wordCount = (waiting.length - 1 >> 5) + 1;
            int found = -1;

            for(int word = 0; word < wordCount; ++word) {
              int value = waiting.words[word];
              if (value != 0) {
                int bit = 0;

                while((value & 1) == 0) {
                  value >>>= 1;
                  ++bit;
                }

                found = word << 5 | bit;
                break;
              }
            }

            if (found < 0) {
              break;
            }

            waiting.clearBit(found);
            granted[group].setBit(found);
            ResourceLoader.prefetch(group, found);
            --remaining;
          }
        }
      }
    }

  }

  /**
   * Meant to run after the frame's acquire calls: any granted index left unmarked loses its grant
   * and is released.
   */
  public static void revokeUnused() {
    for(int group = 0; group < 6; ++group) {
      if (ResourceLoader.isValidGroup(group)) {
        BitArray used = inUse[group];

        for(int index = 0; index < sizes[group]; ++index) {
          if (used.getBit(index) == 0 && granted[group].isSet(index)) {
            granted[group].clearBit(index);
            ResourceLoader.release(group, index);
          }
        }
      }
    }

  }
}
