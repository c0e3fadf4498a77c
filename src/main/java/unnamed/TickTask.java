package unnamed;

import java.util.TimerTask;

/**
 * The 50 ms tick: starts the game when the canvas has no screen, runs a deferred screen switch,
 * updates the current screen and repaints.
 */
final class TickTask extends TimerTask {
    private final GameCanvas canvas;

    TickTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        try {
            // State 4 is turned back to 0 at the start of every tick, before the running check.
            if (GameCanvas.getState(canvas) == 4) {
                GameCanvas.setState(canvas, (byte) 0);
            }
            if (!GameCanvas.isRunning(canvas) || GameCanvas.isLoading(canvas)) {
                return;
            }
            byte pending = GameCanvas.getPendingSlot(canvas);
            if (pending != -1) {
                // Cleared before selectSlot so the switch runs once; it takes the whole tick.
                GameCanvas.resetPending(canvas, (byte) -1);
                GameCanvas.selectSlot(canvas, pending);
                return;
            }
            if (GameCanvas.getCurrentScreen(canvas) == null) {
                // First start, or the "reset" command emptied the screen table: a new
                // ScriptRunner runs "init" and the title again.
                canvas.scriptRunner = new ScriptRunner();
                canvas.registerWidget(canvas.scriptRunner);
                canvas.switchTo(canvas.scriptRunner);
                return;
            }
            GameCanvas.setBusy(canvas, true);
            GameCanvas.setStartTime(canvas, System.currentTimeMillis());
            GameCanvas.updateScreen(canvas);
            GameCanvas.setBusy(canvas, false);
            GameCanvas.incrementFrame(canvas);
            // Only the time spent in updateScreen adds up, and the frame count resets when that
            // reaches a second.
            GameCanvas.setElapsed(canvas, GameCanvas.getElapsed(canvas) + System.currentTimeMillis() - GameCanvas.getStartTime(canvas));
            if (GameCanvas.getElapsed(canvas) >= 1000L) {
                GameCanvas.resetFrameCount(canvas, 0L);
                GameCanvas.setElapsed(canvas, 0L);
            }
            GameCanvas.nextCounter(canvas);
            if (!GameCanvas.isPainting(canvas)) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
        } catch (Exception e) {
            GameCanvas.logError(e);
        }
    }
}
