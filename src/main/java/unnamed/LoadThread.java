package unnamed;

/**
 * Finishes a screen switch that GameCanvas.selectWidget began: enters the new screen, then lets
 * paint, keys and updates reach it.
 */
final class LoadThread extends Thread {
    private final GameCanvas canvas;

    LoadThread(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        try {
            // An exception from enter is logged, so the flags below are still reset.
            GameCanvas.getCurrentScreen(canvas).enter();
        } catch (Exception e) {
            GameCanvas.logError(e);
        }
        GameCanvas.setActiveWidget(canvas, null);
        GameCanvas.resetPending(canvas, (byte) -1);
        GameCanvas.clearRedraw(canvas, false);
        // Loading is cleared last, after the widget, pending and redraw state.
        GameCanvas.clearLoading(canvas, false);
    }
}
