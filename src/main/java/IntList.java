/**
 * Resizable integer list.
 */
public final class IntList {

	/** [0][0] = size, [1] = backing array. */
	public int[][] data;

	{
		// Starts with four slots and size zero.
		this.data = new int[][] { { 0 }, new int[4] };
	}

	/**
	 * Return the number of elements.
	 *
	 * @return count
	 */
	public final int size() {
		return this.data[0][0];
	}

	/**
	 * Remove all elements.
	 */
	public final void clear() {
		this.data[0][0] = 0;
	}

	/**
	 * Read an element at the given index; negative indices count from the end.
	 *
	 * @param i index
	 * @return element value
	 */
	public final int get(int i) {
		if (i < 0) {
			// Only one wrap from the end; no bounds check against the size, so stale slots past it
			// can be read.
			i = this.data[0][0] + i;
		}
		return this.data[1][i];
	}

	/**
	 * Append a value, growing the backing array if needed.
	 *
	 * @param val value to append
	 */
	public final void add(int val) {
		this.data[0][0]++;
		if (this.data[0][0] > this.data[1].length) {
			int newLength = this.data[1].length;
			// Doubles until the new size fits; a zero-length backing array would loop forever,
			// which the initial length of four avoids.
			while (newLength < this.data[0][0]) {
				newLength <<= 1;
			}
			int[] grown = new int[newLength];
			SystemUtil.copy(this.data[1], 0, grown, 0, this.data[1].length);
			this.data[1] = grown;
		}
		this.data[1][this.data[0][0] - 1] = val;
	}

	/**
	 * Compare with another IntList element-by-element.
	 *
	 * @param obj object to compare
	 * @return true if both lists have the same size and identical elements
	 */
	public final boolean equals(Object obj) {
		if (obj instanceof IntList) {
			int[][] otherData = ((IntList) obj).data;
			int size = this.data[0][0];
			// Only the first size elements are compared, so differing capacities still count as
			// equal.
			if (size == otherData[0][0]) {
				for (int j = 0; j < size; j++) {
					if (this.data[1][j] != otherData[1][j]) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	public final String toString() {
		return super.toString();
	}

}
