/**
 * Holds an enabled flag, an x, y, width, height box and a 2D velocity. contains treats the box as
 * half-open: the left and top edges are inside, the right and bottom edges are not.
 */
public final class Hitbox {
    public boolean enabled;

    public int[] bounds;

    public float[] velocity;

    public Hitbox() {
        bounds = new int[4];
        velocity = new float[2];
    }

    public static boolean contains(int[] box, int px, int py) {
        return px >= box[0] && py >= box[1] && px < box[0] + box[2] && py < box[1] + box[3];
    }
}
