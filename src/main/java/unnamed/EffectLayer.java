package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One full-screen effect at a time: scene and battle transitions, timed effects and the item list
 * window. A running effect holds the script (loadDepth) until it ends.
 */
final class EffectLayer {
    /** Layout of the list window: [0] custom, [1] rows, [2..5] x, y, w, h (-1 = default). */
    static int[] settings = {0, 5, -1, -1, -1, -1};

    private final GameCanvas canvas;
    private int type = -1;
    private int frame;

    EffectLayer(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void start(int type, int a, int b, String[] cmd) {
        if (this.type != -1) {
            canvas.scriptRunner.loadDepth--;
        }
        this.type = type;
        frame = 0;
        canvas.scriptRunner.loadDepth++;
    }

    public void update() {
        if (type != -1 && ++frame >= 10) {
            type = -1;
            canvas.scriptRunner.loadDepth--;
        }
    }

    public void draw(Graphics g) {
    }
}
