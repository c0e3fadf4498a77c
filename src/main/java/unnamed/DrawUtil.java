package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing helpers: scrollbar arrows, image regions and see-through overlays.
 */
final class DrawUtil {

    /** A filled triangle in the current colour with its tip at (x, y): dir 1 points up, 2 down. */
    static void drawArrow(Graphics g, int x, int y, int w, int h, int dir) {
        // Any dir but 1 points down.
        int base = dir == 1 ? y + h : y - h;
        g.fillTriangle(x, y, x - w / 2, base, x + w / 2, base);
    }

    static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
        drawRegion(g, image, x, y, srcX, srcY, w, h, Sprite.TRANS_NONE);
    }

    static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        g.drawRegion(image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static Image overlayRow;
    private static int overlayColor;

    /** Covers the area with the current colour at level/16 opacity, one see-through row at a time. */
    static void fillOverlay(Graphics g, int x, int y, int w, int h, int level) {
        // Opacity is level * 16 clamped to 0..255: level 8 gives 128, about half; level 16 or more
        // is opaque.
        int argb = Math.max(0, Math.min(255, level * 16)) << 24 | (g.getColor() & 0xFFFFFF);
        // The row is rebuilt only for a new colour or a wider area, and is at least 240 pixels,
        // the screen width, so full-screen overlays reuse it.
        if (overlayRow == null || overlayRow.getWidth() < w || overlayColor != argb) {
            int[] row = new int[Math.max(w, 240)];
            for (int i = 0; i < row.length; i++) {
                row[i] = argb;
            }
            overlayRow = Image.createRGBImage(row, row.length, 1, true);
            overlayColor = argb;
        }
        for (int i = 0; i < h; i++) {
            g.drawRegion(overlayRow, 0, 0, w, 1, Sprite.TRANS_NONE, x, y + i, Graphics.TOP | Graphics.LEFT);
        }
    }
}
