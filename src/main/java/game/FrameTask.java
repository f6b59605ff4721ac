/*
 * Timer callback that advances the game one frame and then requests a canvas repaint.
 */
package game;

import java.util.TimerTask;

final class FrameTask extends TimerTask {
	public final void run() {
		MainGame.tickFrame();
		MainGame.gameCanvas.repaint();
	}
}
