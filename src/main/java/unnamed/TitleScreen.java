/*
 * Runs the title menu: each update moves a wrapping cursor over six entries and, on a choice,
 * either queues script commands on the ScriptRunner, opens a help or about menu, flips the mute
 * flag or shuts down. Input is ignored while a message is showing. Drawing shows the background,
 * logo and entries, with an animated pointer beside the chosen one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The title screen (state 0): new game, continue, help, about, sound on/off and exit, moved with
 * up/down and chosen with fire or the left soft key.
 */
public final class TitleScreen extends BaseScreen {
    private static final String[] ITEMS = {"新游戏", "继续游戏", "帮助", "关于", "音效：", "退出"};
    private int cursor;
    private int tick;

    public void enter() {
        cursor = 0;
    }

    public void leave() {
    }

    public void update() {
        tick++;
        ScriptRunner runner = canvas.scriptRunner;
        // Keys neither move the cursor nor choose while a message shows, such as the one continue
        // can raise.
        if (!runner.messageBox.isIdle()) {
            return;
        }
        if (Keys.isPressed(0, true)) {
            // Adding length - 1 wraps from entry 0 up to entry 5 without a negative modulo.
            cursor = (cursor + ITEMS.length - 1) % ITEMS.length;
        }
        if (Keys.isPressed(2, true)) {
            cursor = (cursor + 1) % ITEMS.length;
        }
        if (!Keys.isPressed(4, true) && !Keys.isPressed(5, true)) {
            return;
        }
        switch (cursor) {
            case 0:
                runner.enqueueCommands(new String[]{"trigger", "0"}, true);
                break;
            case 1:
                // '/' splits the commands and ',' their arguments: load slot 4, and when the
                // result is 0 show an info message instead.
                runner.enqueueCommands(GameConfig.parseScript("load,4/if,result==0/info,没有存档/end", '/', ','), true);
                break;
            case 2:
            case 3:
                // True opens help (cursor 2), false opens about (cursor 3).
                canvas.createMenu(cursor == 2);
                break;
            case 4:
                canvas.audio.setMuted(!canvas.audio.isMuted());
                break;
            default:
                runner.shutdown();
                break;
        }
    }

    public void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        Sprite background = ResourceManager.getSheet("system_14");
        if (background != null) {
            background.draw(g, 0, 0);
        }
        Sprite logo = ResourceManager.getSheet("system_15");
        if (logo != null) {
            logo.draw(g, (240 - logo.getWidth()) / 2, 40);
        }
        Sprite pointer = ResourceManager.getSheet("system_16");
        for (int i = 0; i < ITEMS.length; i++) {
            String item = ITEMS[i];
            if (i == 4) {
                // The sound entry gets its on or off word from the mute flag on every frame.
                item += canvas.audio.isMuted() ? "关" : "开";
            }
            int y = 160 + i * 24;
            g.setColor(i == cursor ? GameConfig.highlightColor : GameConfig.normalColor);
            drawString(g, item, 120, y, Graphics.TOP | Graphics.HCENTER);
            if (i == cursor && pointer != null) {
                // The pointer cycles frames 0, 1, 2, moving on every 3 ticks, and sits 4 pixels
                // left of the centred text.
                pointer.drawFrame(g, tick / 3 % 3, 120 - stringWidth(item) / 2 - pointer.getWidth() - 4, y);
            }
        }
    }

    public void keyPressed(int key) {
    }
}
