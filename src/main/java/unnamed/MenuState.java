package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu of several levels, each a list of items (Pair, Card or Unit): mode is the level shown and
 * depth how many levels are entered. selections is the cursor path, with a placeholder for level 0
 * and the cursor of the shown level on top. A confirmed item whose next level is not 0 (a Pair's
 * count; 4 after a card) opens that level on the following call, unless step is cleared first.
 */
public final class MenuState {
    private static final int ROWS = 5;
    public int mode;
    public int depth;
    public int cursor;
    public int step;
    public Object selected;
    public IntList selections = new IntList(8);
    public boolean showDetails;
    /** Top of the rows when draw is given no y. */
    public int defaultY;
    private final Vector[] levels;
    /** The level shown at each depth. */
    private final IntList path = new IntList(8);

    public MenuState(Vector[] levels) {
        this.levels = levels;
        reset();
    }

    /** Back to the first level. */
    public void reset() {
        mode = 1;
        depth = 1;
        step = 0;
        showDetails = false;
        // Both lists hold two entries: the level 0 placeholder and level 1, with cursor 0.
        selections.size = 0;
        selections.add(0);
        selections.add(0);
        path.size = 0;
        path.add(0);
        path.add(1);
        setCursor(0);
    }

    private void setCursor(int index) {
        cursor = index;
        // The top of selections mirrors the cursor, so getValue(0) is always the shown cursor.
        selections.data[selections.size - 1] = index;
        Vector items = levels[mode];
        // selected is null for an empty level or a cursor past the end; handleInput then ignores
        // confirm.
        selected = items != null && index < items.size() ? items.elementAt(index) : null;
    }

    /**
     * Up and down move, fire or the left soft key confirms, the right soft key goes a level back.
     * Returns 0 for nothing, 1 moved, 2 confirmed, 3 back.
     */
    public int handleInput() {
        // A pending step opens its level on the call after the confirm. The caller can read
        // selected, or clear step, in between.
        if (step != 0) {
            mode = step;
            step = 0;
            depth++;
            path.add(mode);
            selections.add(0);
            setCursor(0);
            return 1;
        }
        if (Keys.isPressed(0, true)) {
            move(-1);
            return 1;
        }
        if (Keys.isPressed(2, true)) {
            move(1);
            return 1;
        }
        if ((Keys.isPressed(4, true) || Keys.isPressed(5, true)) && selected != null) {
            // A Pair opens the level its count names, a Card opens level 4, and anything else (a
            // Unit) opens nothing.
            step = selected instanceof Pair ? ((Pair) selected).count : selected instanceof Card ? 4 : 0;
            return 2;
        }
        // Back does nothing at depth 1, so the placeholder entries are never removed.
        if (Keys.isPressed(6, true) && depth > 1) {
            depth--;
            path.size--;
            selections.size--;
            mode = path.data[path.size - 1];
            // Restores the cursor the level had when it was left.
            setCursor(selections.data[selections.size - 1]);
            return 3;
        }
        return 0;
    }

    /** Moves the cursor, wrapping at both ends. */
    public void move(int dir) {
        int n = getItemCount();
        if (n > 0) {
            // Wraps at both ends. For example, cursor 0, dir -1 and 5 items gives 4.
            setCursor((cursor + dir + n) % n);
        }
    }

    /** The cursor k levels up. */
    public int getValue(int k) {
        return selections.data[selections.size - 1 - k];
    }

    /** The item chosen k levels up. */
    public Object getItem(int k) {
        // path and selections have the same depth, so index k in both names the same level.
        return levels[path.data[path.size - 1 - k]].elementAt(getValue(k));
    }

    public int getItemCount() {
        return levels[mode] == null ? 0 : levels[mode].size();
    }

    /** Room kept at the right of a card row for its count or cost. */
    public int getLabelWidth() {
        return 36;
    }

    public void drawCard(Graphics g, Card card, int level, int x, int y, int width) {
        BaseScreen.drawString(g, card.name, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The shown level's rows, 20 pixels each, at (x, y), or from defaultY when y is -1, the row under
     * the cursor (all rows with showDetails) marked. The callback may draw the list, a row or a text
     * itself.
     */
    public void draw(Callback callback, Graphics g, int x, int y) {
        Vector items = levels[mode];
        // When drawList returns true, the callback has drawn the whole list.
        if (items == null || callback.drawList(g, items)) {
            showDetails = false;
            return;
        }
        if (y == -1) {
            y = defaultY;
        }
        // Shows 5 rows centred on the cursor, kept within the list. For example, with 12 items and
        // cursor 10 the rows are 7 to 11.
        int first = Math.max(0, Math.min(cursor - ROWS / 2, items.size() - ROWS));
        int rows = Math.min(ROWS, items.size());
        GameConfig.drawPanel(g, x, y - 2, 180, rows * 20 + 4, GameConfig.panelColor);
        for (int row = 0; row < rows; row++) {
            int i = first + row;
            int rowY = y + row * 20;
            // showDetails marks every row. It is cleared after each draw, so it must be set again
            // before every draw that needs it.
            if (i == cursor || showDetails) {
                g.setColor(GameConfig.highlightColor);
                g.drawRect(x + 1, rowY, 177, 19);
            }
            g.setColor(GameConfig.normalColor);
            Object item = items.elementAt(i);
            if (!callback.drawItem(g, i, item, x, rowY)) {
                String text = item instanceof Unit ? ((Unit) item).name : item instanceof Card ? ((Card) item).name
                        : String.valueOf(((Pair) item).value);
                if (!callback.drawText(g, text)) {
                    BaseScreen.drawString(g, text, x + 4, rowY + 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        showDetails = false;
    }
}
