/*
 * Pausable stopwatch with three states (0 reset, 1 running, 2 stopped), driven by start, stop and
 * reset. update recomputes elapsed only while running, and getElapsed returns the last computed
 * value. Time comes from the system clock in milliseconds, or from a parent clock's last elapsed
 * value, so a child clock only advances when its parent is updated.
 */
package game;

import java.util.Random;

final class GameClock {
	private int elapsed;
	private long lastStart;
	private long accumulated;
	private long startTime;
	private GameClock parent;
	private int state = 0;
	private static Random random = new Random();

	GameClock(GameClock parentClock) {
		this.parent = parentClock;
	}

	final int getElapsed() {
		return this.elapsed;
	}

	static final int random() {
		return random.nextInt();
	}

	final void start() {
		long now = this.currentTime();
		switch (this.state) {
			case 0:
				this.startTime = now;
				break;
			case 2:
				// Time spent stopped is added to accumulated, so update subtracts it and elapsed
				// resumes where it stopped.
				this.accumulated += now - this.lastStart;
				break;
		}
		this.state = 1;
		this.update();
	}

	final void stop() {
		this.update();
		this.lastStart = this.currentTime();
		this.state = 2;
	}

	final void reset() {
		this.elapsed = 0;
		this.lastStart = this.startTime = this.accumulated = 0L;
		this.state = 0;
	}

	final void update() {
		if (this.state != 1) return;
		this.elapsed = (int) (
			this.currentTime() - this.startTime - this.accumulated);
	}

	private final long currentTime() {
		return (this.parent == null) ?
			System.currentTimeMillis() :
			this.parent.getElapsed();
	}
}
