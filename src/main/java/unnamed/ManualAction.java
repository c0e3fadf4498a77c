package unnamed;

/**
 * The player's action: arrow keys walk, fire talks to the creature in front, and each new tile may
 * run a trigger or start a fight.
 */
public final class ManualAction extends Actor {

    public ManualAction(ScriptRunner runner) {
        super(runner);
    }

    /**
     * Called when the player stands on a tile with no step left. Keys are not read while a dialogue
     * or wait is open or the script is held (an effect, a scroll, a list window).
     */
    public void stepMove(Creature c) {
        MapScene scene = runner.canvas.mapScene;
        // A tile's trigger and encounter are checked once, when the player first stands on it.
        if (c.tileX != c.originX || c.tileY != c.originY) {
            // originX/Y is the last tile whose trigger and encounter were checked
            c.originX = c.tileX;
            c.originY = c.tileY;
            // A trigger that runs stops the player and skips the encounter check for this tile.
            if (runner.runTrigger(c.tileX, c.tileY)) {
                c.setVariant((byte) 0);
                return;
            }
            runner.checkEncounter();
        }
        if (!scene.active || runner.loadDepth > 0) {
            c.setVariant((byte) 0);
            return;
        }
        // Fire is consumed and checked before the arrows, so talking wins over walking.
        if (Keys.isPressed(4, true)) {
            int v = tileAhead(c, c.facing);
            // Values of 10 or more are creature events; the event faces back at the player. For
            // example, facing 1 (right) gives 3 (left).
            if (v >= 10) {
                runner.triggerEvent(v - 10, (c.facing + 2) & 3);
            }
            c.setVariant((byte) 0);
            return;
        }
        for (byte d = 0; d < 4; d++) {
            // Arrows are not consumed, so a held key keeps walking. When several are down, the
            // order is up, right, down, left.
            if (Keys.isPressed(d, false)) {
                c.direction = d;
                c.turn(d);
                c.distance = 1;
                c.setVariant((byte) 1);
                return;
            }
        }
        c.setVariant((byte) 0);
    }
}
