package unnamed;

/**
 * Key state read by the screens each tick: 0 up, 1 right, 2 down, 3 left, 4 fire, 5 left soft key,
 * 6 right soft key.
 */
final class Keys {
    private static final boolean[] pressed = new boolean[7];

    static void reset() {
        for (int i = 0; i < pressed.length; i++) {
            pressed[i] = false;
        }
    }

    static void setKey(boolean down, int index) {
        // Indexes outside 0 to 6 are ignored.
        if (index >= 0 && index < pressed.length) {
            pressed[index] = down;
        }
    }

    /** With consume set, a press is reported once. */
    static boolean isPressed(int index, boolean consume) {
        // index must be 0 to 6; unlike setKey, nothing checks it here.
        boolean down = pressed[index];
        if (consume) {
            // The flag stays clear until setKey sets it again, so a held key counts once.
            pressed[index] = false;
        }
        return down;
    }
}
