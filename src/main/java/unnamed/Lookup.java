package unnamed;

/**
 * Speed tables of the creatures: speeds holds move speeds in pixels per tick, frameDelays the
 * ticks an animation frame lasts.
 */
final class Lookup {
    /**
     * Entries 4 to 7 all move 16 pixels, one whole tile, each tick.
     */
    static byte[] speeds = {1, 2, 4, 8, 16, 16, 16, 16};
    static byte[] frameDelays = {1, 2, 3, 4, 6, 8, 10, 12};
}
