package unnamed;

/**
 * Per-sprite slot; id -1 and a null sheet mark it unused.
 */
final class SpriteSlot {
    public int[] params = new int[10];
    public int counter;
    public int id;
    public int type;
    public Sprite sheet;

    public SpriteSlot(GameContext gc) {
        for (int i = 0; i < params.length; ++i) {
            params[i] = 0;
        }
        counter = 0;
        id = -1;
        type = 0;
        sheet = null;
    }
}
