package unnamed;

/**
 * Speed tables of the creatures: directions holds move speeds in pixels per tick, baseFrames the
 * ticks an animation frame lasts.
 */
final class Lookup {
    static byte[] directions = {1, 2, 4, 8, 16, 16, 16, 16};
    static byte[] baseFrames = {1, 2, 3, 4, 6, 8, 10, 12};
}
