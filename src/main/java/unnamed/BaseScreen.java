package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game canvas: ScriptRunner is the one registered with the canvas, and it switches
 * between its own states (title, menu, shop, battle, map), which are screens too.
 */
public abstract class BaseScreen {
    public GameCanvas canvas;
    public byte slot;
    public boolean enabled = true;

    public abstract void enter();

    public abstract void leave();

    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void keyPressed(int key);

    /**
     * Optional hooks; the base versions do nothing.
     */
    public void keyReleased(int key) {
    }

    public void onHide() {
    }

    public void onShow() {
    }

    /**
     * The base screen draws nothing here and returns false.
     */
    public boolean drawLoading(Graphics g) {
        return false;
    }

    /**
     * The game action of a key depends on the device's key mapping.
     */
    protected final int getKeyAction(int key) {
        return canvas.getGameAction(key);
    }

    /**
     * Maps a raw key to its Keys index: 0 up, 1 right, 2 down, 3 left, 4 fire, 5 left soft key, 6
     * right soft key, -1 for any other key.
     */
    protected final int keyCode(int key) {
        switch (canvas.getGameAction(key)) {
            case Canvas.UP:
                return 0;
            case Canvas.RIGHT:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 3;
            case Canvas.FIRE:
                return 4;
            case -6:
                return 5;
            case -7:
                return 6;
            default:
                return -1;
        }
    }

    /**
     * Measured with GameCanvas.smallFont, while drawString uses the Graphics' current font, so
     * widths match only when that font is set.
     */
    public static int stringWidth(String s) {
        return GameCanvas.smallFont.stringWidth(s);
    }

    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.drawString(s, x, y, anchor);
    }
}
