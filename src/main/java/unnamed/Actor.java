package unnamed;

/**
 * How a creature moves on the map; this base action keeps it still. The map calls advance for
 * every creature each frame.
 */
public class Actor {
    /** Tile steps of the directions 0 up, 1 right, 2 down, 3 left. */
    static final int[] DX = {0, 1, 0, -1};
    static final int[] DY = {-1, 0, 1, 0};
    public ScriptRunner runner;

    public Actor(ScriptRunner runner) {
        this.runner = runner;
    }

    /** Registers the creature on its tile: the block map then holds its id + 10, unless it is free. */
    public void attach(Creature c) {
        attach(c, c.pixelX >> 4, c.pixelY >> 4);
    }

    /** Registers the creature on tile (x, y): the one it stands on, or the one a step starts into. */
    void attach(Creature c, int x, int y) {
        c.animStart = (short) x;
        c.animEnd = (short) y;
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

    /** The block value of the tile next to the creature in direction dir, -1 off the map. */
    static int tileAhead(Creature c, int dir) {
        int x = c.animStart + DX[dir];
        int y = c.animEnd + DY[dir];
        return x < 0 || y < 0 || x >= c.frameX || y >= c.frameY ? -1 : c.tiles[y * c.frameX + x];
    }

    /**
     * One frame of movement. On a tile with no steps left the creature first steps back if
     * "backward" asked it, else runs its script and plans its next steps. stepY is the direction, 4
     * waits; stepX counts the tiles (or, waiting, the time of a tile's walk). Returns false when the
     * creature did not move.
     */
    public boolean advance(Creature c) {
        boolean aligned = (c.pixelX & 15) == 0 && (c.pixelY & 15) == 0;
        if (aligned && c.stepX <= 0) {
            if (c.flipped) {
                c.flipped = false;
                c.stepY = (byte) ((c.frameSet + 2) & 3);
                c.stepX = 1;
                c.setVariant((byte) 1);
            } else {
                runScript(c);
                if (c.stepX <= 0) {
                    stepMove(c);
                }
            }
            if (c.stepX <= 0) {
                return false;
            }
        }
        if (c.stepY == 4) {
            if (++c.health >= 16 / Math.max(1, c.direction)) {
                c.health = 0;
                c.stepX--;
            }
            return true;
        }
        if (aligned && !checkStep(c, tileAhead(c, c.stepY))) {
            c.stepX = 0;
            return false;
        }
        if (aligned) {
            // the tile ahead is taken as the step starts, so no other walker can step into it too
            c.writeTile();
            attach(c, c.animStart + DX[c.stepY], c.animEnd + DY[c.stepY]);
        }
        int moved = Math.abs(DX[c.stepY] != 0 ? c.pixelX & 15 : c.pixelY & 15);
        int step = Math.min(c.direction, DX[c.stepY] + DY[c.stepY] > 0 ? 16 - moved : moved == 0 ? 16 : moved);
        c.pixelX += DX[c.stepY] * step;
        c.pixelY += DY[c.stepY] * step;
        if ((c.pixelX & 15) == 0 && (c.pixelY & 15) == 0) {
            c.stepX--;
        }
        return true;
    }
}
