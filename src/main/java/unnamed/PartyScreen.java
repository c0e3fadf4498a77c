package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The shop (state 2), entered by "shop": with customParty it sells the listed cards, otherwise it
 * buys the player's items.
 */
public final class PartyScreen extends BaseScreen {
    public static boolean customParty;
    public Vector cards = new Vector();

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
