package unnamed;

import Engine.Midlet;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless host, the way the emulator starts it, and
 * lets tests drive the game's ticks themselves: the canvas is hidden (its own tick idles) and each
 * tick() runs what the 50 ms tick runs.
 */
final class GameHost {
    static GameCanvas canvas;

    static synchronized GameCanvas start() throws InterruptedException {
        if (canvas == null) {
            Headless.main(new String[]{"--usesystemclassloader", "Engine.Midlet"});
            waitForTitle(null);
            canvas = Midlet.canvas;
            hold();
        }
        return canvas;
    }

    /** A new game from the title: "reset", as the game does it, and the restart the tick runs. */
    static ScriptRunner restart() throws InterruptedException {
        ScriptRunner old = start().scriptRunner;
        canvas.reset();
        canvas.showNotify();
        waitForTitle(old);
        hold();
        return canvas.scriptRunner;
    }

    private static void waitForTitle(ScriptRunner old) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            GameCanvas c = Midlet.canvas;
            if (c != null && c.scriptRunner != null && c.scriptRunner != old && c.scriptRunner.stateIndex == 0
                    && !GameCanvas.isLoading(c)) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("the title screen was not reached");
    }

    private static void hold() {
        canvas.hideNotify();
        GameCanvas.setState(canvas, (byte) 0);
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.handleSelect(canvas);
        }
    }

    /** A press held for one tick, then released. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        tick(1);
        canvas.keyReleased(keyCode);
    }

    static Object[] script(String text) {
        return GameConfig.parseScript(text, '/', ',');
    }
}
