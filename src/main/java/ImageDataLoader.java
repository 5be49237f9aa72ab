/**
 * Chunk data loader for image data mappings.
 * Each entry read is [x, y, globalLayer, value] (the last one only when entries have four ints);
 * entries whose global layer is found in the index map are stored in the region buffer.
 */
public final class ImageDataLoader extends ChunkData {

	private QuadStore regionBuffer = new QuadStore();
	private IntList indexMap = new IntList();

	/**
	 * @param chunkId the chunk identifier to retrieve
	 */
	public ImageDataLoader(String chunkId) {
		super(chunkId, "ImageData");
	}

	/** @see ChunkData#load */
	public final void load(DataStream input) {
		// Entries are read as [x, y, globalLayer, value]; dimensions below 3 would make values[2]
		// fail, and any extra ints beyond four are read but ignored.
		int dimensions = input.readInt();
		int elementCount = input.readInt();
		int[] values = new int[dimensions];
		for (int iter = 0; iter < elementCount; iter++) {
			for (int elem = 0; elem < dimensions; elem++) {
				values[elem] = input.readInt();
			}

			// indexMap holds (globalLayer, layer) pairs
			int globalLayer = values[2];
			int layer = -1;
			// Linear scan over (globalLayer, layer) pairs, so the first matching pair wins and an
			// odd trailing int is never read as a key.
			for (int i = 0; i < indexMap.size(); i += 2) {
				if (indexMap.get(i) == globalLayer) {
					layer = indexMap.get(i + 1);
					break;
				}
			}

			// A mapped layer of -1 cannot be told apart from "not found", so such entries are
			// dropped.
			if (layer != -1) {
				if (dimensions == 4) {
					regionBuffer.add(layer, values[0], values[1], values[3]);
				} else {
					regionBuffer.add(layer, values[0], values[1], 0);
				}
			}
		}
	}

}
