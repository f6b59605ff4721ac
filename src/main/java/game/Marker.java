/*
 * Game pieces whose size, movement, collision, drawing and priority all switch on a type code: 11
 * for lane cars, 17 for the player, 18 for lane gates and 20 for bonus flags. Each update adds the
 * packed velocity held in lifetime to the packed position, with x in the high half and y in the
 * low half. canInteract routes contacts to onHit and onPartnerHit, which change states, pause or
 * unpause the player and award score. The static mask, spawnMask and spawnCount are shared by all
 * instances and tie gates and flags to the lanes.
 */
package game;

final class Marker extends GameObject {
	/**
	 * Tick of the last setState call; every state timer measures from it.
	 */
	private int lastChangeTick;
	/**
	 * Tick of the last movement step, compared with __Entry.tick so that a piece steps at most
	 * once per tick value.
	 */
	private int lastTick = -1;
	private boolean moving;
	private boolean chasing;
	private boolean paused = false;
	private int direction;
	private int speed;
	/**
	 * Bit set of enabled gates: a type-18 piece acts and has size only while its direction bit is
	 * in mask.
	 */
	static byte mask;
	/**
	 * One bit per taken flag lane at position 7 + direction, with direction in -6..-1 or 1..6, so
	 * bits 1..6 and 8..13 are used.
	 */
	static int spawnMask;
	/**
	 * Live flag count, capped at 5 by spawnBonus and decremented when the player collects a flag.
	 */
	static int spawnCount;

	private Marker(__Entry world, int type) {
		super(world, type, 0, 0L);
	}

	private Marker(__Entry world, int type, long args, int angle) {
		super(world, 11, 0, args);
		this.moving = MainGame.lowInt(this.lifetime) > 0;
		this.direction = angle;
		this.chasing = false;
	}

	static void spawnLaneCar(__Entry world, long pos, long velocity, int angle) {
		Marker marker = new Marker(world, 11, velocity, angle);
		// If hasCollisionAt reports something at pos, the car is dropped without ever being
		// placed.
		if (marker.hasCollisionAt(pos)) return;
		marker.moving = MainGame.lowInt(velocity) > 0;
		// GameClock.random() & 3 is already in 0..3, so speed ends up between 0 and 3.
		marker.speed = MainGame.abs(GameClock.random() & 3);
		marker.place(pos);
	}

	static Marker createPlayer(__Entry world) {
		Marker inst = new Marker(world, 17);
		inst.placeAtHome();
		return inst;
	}

	final protected void placeAtHome() {
		this.chasing = false;
		// The home column is 11 cells right of endPos's x. The row is the midpoint of the two y
		// values, for example (120 + 40) >> 1 = 80, and the player is set 3 rows above it.
		int col = MainGame.highInt(__Entry.endPos) + 11;
		int row = (MainGame.lowInt(__Entry.endPos) + MainGame.lowInt(__Entry.startPos)) >> 1;
		if (this.alive) {
			this.moveTo(MainGame.packLong(
				__Entry.cellToFixed(col) + __Entry.camX,
				__Entry.cellToFixed(row - 3) + __Entry.camY));
		} else {
			this.place(MainGame.packLong(
				__Entry.cellToFixed(col) + __Entry.camX,
				__Entry.cellToFixed(row - 3) + __Entry.camY));
		}
		// Starts with a leftward x velocity of one launch unit, the same 10922 per axis that
		// tryLaunch uses.
		this.lifetime = MainGame.packLong(-10922, 0);
		this.setState(0);
	}

	static Marker initLane(__Entry world, int type) {
		Marker marker = new Marker(world, 18);
		// Type 2 gives bit 4, type 1 gives bit 2 and any other type gives bit 1. The row is 80 for
		// type 1, 160 - 31 = 129 for type 2 and 31 otherwise.
		marker.direction = (type == 2) ? 4 : ((type == 1) ? 2 : 1);
		int gridRow = (type == 1) ? 80 : 31;
		if (type == 2) {
			gridRow = 160 - gridRow;
		}
		marker.place(MainGame.packLong(
			__Entry.cellToFixed(0) + __Entry.camX,
			__Entry.cellToFixed(gridRow) + __Entry.camY));
		marker.setPaused(true);
		return marker;
	}

