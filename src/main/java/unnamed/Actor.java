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
        // Tiles are 16 pixels: pixel 37 lies on tile 2.
        attach(c, c.pixelX >> 4, c.pixelY >> 4);
    }

    /** Registers the creature on tile (x, y): the one it stands on, or the one a step starts into. */
    void attach(Creature c, int x, int y) {
        c.tileX = (short) x;
        c.tileY = (short) y;
        int index = c.tileY * c.mapWidth + c.tileX;
        // Keeps the value the tile held before this creature marked it.
        c.blockValue = c.blockMap[index];
        if (!c.blocking) {
            // Stored as a byte, so ids above 117 wrap to negative values.
            c.blockMap[index] = (byte) (c.id + 10);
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
        int x = c.tileX + DX[dir];
        int y = c.tileY + DY[dir];
        return x < 0 || y < 0 || x >= c.mapWidth || y >= c.mapHeight ? -1 : c.blockMap[y * c.mapWidth + x];
    }

    /**
     * One frame of movement. On a tile with no steps left the creature first steps back if
     * "backward" asked it, else runs its script and plans its next steps. Direction 4 waits;
     * distance counts the tiles (or, waiting, the time of a tile's walk). Returns false when the
     * creature did not move.
     */
    public boolean advance(Creature c) {
        // Plans and step checks happen only on a tile corner; between tiles a started step always
        // runs on to the next edge.
        boolean aligned = (c.pixelX & 15) == 0 && (c.pixelY & 15) == 0;
        if (aligned && c.distance <= 0) {
            if (c.backward) {
                c.backward = false;
                // Adding 2 and keeping two bits turns the creature around: 1 right becomes 3 left,
                // 3 becomes 1.
                c.direction = (byte) ((c.facing + 2) & 3);
                c.distance = 1;
                c.setVariant((byte) 1);
            } else {
                runScript(c);
                if (c.distance <= 0) {
                    stepMove(c);
                }
            }
            if (c.distance <= 0) {
                return false;
            }
        }
        if (c.direction == 4) {
            // A wait lasts 16/speed frames, as long as a tile's walk: speed 4 waits 4 frames;
            // speed 0 or less counts as 1, so 16 frames.
            if (++c.waitTicks >= 16 / Math.max(1, c.speed)) {
                c.waitTicks = 0;
                c.distance--;
            }
            return true;
        }
        if (aligned && !checkStep(c, tileAhead(c, c.direction))) {
            c.distance = 0;
            return false;
        }
        if (aligned) {
            // the tile ahead is taken as the step starts, so no other walker can step into it too
            c.detach();
            attach(c, c.tileX + DX[c.direction], c.tileY + DY[c.direction]);
        }
        int moved = Math.abs(DX[c.direction] != 0 ? c.pixelX & 15 : c.pixelY & 15);
        // Forward steps stop at the next tile edge (16 minus the offset); backward ones stop at
        // the current edge, where an offset of 0 means a whole tile. Speed 6 going left from x 32
        // moves 6 to 26, then 6 to 20, then 4 to 16.
        int step = Math.min(c.speed, DX[c.direction] + DY[c.direction] > 0 ? 16 - moved : moved == 0 ? 16 : moved);
        c.pixelX += DX[c.direction] * step;
        c.pixelY += DY[c.direction] * step;
        // The distance drops only once the creature lands on a tile edge.
        if ((c.pixelX & 15) == 0 && (c.pixelY & 15) == 0) {
            c.distance--;
        }
        return true;
    }
}
