package unnamed;

/**
 * How a creature moves on the map; this base action keeps it still. The map calls advance for
 * every creature each frame.
 */
public class Actor {
    public ScriptRunner runner;

    public Actor(ScriptRunner runner) {
        this.runner = runner;
    }

    /** Registers the creature on its tile: the block map then holds its id + 10, unless it is free. */
    public void attach(Creature c) {
        c.animStart = (short) (c.pixelX >> 4);
        c.animEnd = (short) (c.pixelY >> 4);
        int index = c.animEnd * c.frameX + c.animStart;
        c.maxHealth = c.tiles[index];
        if (!c.blocked) {
            c.tiles[index] = (byte) (c.typeId + 10);
        }
    }

    /** Whether the creature may enter a tile with block value v (-1 = off the map). */
    public boolean checkStep(Creature c, int v) {
        return v == 0;
    }

    public void runScript(Creature c) {
    }

    public void stepMove(Creature c) {
    }

    /** One frame of movement; false when the creature did not move. */
    public boolean advance(Creature c) {
        return false;
    }
}
