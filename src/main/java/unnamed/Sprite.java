/*
 * Cuts one image into a grid of equal frames and draws any one of them with its top-left corner at
 * a given point; draw always shows frame 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into frames of equal size, numbered row by row from 0.
 */
public final class Sprite {
    public Image image;
    private final int frameWidth;
    private final int frameHeight;
    private final int columns;

    Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // At least 1, so drawFrame's modulo and division never divide by zero when the image is
        // narrower than a frame.
        this.columns = Math.max(1, image.getWidth() / frameWidth);
    }

    public int getWidth() {
        return frameWidth;
    }

    public int getHeight() {
        return frameHeight;
    }

    public void draw(Graphics g, int x, int y) {
        drawFrame(g, 0, x, y);
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        // Frame 4 with 3 columns takes column 1, row 1: source x frameWidth, y frameHeight.
        g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight,
                javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
