package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game menu (state 1), opened from the map.
 */
public final class MenuScreen extends BaseScreen {

    public void enter() {
    }

    public void leave() {
    }

    public void update() {
    }

    public void render(Graphics g) {
    }

    public void keyPressed(int key) {
    }
}