	static Marker spawnBonus(__Entry world) {
		if (spawnCount >= 5) return null;
		spawnCount++;
		Marker marker = new Marker(world, 20);
		// Flags drift one cell left per update.
		marker.lifetime = MainGame.packLong(__Entry.cellToFixed(-1), 0);
		// pick a lane that is not already taken (one bit per lane in spawnMask)
		do {
			// Picks 1..6 and a random sign. With at most 5 lanes taken out of 12, a free bit
			// always exists, so the loop ends.
			marker.direction = (__Entry.randomBits(8) % 6) + 1;
			if (__Entry.randomBits(1) == 0) {
				marker.direction = -marker.direction;
			}
		} while ((spawnMask & (1 << (7 + marker.direction))) != 0);
		spawnMask |= (1 << (7 + marker.direction));
		// The lane row is 80 + direction * 8, for example direction -3 gives row 56.
		marker.place(MainGame.packLong(
			__Entry.cellToFixed(130) + __Entry.camX,
			__Entry.cellToFixed(80 + (marker.direction << 3)) + __Entry.camY));
		return marker;
	}

	final boolean canCollide() {
		switch (this.type) {
			case 11:
			case 17:
			case 18:
				return false;
			default:
				return true;
		}
	}

	final int getHeight() {
		switch (this.type) {
			case 11:
				return __Entry.cellToFixed(15);
			case 17:
				return 49152;
			case 18:
				// A gate has size only while it is enabled and in state 2, so in every other state
				// nothing can touch it.
				return ((this.direction & mask) != 0 && super.state == 2)
					? __Entry.cellToFixed(21) : 0;
			case 20:
				return __Entry.cellToFixed(4);
			default:
				return 43008;
		}
	}

	final int getWidth() {
		switch (this.type) {
			case 11:
				return __Entry.cellToFixed(8);
			case 17:
				return 49152;
			case 18:
				return ((this.direction & mask) != 0 && super.state == 2)
					? __Entry.cellToFixed(14) : 0;
			case 20:
				return __Entry.cellToFixed(4);
			default:
				return 73728;
		}
	}

	protected final void setPaused(boolean flag) {
		this.paused = flag;
	}

