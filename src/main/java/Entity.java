/** One pooled game object: a unit, an effect or a popup, linked into an EntityPool list. */
public final class Entity {
    public int[] intData = new int[10];
    public float[] position = new float[2];
    public float[] velocity = new float[2];
    public int age;
    public int lifetime;
    public int group;
    public int state;
    public Object userData;
    public int index = -1;
    int list = -1;
    Entity next;
    Entity prev;

    public Entity() {
    }
}
