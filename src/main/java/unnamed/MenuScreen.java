package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game menu (state 1), opened from the map with the left soft key: "存档" saves to record 4
 * where the scene allows it and tells the result, "返回" (or the right soft key) goes back to the
 * map.
 */
public final class MenuScreen extends BaseScreen {
    private static final String[] ITEMS = {"存档", "返回"};
    private int cursor;

    public void enter() {
        cursor = 0;
    }

    public void leave() {
    }

    public void update() {
        ScriptRunner runner = canvas.scriptRunner;
        // While a message is shown, the menu leaves the keys to it.
        if (!runner.messageBox.isIdle()) {
            return;
        }
        // There are only two items, so either arrow toggles the cursor.
        if (Keys.isPressed(0, true) || Keys.isPressed(2, true)) {
            cursor = 1 - cursor;
        }
        // The right soft key selects "返回" and acts at once.
        if (Keys.isPressed(6, true)) {
            cursor = 1;
        } else if (!Keys.isPressed(4, true) && !Keys.isPressed(5, true)) {
            return;
        }
        if (cursor == 0) {
            // The menu stays open and shows whether the save worked.
            runner.showMessage(-1, runner.saveGame(4, false) ? "存档成功" : "这里不能存档", null, true);
        } else {
            runner.setState(4, 0);
        }
    }

    public void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        GameConfig.drawPanel(g, 60, 100, 120, 30 + ITEMS.length * 24, GameConfig.panelColor);
        g.setColor(GameConfig.highlightColor);
        drawString(g, "菜单", 120, 106, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < ITEMS.length; i++) {
            g.setColor(i == cursor ? GameConfig.highlightColor : GameConfig.normalColor);
            drawString(g, (i == cursor ? "> " : "") + ITEMS[i], 120, 130 + i * 24, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void keyPressed(int key) {
    }
}
