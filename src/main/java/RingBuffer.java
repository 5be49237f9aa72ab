/**
 * Fixed-capacity ring buffer with flat int storage. Elements are copied in/out.
 */
public final class RingBuffer {

	/**
	 * Head index (read position).
	 */
	public int head;

	/**
	 * Tail index (write position).
	 */
	public int tail;

	/**
	 * Size of each element in ints.
	 */
	public int elementSize = 4;

	/**
	 * Number of element slots.
	 */
	public int capacity = 16;

	/**
	 * Flat storage array.
	 */
	public int[] buffer = new int[64];

	/**
	 * Peek at an element by index relative to the head. Does not advance the head.
	 *
	 * @param out output array to receive the element
	 * @param i   element index from head
	 * @return true if the buffer is not empty
	 */
	public final boolean peek(int[] out, int i) {
		// The i argument is not checked against size(); an index past the tail returns stale slot
		// data.
		if (this.head != this.tail) {
			int offset = (this.head + i) % this.capacity;
			offset *= this.elementSize;
			SystemUtil.copy(this.buffer, offset, out, 0, this.elementSize);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Take an element by index relative to the head and close the gap it leaves.
	 *
	 * @param out output array to receive the element
	 * @param i   element index from head
	 * @return true if the buffer is not empty
	 */
	public final boolean poll(int[] out, int i) {
		if (this.head != this.tail) {
			int slot = (this.head + i) % this.capacity;
			SystemUtil.copy(this.buffer, slot * this.elementSize, out, 0, this.elementSize);
			if (slot < this.tail) {
				// Slots after it, up to the tail, move down one.
				SystemUtil.copy(this.buffer, (slot + 1) * this.elementSize, this.buffer,
						slot * this.elementSize, (this.tail - slot - 1) * this.elementSize);
				this.tail--;
			} else {
				// Slots from the head up to it move up one.
				SystemUtil.copy(this.buffer, this.head * this.elementSize, this.buffer,
						(this.head + 1) * this.elementSize, (slot - this.head) * this.elementSize);
				this.head = (this.head + 1) % this.capacity;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Push an element onto the buffer. If full, the push is rejected.
	 *
	 * @param in  input element array
	 * @return true if pushed, false if buffer full
	 */
	public final boolean push(int[] in) {
		// One slot is always left empty so that full and empty differ: 16 slots hold at most 15
		// elements.
		int nextTail = (this.tail + 1) % this.capacity;
		if (this.head != nextTail) {
			// Writes to the tail slot before advancing it.
			SystemUtil.copy(in, 0, this.buffer, this.tail * this.elementSize,
					this.elementSize);
			this.tail = nextTail;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Return the number of elements in the buffer.
	 *
	 * @return size
	 */
	public final int size() {
		// Adding capacity keeps the value non-negative when the tail has wrapped before the head.
		return (this.tail - this.head + this.capacity) % this.capacity;
	}

	public final String toString() {
		return super.toString();
	}

}
