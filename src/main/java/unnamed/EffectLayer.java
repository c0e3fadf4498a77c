package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One full-screen effect at a time, drawn over the current screen. A running effect holds the
 * script (loadDepth) until it ends; a timed one is drawn one frame more, so that its last picture
 * stays up while the next command (a new scene or battle) loads.
 * 0 closes onto (a, b), 1 opens from (a, b), 2 closes into a battle, 3 opens it, 4 fades out and in
 * over a frames, 5 moves the wide-screen bars to a pixels ("setwide"), 6 fades out, 7 tints the map
 * with GameConfig.effectParams (r, g, b) at a/16 ("salpha"), pulsing b times, 20 is the item list
 * window: title cmd[2], then item id and count pairs from cmd[3], closed with fire.
 */
final class EffectLayer {
    /** Layout of the list window: [0] 1 = custom, [1] rows, [2..5] x, y, w, h (-1 = default). */
    static int[] settings = {0, 5, -1, -1, -1, -1};
    private static final int FRAMES = 12;

    private final GameCanvas canvas;
    private int type = -1;
    private int frame;
    private int a;
    private int b;
    private String[] cmd;
    private boolean holding;
    private int wide;
    private int tint;
    private int tintLevel;
    private int listTop;

    EffectLayer(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void start(int type, int a, int b, String[] cmd) {
        // Drops the hold of a replaced effect first, so each running effect adds exactly one to
        // loadDepth.
        release();
        this.type = type;
        this.a = a;
        this.b = b;
        this.cmd = cmd;
        frame = 0;
        listTop = 0;
        if (type == 7) {
            int[] p = GameConfig.effectParams;
            // Packs r, g, b as 0xRRGGBB; each is expected in 0..255.
            tint = p[0] << 16 | p[1] << 8 | p[2];
            tintLevel = a;
            // Nothing here clears effectOn, so draw keeps tinting the map after this effect ends.
            canvas.mapScene.effectOn = true;
        }
        holding = true;
        canvas.scriptRunner.loadDepth++;
    }

    private void release() {
        if (holding) {
            holding = false;
            canvas.scriptRunner.loadDepth--;
        }
    }

    private void end() {
        release();
        type = -1;
    }

    private int duration() {
        switch (type) {
            case 4:
                return a;
            case 7:
                return FRAMES * Math.max(1, b);
            default:
                return FRAMES;
        }
    }

    public void update() {
        if (type == -1) {
            return;
        }
        frame++;
        if (type == 20) {
            if (Keys.isPressed(0, true) && listTop > 0) {
                listTop--;
            }
            // (cmd.length - 3) / 2 is the number of item pairs: 13 entries hold 5, so with 5 rows
            // the list never scrolls.
            if (Keys.isPressed(2, true) && listTop + settings[1] < (cmd.length - 3) / 2) {
                listTop++;
            }
            if (Keys.isPressed(4, true) || Keys.isPressed(5, true)) {
                end();
            }
        } else if (type == 5) {
            // Two pixels a frame, snapping when within 2: going from 0 to 5 it steps 2, 4, then 5.
            wide += wide < a ? 2 : wide > a ? -2 : 0;
            if (Math.abs(wide - a) < 2) {
                wide = a;
                end();
            }
        } else if (frame == duration()) {
            release();
        } else if (frame > duration()) {
            type = -1;
        }
    }

    public void draw(Graphics g) {
        // Resets the clip that a screen may have narrowed.
        g.setClip(0, 0, 240, 320);
        // The lasting tint goes under other effects; type 7 draws its own pulsing one instead.
        if (canvas.mapScene.effectOn && canvas.scriptRunner.stateIndex == 4 && type != 7) {
            g.setColor(tint);
            DrawUtil.fillOverlay(g, 0, 0, 240, 320, tintLevel);
        }
        if (wide > 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, wide);
            g.fillRect(0, 320 - wide, 240, wide);
        }
        if (type == -1) {
            return;
        }
        // Capped, so the extra frame redraws the final picture.
        int step = Math.min(frame, duration());
        g.setColor(0);
        switch (type) {
            case 0:
            case 1: {
                // At step 6 of 12 the hole is 120 by 160, centred on (a, b); the four bars cover
                // the rest.
                int open = type == 0 ? FRAMES - step : step;
                int w = 240 * open / FRAMES;
                int h = 320 * open / FRAMES;
                int left = a - w / 2;
                int top = b - h / 2;
                g.fillRect(0, 0, 240, Math.max(0, top));
                g.fillRect(0, top + h, 240, Math.max(0, 320 - top - h));
                g.fillRect(0, top, Math.max(0, left), h);
                g.fillRect(left + w, top, Math.max(0, 240 - left - w), h);
                break;
            }
            case 2:
            case 3: {
                // Each bar grows to 160, so at the last step they meet in the middle.
                int h = 160 * (type == 2 ? step : FRAMES - step) / FRAMES;
                g.fillRect(0, 0, 240, h);
                g.fillRect(0, 320 - h, 240, h);
                break;
            }
            case 4:
                // Darkest halfway: with a = 12 the level is 0 at step 0, 16 at step 6 and 0 again
                // at step 12.
                DrawUtil.fillOverlay(g, 0, 0, 240, 320, 16 - Math.abs(2 * step - a) * 16 / Math.max(1, a));
                break;
            case 6:
                DrawUtil.fillOverlay(g, 0, 0, 240, 320, 16 * step / FRAMES);
                break;
            case 7:
                g.setColor(tint);
                // Each pulse ramps from tintLevel/12 to the full tintLevel over 12 frames.
                DrawUtil.fillOverlay(g, 0, 0, 240, 320, tintLevel * (step % FRAMES + 1) / FRAMES);
                break;
            case 20:
                drawList(g);
                break;
            default:
                break;
        }
    }

    private void drawList(Graphics g) {
        int rows = settings[1];
        int w = settings[0] == 1 ? settings[4] : 200;
        int h = rows * 20;
        int x = settings[0] == 1 ? settings[2] : (240 - w) / 2;
        // Default layout: 200 wide and centred, with 28 pixels for the title and margins.
        int y = settings[0] == 1 ? settings[3] : (320 - h - 28) / 2;
        GameConfig.drawPanel(g, x, y, w, h + 28, GameConfig.panelColor);
        g.setColor(GameConfig.highlightColor);
        BaseScreen.drawString(g, cmd[2], x + w / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        g.setColor(GameConfig.normalColor);
        for (int row = 0; row < rows && 3 + 2 * (listTop + row) < cmd.length; row++) {
            int i = 3 + 2 * (listTop + row);
            Card card = ResourceManager.getCard(GameConfig.parseInt(cmd[i]));
            int rowY = y + 24 + row * 20;
            // An id with no card is shown as its raw text.
            BaseScreen.drawString(g, card == null ? cmd[i] : card.name, x + 8, rowY, Graphics.TOP | Graphics.LEFT);
            BaseScreen.drawString(g, "×" + cmd[i + 1], x + w - 8, rowY, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
