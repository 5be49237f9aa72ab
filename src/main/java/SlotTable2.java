public final class SlotTable2 implements Handler
{

    public static IntBits[] slots;

    SlotTable2()
    {
        slots = new IntBits[17];

        for (int i = 0; i < 17; i++)
        {
            slots[i] = new IntBits();
        }
    }

    public static void resetSlots()
    {
        for (int i = 0; i < 17; i++)
        {
            slots[i].active = false;
        }
    }

    /**
     * Slots 13 and above are folded down by 5. An active slot whose hitbox holds the point and
     * whose type equals the slot returns false.
     */
    public static boolean isOutsideSlot(int x, int y, int slot)
    {
        if (slot >= 13)
        {
            slot -= 5;
        }

        if (slots[slot].active)
        {
            IntBits bits = slots[slot];

            if ((bits.active && Hitbox.contains(bits.bounds, x, y) && bits.type == slot))
            {
                return false;
            }

            return true;
        }

        return false;
    }
}