	public final void update() {
		switch (this.type) {
			case 11: {
				// Steps at most once per tick value; a paused tick is spent only clearing the
				// pause.
				if (!this.paused && this.lastTick != __Entry.tick) {
					this.lastTick = __Entry.tick;
					// next is the position plus the packed velocity.
					long next = MainGame.addPacked(this.position, this.lifetime);
					if (!this.visible) {
						this.removeFromWorld();
						break;
					}
					// A blocked car keeps its position for this tick unless it is chasing.
					if (!this.chasing && this.hasCollisionAt(next)) {
						break;
					}
					this.moveTo(next);
					break;
				}
				this.paused = false;
				break;
			}
			case 17: {
				switch (super.state) {
					case 0:
						// In state 0 the player waits at home, and input may launch it.
						this.tryLaunch();
						this.updateVisibility(this.cellX(), this.cellY());
						return;
					case 1:
						if (this.lastTick != __Entry.tick) {
							this.lastTick = __Entry.tick;
							this.tryLaunch();
							long next = MainGame.addPacked(this.position, this.lifetime);
							int x = __Entry.spriteWidth(MainGame.highInt(next) - __Entry.camX);
							int y = __Entry.spriteWidth(MainGame.lowInt(next) - __Entry.camY);
							// only move while inside the playfield
							if (x >= MainGame.highInt(__Entry.startPos) + 11 && y >= 0
								&& x <= 128 && y <= 160 && this.alive) {
								this.hasCollisionAt(next);
								this.moveTo(next);
							}
						}
						this.updateVisibility(this.cellX(), this.cellY());
						return;
					case 2:
						// More than 15 ticks after a hit, the player returns home unpaused.
						if (__Entry.tick - this.lastChangeTick > 15) {
							this.placeAtHome();
							this.paused = false;
							this.setState(0);
						}
						this.updateVisibility(this.cellX(), this.cellY());
						return;
					default:
						this.updateVisibility(this.cellX(), this.cellY());
						return;
				}
			}
			case 18: {
				if ((this.direction & mask) != 0) {
					switch (super.state) {
						case 0: {
							// Slides right from camX toward startPos's x in sixteenths per tick;
							// the division comes first, so each step is truncated. After more than
							// 16 ticks the gate moves to state 1, because this branch runs only
							// when the direction bit is set.
							int x = __Entry.cellToFixed(MainGame.highInt(__Entry.startPos)) / 16
								* (__Entry.tick - this.lastChangeTick) + __Entry.camX;
							this.moveTo(MainGame.packLong(x, MainGame.lowInt(this.position)));
							if (__Entry.tick - this.lastChangeTick > 16) {
								this.setState((this.direction & mask) != 0 ? 1 : 5);
							}
							break;
						}
						case 1:
							// States 1 and 3 each last 4 ticks before advancing to 2 and 4.
							if (__Entry.tick - this.lastChangeTick >= 4) {
								this.setState(2);
							}
							break;
						case 3:
							if (__Entry.tick - this.lastChangeTick >= 4) {
								this.setState(4);
							}
							break;
						case 4: {
							// Slides back left by the same sixteenths, keeps going past camX until
							// more than 25 ticks have passed, then restarts at state 0.
							int x = __Entry.cellToFixed(MainGame.highInt(__Entry.startPos))
								- __Entry.cellToFixed(MainGame.highInt(__Entry.startPos)) / 16
								* (__Entry.tick - this.lastChangeTick) + __Entry.camX;
							this.moveTo(MainGame.packLong(x, MainGame.lowInt(this.position)));
							if (__Entry.tick - this.lastChangeTick > 25) {
								this.setState(0);
							}
							break;
						}
						case 5:
							if ((this.direction & mask) != 0) {
								this.setState(1);
							}
							break;
						default:
							break;
					}
				}
				break;
			}
			case 20: {
				long next = MainGame.addPacked(this.position, this.lifetime);
				this.moveTo(next);
				// The flag stops once its camera-relative x falls below 125..129, a threshold
				// redrawn on every update; draw uses the zero velocity to show it at rest.
				if (__Entry.spriteWidth(MainGame.highInt(next) - __Entry.camX) < 125 + __Entry.randomBits(6) % 5) {
					this.lifetime = 0L;
				}
				break;
			}
			default:
				break;
		}
		this.updateVisibility(this.cellX(), this.cellY());
	}

	public final void postUpdate() {
	}

	public final int getRadius() {
		if (this.type == 16) return 43008;
		return 0;
	}

	public final boolean isSolid() {
		return true;
	}

	public final boolean canInteract(GameObject other) {
		if (!(other instanceof Marker)) return false;
		Marker target = (Marker) other;
		switch (this.type) {
			case 11:
				// A car touching the player leaves the outcome to the player's onHit.
				if (target.type == 17) {
					return target.onHit(this);
				}
				// A car touching a non-chasing car pauses for one tick and copies its velocity, so
				// followers match the car in front.
				if (target.type == 11 && !target.chasing) {
					this.paused = true;
					this.lifetime = target.lifetime;
					return true;
				}
				return false;
			case 17:
				return onHit(target);
			case 18:
				return onPartnerHit(target);
			default:
				return false;
		}
	}

