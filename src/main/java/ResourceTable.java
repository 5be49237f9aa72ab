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

    public final void allocate(int i) {
        this.keys = new String[i];
        this.values = new String[i];
        this.flags = new int[i];
        this.keyLists = new String[i][];
        this.valueLists = new String[i][];
        this.byteLists = new byte[i][];
        this.objectLists = new Object[i][];
        this.intLists = new int[i][];
    }

    public final boolean find(int[] result, String key) {
        if (key != null) {
            int j, k, temp, resultLength = this.keys.length;
            for (j = 0; j < resultLength; j++)
                for (k = 0, temp = this.keyLists[j].length; k < temp; k++)
                    if (key.compareTo(this.keyLists[j][k]) == 0) {
                        result[0] = j;
                        result[1] = k;
                        result[2] = this.byteLists[j][k];
                        return true;
                    }
        }
        return false;
    }
}
