/**
 * Arrays indexed by group, each group having a key, value and flag plus per-entry key, value,
 * byte, object and int lists. allocate replaces all of them for a group count, and find scans the
 * key lists and reports the first exact match as group, entry and that entry's byte.
 */
public final class ResourceTable {
    public String[] keys;
    public String[] values;
    public int[] flags;
    public String[][] keyLists;
    public String[][] valueLists;
    public byte[][] byteLists;
    public Object[][] objectLists;
    public int[][] intLists;
    public int[] lookup = new int[3];

    public ResourceTable() {
        allocate(0);
    }

    public final void allocate(int count) {
        this.keys = new String[count];
        this.values = new String[count];
        this.flags = new int[count];
        this.keyLists = new String[count][];
        this.valueLists = new String[count][];
        this.byteLists = new byte[count][];
        this.objectLists = new Object[count][];
        this.intLists = new int[count][];
    }

    /**
     * A null key returns false without touching result; otherwise every group's keyLists and
     * byteLists must be set, since the scan visits each group in order.
     */
    public final boolean find(int[] result, String key) {
        if (key != null) {
            int j, k, entryCount, groupCount = this.keys.length;
            for (j = 0; j < groupCount; j++)
                for (k = 0, entryCount = this.keyLists[j].length; k < entryCount; k++)
                    if (key.compareTo(this.keyLists[j][k]) == 0) {
                        result[0] = j;
                        result[1] = k;
                        // The byte is sign-extended, so a stored -1 arrives in result[2] as -1.
                        result[2] = this.byteLists[j][k];
                        return true;
                    }
        }
        return false;
    }
}