	public final void draw() {
		switch (this.type) {
			case 11:
				// A chasing car with negative y velocity is drawn shifted back by the elapsed
				// ticks << 12.
				__Entry.drawPointer(
					(this.chasing && MainGame.lowInt(this.lifetime) < 0)
						? MainGame.subPacked(this.position,
							(__Entry.tick - this.lastChangeTick) << 12)
						: this.position,
					this.moving);
				break;
			case 16:
			default:
				break;
			case 17:
				// blinks while respawning
				if (super.state != 2 && (super.state != 0 || (__Entry.tick - this.lastChangeTick) >= 15)
					|| __Entry.tick / 2 % 2 != 0) {
					int dir4;
					// Picks a facing from the velocity. With zero x, positive y gives 4, negative
					// y gives 1 and zero gives 8; otherwise negative x gives 8 and positive x
					// gives 2.
					if (MainGame.highInt(this.lifetime) == 0) {
						dir4 = (MainGame.lowInt(this.lifetime) > 0) ? 4
							: (MainGame.lowInt(this.lifetime) < 0) ? 1 : 8;
					} else {
						dir4 = (MainGame.highInt(this.lifetime) < 0) ? 8 : 2;
					}
					__Entry.drawLaneCar(
						MainGame.highInt(this.position),
						MainGame.lowInt(this.position),
						dir4, this.paused);
				}
				break;
			case 18:
				__Entry.drawMarker(
					MainGame.highInt(this.position),
					MainGame.lowInt(this.position),
					super.state == 1 ? 3 - (__Entry.tick - this.lastChangeTick)
						: (super.state == 2 ? 0
							: (super.state == 3 ? __Entry.tick
								- this.lastChangeTick : -1)));
				break;
			case 20:
				__Entry.drawFlag(
					__Entry.spriteWidth(MainGame.highInt(this.position)),
					__Entry.spriteWidth(MainGame.lowInt(this.position)),
					this.lifetime != 0L);
				break;
		}
	}

	public final int getPriority() {
		switch (this.type) {
			case 11:
				// Adding 1000 puts a chasing car above every position-ordered piece in the
				// priority order.
				return this.chasing ? (1000 + MainGame.lowInt(this.position))
					: MainGame.lowInt(this.position);
			default:
				return MainGame.lowInt(this.position);
		}
	}

	private void tryLaunch() {
		if (this.type != 17) return;
		int input = __Entry.readInput(false) | MainGame.getKeys();
		if (input == 0) return;
		// By operator precedence, any state other than 0 accepts input, while state 0 needs more
		// than 15 ticks at home first.
		if (super.state != 0 || (__Entry.tick - this.lastChangeTick) > 15
			&& input != 0) {
			if (super.state == 0) {
				this.setState(1);
			}
			// When the input has a horizontal component it is reduced to the 0xA bits before the
			// velocity is built.
			if (MainGame.axisX(input) != 0) {
				input &= 0xA;
			}
			this.lifetime = MainGame.packLong(
				MainGame.axisX(input) * 10922,
				MainGame.axisY(input) * 10922);
		}
		// Keys are cleared even when a launch is refused, so a press made during the 15-tick wait
		// is dropped.
		MainGame.clearKeys();
		MainGame.clearPressed();
	}

	private final boolean onHit(Marker other) {
		if (other.type == 11) {
			// While already chasing, further cars only get paused and no score changes.
			if (this.chasing) {
				other.setPaused(true);
				return true;
			}
			// The first car hit stores that car's y velocity, starts the state-2 respawn timer and
			// subtracts score entry 2 if paused or entry 3 if not.
			this.chasing = true;
			this.direction = MainGame.lowInt(other.lifetime);
			this.setState(2);
			__Entry.addMinigameScore(this.position, -MainGame.getData(9, 1,
				this.paused ? 2 : 3));
			return true;
		}
		if (other.type == 18) return other.onPartnerHit(this);
		// A flag counts only while the player is unpaused. Collecting it pauses the player, frees
		// the flag's lane bit (set at spawn, so XOR clears it), adds score and removes the flag.
		if (other.type == 20 && !this.paused) {
			this.setPaused(true);
			spawnCount--;
			spawnMask ^= (1 << (7 + other.direction));
			__Entry.addMinigameScore(this.position, MainGame.getData(9, 1, 0));
			other.removeFromWorld();
		}
		return false;
	}

	private final boolean onPartnerHit(Marker other) {
		// A paused player reaching a gate is unpaused and scores entry 1 plus twice the
		// difficulty, and the gate moves to state 3.
		if (other.type == 17 && other.paused) {
			other.setPaused(false);
			__Entry.addMinigameScore(other.position,
				MainGame.getData(9, 1, 1) + (__Entry.difficulty << 1));
			this.setState(3);
			return true;
		}
		return false;
	}

	private void setState(int next) {
		this.lastChangeTick = __Entry.tick;
		super.state = next;
	}
}
