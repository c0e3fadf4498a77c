package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless host, the way the emulator starts it (with the
 * application properties of game.jad, which name billing codes), and
 * lets tests drive the game's ticks themselves: the canvas is hidden (its own tick idles) and each
 * tick() runs what the 50 ms tick runs.
 */
final class GameHost {
    static GameCanvas canvas;

    static synchronized GameCanvas start() throws InterruptedException {
        if (canvas == null) {
            // Loading through the system class loader lets the tests reach the same statics the
            // MIDlet uses.
            Headless.main(new String[]{"--usesystemclassloader", "Engine.Midlet", "--propertiesjad", "game.jad"});
            waitForTitle(null);
            canvas = Midlet.canvas;
            // Hides the canvas and sets state 0, so from here only tick() drives the game.
            hold();
        }
        return canvas;
    }

    /** A new game from the title: "reset", as the game does it, and the restart the tick runs. */
    static ScriptRunner restart() throws InterruptedException {
        ScriptRunner old = start().scriptRunner;
        canvas.reset();
        return awaitRestart(old);
    }

    /** Lets the canvas's own tick start a new ScriptRunner after a reset, and waits for its title. */
    static ScriptRunner awaitRestart(ScriptRunner old) throws InterruptedException {
        // showNotify lets the canvas's own tick run the restart. hold() stops that tick again once
        // the new title is up.
        canvas.showNotify();
        waitForTitle(old);
        hold();
        return canvas.scriptRunner;
    }

    private static void waitForTitle(ScriptRunner old) throws InterruptedException {
        // Polls up to 400 times at 25 ms, about ten seconds, then fails and reports what the
        // canvas was doing.
        for (int i = 0; i < 400; i++) {
            GameCanvas c = Midlet.canvas;
            // The runner must be a new one, not the one from before the reset, and its loading
            // must have finished.
            if (c != null && c.scriptRunner != null && c.scriptRunner != old && c.scriptRunner.stateIndex == 0
                    && !GameCanvas.isLoading(c)) {
                return;
            }
            Thread.sleep(25);
        }
        GameCanvas c = Midlet.canvas;
        throw new AssertionError("the title screen was not reached: " + (c == null ? "no canvas" : "runner "
                + (c.scriptRunner == old ? "old" : c.scriptRunner == null ? "none" : "state " + c.scriptRunner.stateIndex)
                + ", loading " + GameCanvas.isLoading(c) + ", running " + GameCanvas.isRunning(c)
                + ", screen " + GameCanvas.getCurrentScreen(c)));
    }

    private static void hold() {
        canvas.hideNotify();
        GameCanvas.setState(canvas, (byte) 0);
    }

    /** n ticks: each updates the screen and paints it, as the 50 ms tick does. */
    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.updateScreen(canvas);
            frame();
        }
    }

    /** Paints a frame, once the repaints the game itself asked for are done. */
    static Image frame() {
        Image image = Image.createImage(240, 320);
        // Waits for pending repaints so this paint does not run alongside one the game asked for.
        canvas.serviceRepaints();
        while (GameCanvas.isPainting(canvas)) {
            Thread.yield();
        }
        canvas.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so colours compare as plain 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** A new game standing on the map of scene 1 with no random fights, nothing queued. */
    static ScriptRunner onMap() throws InterruptedException {
        ScriptRunner runner = restart();
        run("aplayer,1/splayer,1/scene,1,9,12,0/stage,4,0/canfight,0", 6);
        return runner;
    }

    /** Queues a script behind what is queued and runs ticks. */
    static void run(String text, int ticks) {
        canvas.scriptRunner.enqueueCommands(script(text), false);
        tick(ticks);
    }

    /** A press held for one tick, then released. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        // The key stays down for one tick so the game sees the press before the release.
        tick(1);
        canvas.keyReleased(keyCode);
    }

    static Object[] script(String text) {
        return GameConfig.parseScript(text, '/', ',');
    }
}
