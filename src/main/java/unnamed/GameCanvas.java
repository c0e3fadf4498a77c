/*
 * Runs the game's full-screen 240x320 canvas: it registers up to ten screens, switches between
 * them, filters key events and paints a loading view, a paused prompt, a scrolling text menu with
 * a back control, or the current screen. A switch sets loading and starts a LoadThread. Requests
 * arriving while busy are stored in pendingSlot, and requests arriving while loading are dropped.
 * Paint and key handling leave the screen alone while any of these flags or suspended is set.
 * startTimers starts a 50 ms TickTask and a GameLoop thread, and package code reaches private
 * state through the static accessors at the end.
 */
package unnamed;

import Engine.Midlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas {
    public final GameCanvas self;
    public SoundManager audio;
    /**
     * A new press is ignored until keyReleased or a screen switch sets this back to 0.
     */
    private int lastKey = 0; // 最近按键
    private byte counter = 0;
    /**
     * Holds -1 when no request is waiting; while it is set, paint shows the loading view and keys
     * are ignored.
     */
    private byte pendingSlot = -1;
    /**
     * Indexed by slot; registerWidget fills the first null entry.
     */
    private BaseScreen[] widgets = new BaseScreen[10];
    private BaseScreen currentScreen = null; // 当前界面
    /**
     * Screen picked by the last switch; paint asks it for a loading view when the current screen
     * does not draw one.
     */
    private BaseScreen activeWidget = null;
    private boolean running = true;
    private boolean busy = false;
    private boolean loading = false;
    private boolean painting = false; // 窗口是否正在绘制
    /**
     * While set, hiding the canvas neither enters the paused state nor stops audio.
     */
    private boolean suppressed = false;
    private Timer timer; // 定时器
    private byte state = 0; // 游戏状态
    private boolean suspended = false;
    private GameCanvasReturnHandler menu;
    /**
     * Cleared only by stopAll and read through isAlive.
     */
    private boolean alive = true; // 是否活动
    private boolean redraw = false; // 是否是重画
    private Thread loopThread = new GameLoop(this);
    
    private long startTime = 0L;
    private long frameCount = 0L;// 帧
    private long elapsed = 0L;

    private TimerTask tickTask = new TickTask(this);
    public static final Font smallFont = Font.getFont(0, 0,
            Font.SIZE_SMALL);

    public GameCanvas(Midlet owner) {
        this.self = this;
        menu = null;
        setFullScreenMode(true);
        for (byte b = 0; b < widgets.length; b++) {
            widgets[b] = null;
        }
        state = 0;
        painting = false;
        audio = new SoundManager();
    }

    /**
     * Stores the screen in the first free entry and records that index as its slot and this canvas
     * as its owner. With all ten entries taken, the screen is silently left unregistered.
     */
    public final void registerWidget(BaseScreen screen) {
        byte b = 0;
        try {
            for (b = 0; b < widgets.length; b++) {
                if (widgets[b] == null) {
                    widgets[b] = screen;
                    widgets[b].slot = b;
                    widgets[b].canvas = this;
                    return;
                }
            }
        } catch (Exception exception) {
        }
    }

    public final void reset() {
        try {
            // busy and loading stay set while the entries are cleared, so a selectWidget running
            // meanwhile is dropped rather than picking a half-cleared entry.
            busy = true;
            loading = true;
            currentScreen = null;
            pendingSlot = -1;
            activeWidget = null;
            for (int i = 0; i < widgets.length; i++) {
                widgets[i] = null;
            }
            busy = false;
            loading = false;
        } catch (Exception exception) {
        }
    }

    public final void switchTo(BaseScreen screen) {
        selectWidget(screen.slot);
    }

    /**
     * While busy the request is only stored in pendingSlot; while loading it is dropped
     * entirely.
     */
    private void selectWidget(byte b) {
        try {
            if (loading) {
                return;
            }
            if (busy) {
                pendingSlot = b;
                return;
            }
            // Blocks any further switch until loading is cleared again; nothing in this method
            // clears it.
            loading = true;
            // If no entry carries slot b, index stays 0, so the screen in entry 0, if any, becomes
            // current while activeWidget keeps its old value.
            int index = 0;
            for (int i = 0; i < widgets.length; i++) {
                if (widgets[i] != null && widgets[i].slot == b) {
                    index = i;
                    activeWidget = widgets[i];
                    redraw = true;
                    Thread.sleep(30L);
                    break;
                }
            }
            // The outgoing screen is told to leave before the new one is installed and before the
            // load thread starts.
            if (currentScreen != null) {
                currentScreen.leave();
                currentScreen = null;
                System.gc();
            }
            if (widgets[index] != null) {
                currentScreen = null;
                currentScreen = widgets[index];
            }
            (new LoadThread(this)).start();
            // Forgets the held key so the first press on the new screen is accepted.
            lastKey = 0;
        } catch (Exception exception) {
        }

        System.gc();
    }

    public static void logError(Exception ex) {
    }

    /**
     * Turning on sets suspended, which makes paint show the loading view, and asks for a repaint.
     * Turning off clears both flags without repainting.
     */
    public final void setRedraw(boolean on) {
        if (on) {
            redraw = on;
            suspended = true; // 加载中，暂停普通绘制
            repaint();
            Thread.yield(); // 让出线程以便重绘
        } else {
            redraw = false;
            suspended = false;
        }
    }

    /**
     * Called by Midlet.startApp once the canvas is current. The tick task first runs after 1 ms
     * and then every 50 ms, alongside the loop thread.
     */
    public final void startTimers() {
        timer = new Timer();
        timer.schedule(tickTask, 1L, 50L);
        loopThread.start();
    }

    /**
     * Clears running and alive, cancels the timer and its task, stops audio and drops the
     * references. The loop thread is neither joined nor interrupted here.
     */
    public final void stopAll() {
        running = false;
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        if (tickTask != null) {
            tickTask.cancel();
        }
        tickTask = null;
        alive = false;
        loopThread = null;
        if (audio != null) {
            audio.stop();
        }
        audio = null;
    }

    public final void paint(Graphics g) {
        // Re-entrancy guard: a paint arriving while another is in progress is skipped, and the
        // finally block always clears the flag.
        if (painting) {
            return;
        }
        painting = true;
        try {
            g.setFont(smallFont);
            if (pendingSlot != -1 || loading || (currentScreen == null) || suspended) {
                // While suspended, the current screen gets the first chance to draw its own
                // loading view, then activeWidget does. The default black screen with centred text
                // is used only if neither drawLoading returns true.
                if ((!suspended || (currentScreen == null) || !currentScreen.drawLoading(g)) && ((activeWidget == null) || !activeWidget.drawLoading(g))) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(255, 255, 255);
                    g.drawString("读取中...", 120, 151, Graphics.TOP | Graphics.HCENTER);
                }
                return;
            }
            // State 3 is set by hideNotify, and this prompt stays until keyPressed moves the state
            // to 4.
            if (state == 3) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(255, 255, 255);
                g.drawString("按任意键继续", 120, 151, Graphics.TOP | Graphics.HCENTER);
            } else if (menu != null) {
                GameCanvasReturnHandler handler = menu;
                g.setClip(0, 0, 240, 320);
                g.setColor(0xA0A0FF);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                g.drawRect(0, 0, 239, 320);
                TextBox box = handler.textBox;
                // 绘制菜单文本，按对齐标志计算每行的横坐标
                g.setClip(0, 0, 240, 320);
                g.setColor(box.textColor);
                int lineY = box.y + box.paddingTop;
                int lineX = 5;
                // Bit 1 centres the text block in the box, and bit 4, checked afterwards,
                // overrides it with the box's left edge. With neither bit, text starts at x=5.
                if ((box.align & 1) != 0) {
                    lineX = box.x + (box.width - box.contentWidth) / 2;
                }
                if ((box.align & 4) != 0) {
                    lineX = box.x;
                }
                for (int line = box.firstLine; line < box.firstLine + box.visibleLines && line < box.lineCount; line++) {
                    String s = box.text.substring(box.lineBreaks[line << 1], box.lineBreaks[(line << 1) + 1]);
                    int lineWidth = BaseScreen.stringWidth(s);
                    BaseScreen.drawString(g, s, lineX + ((box.align & 1) != 0 ? (box.contentWidth - lineWidth) / 2 : 0), lineY, Graphics.TOP | Graphics.LEFT);
                    // Each line advances 18 pixels plus lineSpacing.
                    lineY += 18 + box.lineSpacing;
                }
                if (box.scrollable && box.lineCount > 0) {
                    // 绘制滚动条：上下箭头、滑块和边框
                    int barRight = box.x + box.width + box.barWidth - 1;
                    // barX works out to x + width - 1, so the bar overlaps the box's last column.
                    int barX = barRight - box.barWidth;
                    int barY = box.y;
                    int barHeight = box.barHeight;
                    // Thumb position and size are percentages of lineCount: firstLine 5,
                    // visibleLines 8 and lineCount 20 give thumbPos 26 and thumbSize 40.
                    int thumbPos = box.firstLine * 100 / box.lineCount + 1;
                    int thumbSize = box.visibleLines * 100 / box.lineCount;
                    box.trackHeight = barHeight;
                    g.setClip(0, 0, 240, 320);
                    int oldColor = g.getColor();
                    g.setColor(box.barColor);
                    g.fillRect(barX, barY, box.barWidth, barHeight);
                    g.setColor(box.arrowColor);
                    int arrowX = barX + box.barWidth / 2;
                    DrawUtil.drawArrow(g, arrowX, barY + 2, box.arrowWidth, box.arrowHeight, 1);
                    DrawUtil.drawArrow(g, arrowX, barY + barHeight - 2, box.arrowWidth, box.arrowHeight, 2);
                    int arrowColor = g.getColor();
                    // The track leaves out an arrow area at each end. barHeight 100 and arrowSize
                    // 10 give a track of 80, so the example thumb starts 10+20 below barY and is
                    // 32 tall.
                    int track = box.trackHeight - (box.arrowSize << 1);
                    int thumbY = barY + box.arrowSize + Math.max(1, thumbPos * track / 100);
                    int thumbHeight;
                    // A thumb that rounds to 0 is drawn 2 pixels tall, and one longer than the
                    // track is cut to the track length.
                    if ((thumbHeight = thumbSize * track / 100) == 0) {
                        thumbHeight = 2;
                    } else if (thumbHeight > track) {
                        thumbHeight = track;
                    }
                    g.setColor(0);
                    g.fillRect(barX + 1, thumbY, box.barWidth - 1, thumbHeight);
                    g.setColor(arrowColor);
                    g.setColor(box.barColor);
                    g.drawRect(barX, barY, box.barWidth, barHeight);
                    int upperLine = barY + box.arrowSize + 1;
                    g.drawLine(barX, upperLine, barX + box.barWidth, upperLine);
                    int lowerLine = barY + box.trackHeight - box.arrowSize - 1;
                    g.drawLine(barX, lowerLine, barX + box.barWidth, lowerLine);
                    g.setColor(oldColor);
                }
                g.setClip(0, 0, 240, 320);
                // The back control sits in the bottom-right corner. It uses the menu's image if
                // there is one, otherwise a drawn box of buttonWidth by buttonHeight with a text
                // label.
                if (handler.backImage != null) {
                    g.drawImage(handler.backImage, 240 - handler.backImage.getWidth() - 1, 320 - handler.backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(255, 255, 255);
                    g.drawRect(240 - handler.buttonWidth - 1, 320 - handler.buttonHeight - 2, handler.buttonWidth, handler.buttonHeight);
                    g.setColor(0);
                    g.fillRect(240 - handler.buttonWidth, 320 - handler.buttonHeight - 1, handler.buttonWidth - 2, handler.buttonHeight - 2);
                    g.setColor(255, 255, 255);
                    BaseScreen.drawString(g, "返回", 240 - handler.buttonWidth + 1, 320 - handler.buttonHeight, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                currentScreen.render(g);
            }
        } catch (Exception exception) {
        } finally {
            painting = false;
        }
    }

    /**
     * Codes -6 and -7, and codes already equal to UP, DOWN, LEFT, RIGHT or FIRE, are returned
     * unchanged; only other codes go through the platform mapping. A raw key code that happens to
     * equal one of those constants is therefore taken as that action.
     */
    public final int getGameAction(int keyCode) {
        int action = keyCode;
        // 软键以及已是游戏动作值的键码原样返回
        if (keyCode != -6 && keyCode != -7) {
            if (keyCode != UP && keyCode != DOWN && keyCode != LEFT && keyCode != RIGHT && keyCode != FIRE) {
                action = super.getGameAction(keyCode);
            } else {
                action = keyCode;
            }
        }
        return action;
    }

    public final void keyPressed(int i) {
        try {
            // Only one key at a time is handled. lastKey is recorded even when the press is then
            // ignored below, so nothing more is accepted until keyReleased clears it.
            if (lastKey != 0) {
                return;
            }
            lastKey = i;
            if (currentScreen == null || loading || pendingSlot != -1 || suspended) {
                return;
            }

            // In the paused state any key resumes audio and moves to state 4 instead of reaching
            // the screen.
            if (state == 3) {
                audio.resume();
                state = 4;
                return;
            }
            if (menu != null) {
                GameCanvasReturnHandler handler = menu;
                int action = getGameAction(i);
                // With a menu open, right soft key asks to close it (updateScreen closes it later)
                // and up/down scroll the text.
                if (action == -7) {
                    handler.closeRequested = true;
                    return;
                }
                TextBox box = handler.textBox;
                if (action == UP) {
                    box.scroll(true);
                    return;
                }
                if (action == DOWN) {
                    box.scroll(false);
                }
                return;
            }
            // The key reaches the current screen only when the game is not paused and no menu is
            // open.
            currentScreen.keyPressed(i);
        } catch (Exception exception) {
        }
    }

    /**
     * Returns null instead of throwing when the image cannot be created.
     */
    public static final Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception exception) {
        }
        return image;
    }

    public final void keyReleased(int i) {
        try {
            // Cleared first, so the next press is accepted even when this release is not
            // forwarded.
            lastKey = 0;
            if ((currentScreen == null) || loading || (pendingSlot != -1) || suspended) {
                return;
            }
            // Releases during the paused state are not forwarded.
            if (state != 3) {
                currentScreen.keyReleased(i);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Replaces any open menu; the flag is passed to GameCanvasReturnHandler unchanged.
     */
    public final void createMenu(boolean flag) {
        menu = null;
        menu = new GameCanvasReturnHandler(this, flag);
    }

    public final void hideNotify() {
        // running guards against repeated hide calls; showNotify sets it back.
        if (!running) {
            return;
        }
        running = false;
        // During a load only running is cleared: the screen is not told, and the game is not
        // paused.
        if (loading) {
            return;
        }
        // A key still held is released here so the screen does not keep it down while hidden.
        if (lastKey != 0) {
            keyReleased(lastKey);
        }
        if (currentScreen != null) {
            currentScreen.onHide();
        }
        // Unless suppressed, the canvas enters paused state 3 and audio stops. showNotify does not
        // leave that state; a key press does.
        if (!suppressed) {
            state = 3;
            if (audio != null) {
                audio.stop();
            }
        }
    }

    public final void showNotify() {
        if (running) {
            return;
        }
        running = true;
        // Clears lastKey so a key held across the hide does not block the next press.
        lastKey = 0;
        if (loading) {
            return;
        }
        if (currentScreen != null) {
            currentScreen.onShow();
        }
    }

    public final void setSuppressed(boolean value) {
        if (suppressed == value) {
            return;
        }
        suppressed = value;
    }

    /**
     * The static accessors below expose private state to other classes in the package, and several
     * of them ignore their val argument.
     */
    static BaseScreen setActiveWidget(GameCanvas x, BaseScreen val) {
        return x.activeWidget = val;
    }

    static BaseScreen getCurrentScreen(GameCanvas x) {
        return x.currentScreen;
    }

    /**
     * Ignores val, always clears loading and returns false.
     */
    static boolean clearLoading(GameCanvas x, boolean val) {
        x.loading = false;
        return false;
    }

    /**
     * Ignores val and always clears the pending slot.
     */
    static byte resetPending(GameCanvas x, byte val) {
        x.pendingSlot = -1;
        return -1;
    }

    static boolean clearRedraw(GameCanvas x, boolean val) {
        x.redraw = false;
        return false;
    }

    static boolean isAlive(GameCanvas x) {
        return x.alive;
    }
    
    static boolean isRedraw(GameCanvas x) {
        return x.redraw;
    }

    static byte getState(GameCanvas x) {
        return x.state;
    }

    static byte setState(GameCanvas x, byte val) {
        return x.state = val;
    }

    static boolean isRunning(GameCanvas x) {
        return x.running;
    }
    
    static boolean isPainting(GameCanvas x) {
        return x.painting;
    }

    static boolean isLoading(GameCanvas x) {
        return x.loading;
    }

    static byte getPendingSlot(GameCanvas x) {
        return x.pendingSlot;
    }

    /**
     * Runs the full switch logic, so the busy and loading rules apply.
     */
    static void selectSlot(GameCanvas x, byte val) {
        x.selectWidget(val);
    }

    static boolean setBusy(GameCanvas x, boolean val) {
        return x.busy = val;
    }

    static long setStartTime(GameCanvas x, long val) {
        return x.startTime = val;
    }

    static void updateScreen(GameCanvas x) { // 更新当前界面，或在菜单请求关闭时关闭菜单
        try {
            if (x.currentScreen == null) {
                return;
            }
            if (x.state == 3) // 游戏暂停状态
            {
                return;
            }
            // Nothing updates while a load is in progress, just as nothing updates in the paused
            // state above.
            if (x.loading) {
                return;
            }
            if (x.menu != null) { // 菜单存在
                // A close requested in keyPressed takes effect here, and the current screen is not
                // updated in the same call.
                if (x.menu.closeRequested) { // 关闭菜单
                    x.menu.owner.setSuppressed(false);
                    x.menu = null;
                    return;
                }
            } else {
                // While a menu is open, the current screen's update is skipped entirely.
                x.currentScreen.update();
            }
        } catch (Exception exception) {
        }
    }
    
    /**
     * Post-increment, so it returns the count from before this frame.
     */
    static long incrementFrame(GameCanvas gc) {
        return gc.frameCount++;
    }
    
    static long getStartTime(GameCanvas gc) {
        return gc.startTime;
    }

    static long getElapsed(GameCanvas x) {
        return x.elapsed;
    }
    
    /**
     * Ignores val and resets the count to 0.
     */
    static long resetFrameCount(GameCanvas x, long val) {
        x.frameCount = 0L;
        return 0L;
    }

    static long setElapsed(GameCanvas x, long val) {
        return x.elapsed = val;
    }

    /**
     * Returns the value from before the increment; as a byte it wraps from 127 to -128.
     */
    static byte nextCounter(GameCanvas x) {
        return x.counter++;
    }
}
