/**
 * Node with a name and ChunkData children. findByName returns the first non-null child whose name
 * equals the string, or null, including when children is null. distanceSquared returns dx*dx +
 * dy*dy for two x,y pairs.
 */
public final class NamedAsset {
	public String name;
	public ChunkData[] children;

	public static int distanceSquared(int[] a, int[] b) {
		int dx = a[0] - b[0];
		int dy = a[1] - b[1];
		return dx * dx + dy * dy;
	}

	public NamedAsset() {
	}

	public NamedAsset(String name) {
		super();
		this.name = name;
	}

	public final ChunkData findByName(String childName) {
		int length = this.children != null ? this.children.length : 0;

		for (int index = 0; index < length; ++index) {
			if (this.children[index] != null && this.children[index].name.equals(childName)) {
				return this.children[index];
			}
		}

		return null;
	}
}
