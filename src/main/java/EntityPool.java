/** Pool of Entity objects kept in numbered lists, each walked in creation order. */
public final class EntityPool {
    /**
     * Every entity ever made, indexed by its Entity.index; grows in steps of 64.
     */
    private static Entity[] entities = new Entity[0];
    /**
     * A stack of free indices. It is only replaced when freeCount is 0, so nothing on it is lost.
     */
    private static int[] free = new int[0];
    private static int freeCount;
    /**
     * First and last entity of each of the 8 lists; a null head means the list is empty.
     */
    private static Entity[] heads = new Entity[8];
    private static Entity[] tails = new Entity[8];

    public static Entity create(int group, int list) {
        if (freeCount == 0) {
            int size = entities.length;
            Entity[] grown = new Entity[size + 64];
            System.arraycopy(entities, 0, grown, 0, size);
            free = new int[size + 64];
            // Pushing from the highest index down makes the lowest index pop first. With an empty
            // pool, 63 down to 0 are pushed and entity 0 is handed out.
            for (int i = size + 63; i >= size; i--) {
                grown[i] = new Entity();
                grown[i].index = i;
                free[freeCount++] = i;
            }
            entities = grown;
        }
        Entity e = entities[free[--freeCount]];
        // A reused entity keeps the values it had before, because destroy clears only list and
        // userData.
        for (int i = 0; i < e.intData.length; i++) {
            e.intData[i] = 0;
        }
        e.position[0] = e.position[1] = 0.0F;
        e.velocity[0] = e.velocity[1] = 0.0F;
        e.age = 0;
        e.lifetime = 0;
        e.state = 0;
        e.userData = null;
        e.group = group;
        e.list = list;
        e.next = null;
        // Appending at the tail keeps each list in creation order.
        e.prev = tails[list];
        if (tails[list] != null) {
            tails[list].next = e;
        } else {
            heads[list] = e;
        }
        tails[list] = e;
        return e;
    }

    public static void destroy(int index) {
        Entity e = entities[index];
        // An entity already destroyed has list -1, so its index is not pushed onto the free stack
        // twice.
        if (e.list < 0) {
            return;
        }
        if (e.prev != null) {
            e.prev.next = e.next;
        } else {
            heads[e.list] = e.next;
        }
        if (e.next != null) {
            e.next.prev = e.prev;
        } else {
            tails[e.list] = e.prev;
        }
        e.list = -1;
        e.userData = null;
        free[freeCount++] = index;
    }

    public static Entity nextInList(Entity prev, int list) {
        return prev == null ? heads[list] : prev.next;
    }

    public static int countList(int list) {
        int count = 0;
        for (Entity e = heads[list]; e != null; e = e.next) {
            count++;
        }
        return count;
    }

    /** Destroys every entity of the list whose lifetime is set and has run out at clock now. */
    public static void expireEntities(int now, int list) {
        Entity next;
        for (Entity e = heads[list]; e != null; e = next) {
            // next is saved first, because destroy unlinks e and its index may be handed out
            // again.
            next = e.next;
            // A lifetime of 0 never expires. With age 100 and lifetime 500, the entity goes at now
            // 600.
            if (e.lifetime != 0 && now - e.age >= e.lifetime) {
                destroy(e.index);
            }
        }
    }

    public static void clearList(int list) {
        while (heads[list] != null) {
            // Each destroy moves the head on, so the loop ends once the list is empty.
            destroy(heads[list].index);
        }
    }
}
