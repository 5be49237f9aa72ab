/**
 * Parallel per-group arrays sized together by allocate, which replaces every array and leaves each
 * row null. find searches the keyStrings rows in order and reports the first exact match.
 */
public final class LevelData {
	public String[] names;
	public String[] values;
	public int[] codes;
	public String[][] keyStrings;
	public String[][] stringTable;
	public byte[][] byteData;
	public Object[][] objectData;
	public int[][] intData;
	public int[] result = new int[3];

	public LevelData() {
		allocate(0);
	}

	public final void allocate(int size) {
		this.names = new String[size];
		this.values = new String[size];
		this.codes = new int[size];
		this.keyStrings = new String[size][];
		this.stringTable = new String[size][];
		this.byteData = new byte[size][];
		this.objectData = new Object[size][];
		this.intData = new int[size][];
	}

	/**
	 * Writes the group index, the entry index and that entry's byteData value into out, which
	 * needs three slots, as result has. A null key or no match returns false.
	 */
	public final boolean find(int[] out, String key) {
		if (key != null) {
			int groups = this.names.length;
			for (int g = 0; g < groups; g++) {
				int entries = this.keyStrings[g].length;
				for (int e = 0; e < entries; e++) {
					if (key.compareTo(this.keyStrings[g][e]) == 0) {
						out[0] = g;
						out[1] = e;
						out[2] = this.byteData[g][e];
						return true;
					}
				}
			}
		}
		return false;
	}
}
