package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The shop (state 2), entered by "shop", over the map: with customStock it sells the cards listed
 * by "shop,0,id,...", each for its price in gold; otherwise it buys the player's items for half
 * their price. The script waits while it is open; the right soft key goes back to the map.
 */
public final class ShopScreen extends BaseScreen {
    private static final short[] ITEM_KINDS = {0, 1, 2, 3, 4, 5, 6};
    /**
     * Static, so it holds for every shop until changed; enter reads it.
     */
    public static boolean customStock;
    public Vector cards = new Vector();
    private int cursor;

    public void enter() {
        // Keeps the script waiting while open; only the right soft key path lowers it again.
        canvas.scriptRunner.loadDepth++;
        cursor = 0;
        if (!customStock) {
            // With customStock, cards are left as they were filled before entering.
            ResourceManager.dealCards(ITEM_KINDS, cards, 0);
        }
    }

    public void leave() {
    }

    public void update() {
        ScriptRunner runner = canvas.scriptRunner;
        // Keys are ignored while a message is showing.
        if (!runner.messageBox.isIdle()) {
            return;
        }
        if (Keys.isPressed(6, true)) {
            runner.loadDepth--;
            runner.setState(4, 0);
            return;
        }
        int n = cards.size();
        if (n == 0) {
            return;
        }
        if (Keys.isPressed(0, true)) {
            // Adding n - 1 avoids a negative remainder: cursor 0 of 5 rows goes to 4.
            cursor = (cursor + n - 1) % n;
        }
        if (Keys.isPressed(2, true)) {
            cursor = (cursor + 1) % n;
        }
        if (!Keys.isPressed(4, true) && !Keys.isPressed(5, true)) {
            return;
        }
        Card card = (Card) cards.elementAt(cursor);
        if (!customStock) {
            // Integer halving: a price of 15 sells for 7.
            runner.gold += card.price / 2;
            ResourceManager.addItem(card.cardId, -1);
            // The list is rebuilt because the sold card may drop out, then the cursor is clamped
            // to the new last row, or 0 when empty.
            ResourceManager.dealCards(ITEM_KINDS, cards, 0);
            cursor = Math.min(cursor, Math.max(0, cards.size() - 1));
            runner.showMessage(-1, "卖出了" + card.name, null, true);
        } else if (runner.gold >= card.price) {
            runner.gold -= card.price;
            ResourceManager.addItem(card.cardId, 1);
            runner.showMessage(-1, "买下了" + card.name, null, true);
        } else {
            runner.showMessage(-1, "金钱不足", null, true);
        }
    }

    /** The map, then the list: name, price (or what it sells for) and how many are owned. */
    public void render(Graphics g) {
        canvas.mapScene.render(g);
        // At least one row so the panel keeps its size when the list is empty.
        int rows = Math.max(1, cards.size());
        GameConfig.drawPanel(g, 10, 40, 220, 56 + rows * 20, GameConfig.panelColor);
        g.setColor(GameConfig.highlightColor);
        drawString(g, customStock ? "商店" : "出售", 120, 44, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < cards.size(); i++) {
            Card card = (Card) cards.elementAt(i);
            int y = 66 + i * 20;
            g.setColor(i == cursor ? GameConfig.highlightColor : GameConfig.normalColor);
            drawString(g, (i == cursor ? "> " : "  ") + card.name, 16, y, Graphics.TOP | Graphics.LEFT);
            drawString(g, (customStock ? card.price : card.price / 2) + "  ×" + card.count, 222, y, Graphics.TOP | Graphics.RIGHT);
        }
        g.setColor(GameConfig.normalColor);
        drawString(g, "金钱：" + canvas.scriptRunner.gold, 222, 72 + rows * 20, Graphics.TOP | Graphics.RIGHT);
    }

    public void keyPressed(int key) {
    }
}
