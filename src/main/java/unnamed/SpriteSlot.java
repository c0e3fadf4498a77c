package unnamed;

/**
 * Per-sprite slot; index -1 and a null sprite mark it unused.
 */
final class SpriteSlot {
    public int[] values = new int[10];
    public int count;
    public int index;
    public int flags;
    public Sprite sprite;

    public SpriteSlot(GameContext gc) {
        for (int i = 0; i < values.length; ++i) {
            values[i] = 0;
        }
        count = 0;
        index = -1;
        flags = 0;
        sprite = null;
    }
}
