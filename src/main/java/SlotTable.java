/**
 * Holds 17 slots, created once by the constructor and reused. resetSlots only clears their used
 * flags.
 */
public final class SlotTable implements Renderable {
    public static Slot[] slots;

    SlotTable() {
        slots = new Slot[17];
        for (int index = 0; index < 17; index++) {
            slots[index] = new Slot();
        }
    }

    public static void resetSlots() {
        for (int index = 0; index < 17; index++) {
            slots[index].used = false;
        }
    }

    /**
     * Tests a point against the bounding rectangle of the slot for
     * <code>zone</code>.
     * <p>
     * Zone indices 13 and above are mapped down by 5.
     *
     * @param x    test x-coordinate in screen pixels
     * @param y    test y-coordinate in screen pixels
     * @param zone slot index
     * @return {@code true} if the slot is used and (x,y) is outside its
     *         rectangle or its zone differs; {@code false} if the slot is
     *         empty or the point lies inside it
     */
    public static boolean isInZone(int x, int y, int zone) {
        // Zones 13 and up share slots 8 onward, so zone 14 reads slot 9.
        int z = zone >= 13 ? zone - 5 : zone;
        if (slots[z].used) {
            Slot s = slots[z];
            if (!(s.used
                    && PixelBuffer.inRect(s.bounds, x, y)
                    && s.zone == z)) {
                return true;
            }
            return false;
        }
        return false;
    }
}
