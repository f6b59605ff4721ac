/*
 * Startup thread that runs only from state 0 and marks state 2. It then initializes, starts the
 * frame timer, loads data, resumes the game and shows the canvas.
 */
package game;

final class SplashLoader extends Thread {
	private final MainGame owner;

	SplashLoader(MainGame game) {
		this.owner = game;
	}

	public final void run() {
		if (MainGame.state != 0) return;
		MainGame.state = 2;
		MainGame.init((__Entry) MainGame.instance);
		owner.createTimer();
		MainGame.loadDatabase();
		MainGame.resumeGame();
		MainGame.display.setCurrent(MainGame.gameCanvas);
		MainGame.initTitle();
	}
}
