/*
 * Repaint thread. While the canvas is alive, it repaints and flushes only when a redraw is
 * flagged, then sleeps 100 ms.
 */
package unnamed;

final class GameLoop extends Thread {
    
    private final GameCanvas display;
    
	GameLoop(GameCanvas display) {
		this.display = display;
	}

	public final void run() {
		while (GameCanvas.isAlive(display)) {
			try {
				if (GameCanvas.isRedraw(display)) {
					display.repaint();
					display.serviceRepaints();
				}
				Thread.sleep(100);
				Thread.yield();
			} catch (Exception e) {
			}
		}
    }
}
