package unnamed;

/**
 * A unit template from the event data: frames[0] is the portrait id.
 */
public final class SpriteData {
    /**
     * Unit reads entries 1 to 10 as its class and base stats.
     */
    public short[] frames;

    SpriteData(short[] frames) {
        this.frames = frames;
    }
}
