/*
 * Connects the MIDlet lifecycle to one GameCanvas kept in static fields. startApp builds and shows
 * the canvas on first start and forwards later resumes to it. pauseApp forwards to hideNotify, and
 * destroyApp runs shutdown, which stops the canvas before notifying the platform. getProperty
 * reads application properties through the static instance, so the constructor must have run
 * first.
 */
package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Midlet extends MIDlet {

    public Midlet() {
        try {
            instance = this;
        } catch (Exception e) {
            GameCanvas.logError(e);
        }
    }

    protected void startApp() {
        // No current displayable means this is the first start; later calls after a pause only
        // resume the existing canvas.
        if (Display.getDisplay(this).getCurrent() == null) {
            canvas = null;
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startTimers();
        } else if (canvas != null) {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        shutdown();
    }

    public static String getProperty(String key) {
        try {
            String value = instance.getAppProperty(key);
            // 这里可能存在一些编码问题
            boolean needsDecoding = false;
            // Chars 128 to 255 suggest UTF-8 bytes that were read as ISO-8859-1, e.g. é arriving
            // as the two chars Ã©. Re-encoding as ISO-8859-1 recovers the bytes, and decoding them
            // as UTF-8 gives é again. A missing key gives a null value, whose length() throws, so
            // the method returns null.
            for (int i = 0; i < value.length(); i++) {
                if (value.charAt(i) >= 128 && value.charAt(i) <= 255) {
                    needsDecoding = true;
                    break;
                }
            }
            if (needsDecoding) {
                return new String(value.getBytes("ISO-8859-1"), "utf-8");
            } else {
                return value;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static final void shutdown() {
        if (canvas != null) {
            canvas.stopAll();
            canvas = null;
        }
        // Both statics are nulled, so a second call does nothing.
        if (instance != null) {
            instance.notifyDestroyed();
            instance = null;
        }
    }


    public static Midlet instance; // 自身的引用
    public static GameCanvas canvas; // 游戏画布引用
}
