package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu of several levels, each a list: mode is the level shown, selections the cursor path.
 */
public final class MenuState {
    public int mode;
    public int depth;
    public int cursor;
    public int step;
    public Object selected;
    public IntList selections = new IntList(8);
    public boolean showDetails;
    public int offsetX;
    private final Vector[] levels;

    public MenuState(Vector[] levels) {
        this.levels = levels;
        reset();
    }

    public void reset() {
        mode = 1;
        depth = 1;
        cursor = 0;
        step = 0;
        showDetails = false;
        selections.size = 0;
        selections.add(0);
        selections.add(0);
        selected = null;
    }

    public int handleInput() {
        return 0;
    }

    public void move(int dir) {
    }

    public int getValue(int k) {
        return selections.data[selections.size - 1 - k];
    }

    public Object getItem(int k) {
        return null;
    }

    public int getItemCount() {
        return levels[mode] == null ? 0 : levels[mode].size();
    }

    public int getLabelWidth() {
        return 0;
    }

    public void drawCard(Graphics g, Card card, int level, int x, int y, int width) {
    }

    public void draw(Callback callback, Graphics g, int x, int y) {
    }
}
