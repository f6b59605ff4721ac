/*
 * Keeps the player (type 1, drawn as a vehicle) and actors of types 2 to 6 in one doubly linked
 * list. Along next, y never decreases, and the static player node is the anchor. Each step updates
 * physics and collisions only for actors within 160 units of the player in y, then calls
 * reposition to restore the order. Collision scans look only at neighbours within 17 units of y,
 * so they depend on that order. Camera and mode values are statics that reset writes and the
 * screen-coordinate and physics code read, so player must be set before reset, add, step or
 * clearAll.
 */
package game;

final class Actor {
	/**
	 * Anchor of the list: add inserts after it, clearAll detaches everything around it, and step
	 * and drawLayer measure their 160-unit windows from its y.
	 */
	public static Actor player;
	private Actor prev;
	public Actor next;
	public int type;
	public int x;
	public int y;
	/**
	 * For type 2 a forward speed from 0 to 5, for type 4 a travel speed that decays toward zero,
	 * for type 1 the player speed that the session lifetime mirrors.
	 */
	public int velocity;
	/**
	 * Impulse components added to x and y each step and then decayed by one toward zero; for type
	 * 4, velocityX instead holds the travel angle.
	 */
	private int velocityX;
	private int velocityY;
	/**
	 * Set on first contact; interact only deducts score while it is still false, so each actor
	 * costs points once.
	 */
	public boolean hasTriggered;
	public boolean facingRight;
	private boolean blocked;
	static boolean offRoad = false;
	public static int posX;
	public static int targetSpeed;
	public static int targetShift;
	public static int shiftX;
	public static int scrollY;
	static int cameraVelX;
	static int cameraLimit;
	static boolean changed;
	public static boolean done;
	public static boolean jumping;
	public static boolean isSliding;

	/**
	 * Puts the player at x 0, y 50 with no speed and recentres the camera; true empties the list
	 * first. With width 8, shiftX is ((-4<<8)/46<<3)>>9 = (-22<<3)>>9 = -1, and cameraLimit
	 * becomes 130.
	 */
	public static void reset(final boolean b) {
		if (b) {
			clearAll();
		}
		posX = 0;
		Actor.player.x = 0;
		player.y = 50;
		player.velocity = 0;
		shiftX = ((player.x - (player.width() >> 1) << 8) / 46 << 3 >> 9);
		scrollY = player.y;
		cameraVelX = 0;
		cameraLimit = 80 + player.y;
	}

	/**
	 * Turns player velocity into the y distance per step: velocity 40 maps to angle 90,
	 * MainGame.sin gets that angle and an amplitude chosen by session type, reverse motion gets
	 * half, and the result is scaled by 8/12. A step of 9 gives 72/12 = 6; a step that rounds to 0
	 * still returns ±1, so a moving player never stalls.
	 */
	private static int getTurnRate() {
		final int angle = player.velocity * 90 / 40;
		int amplitude = 0;
		switch (__Entry.currentSession.type) {
		case 0: {
			amplitude = 10;
			break;
		}
		case 1: {
			amplitude = 9;
			break;
		}
		default: {
			amplitude = 8;
			break;
		}
		}
		int step = MainGame.sin(angle, amplitude);
		if (player.velocity < 0) {
			step >>= 1;
		}
		if (step == 0) {
			if (player.velocity < 0) {
				return -1;
			}
			if (player.velocity > 0) {
				return 1;
			}
			return 0;
		} else {
			return (step << 3) / 12;
		}
	}

	/**
	 * Reads the neighbour before each unlink, because unlink clears both links; the player ends up
	 * alone in the list.
	 */
	public static void clearAll() {
		Actor value = Actor.player.next;
		while (value != null) {
			final Actor current = value;
			value = value.next;
			current.unlink();
		}
		value = Actor.player.prev;
		while (value != null) {
			final Actor current = value;
			value = value.prev;
			current.unlink();
		}
	}

	/**
	 * Splices the actor in right after the player and lets reposition slide it to its y-sorted
	 * place, so callers need not find the position.
	 */
	public static void add(final Actor actor) {
		if (Actor.player.next != null) {
			Actor.player.next.prev = actor;
			actor.next = Actor.player.next;
		}
		Actor.player.next = actor;
		actor.prev = Actor.player;
		actor.reposition();
	}

	/**
	 * The forward pass processes the first actor more than 160 ahead and then stops. The backward
	 * pass starts at the player and stops on the first actor more than 160 behind, leaving it
	 * unprocessed.
	 */
	public static void step() {
		Actor play = Actor.player.next;
		while (play != null) {
			play.updatePhysics();
			if (play.isMoving()) {
				play.handleCollisions(true);
			}
			if (play.y - Actor.player.y > 160) {
				break;
			}
			play = play.next;
		}
		play = Actor.player;
		do {
			play.updatePhysics();
			if (play.isMoving()) {
				play.handleCollisions(true);
			}
			if (play.prev == null) {
				break;
			}
			play = play.prev;
		} while (Actor.player.y - play.y <= 160);
		// Every node from that point to the list end is re-sorted. next is saved first because
		// reposition can move the node and change its links.
		while (play != null) {
			final Actor a = play.next;
			play.reposition();
			play = a;
		}
	}

	/**
	 * Walks backwards from the given actor, drawing only types that map to the requested layer;
	 * types 3 and 4 stay on layer 0. Once past the player, the walk ends at the first actor whose
	 * screen y exceeds 160.
	 */
	static void drawLayer(final Actor actor, final int layer) {
		boolean passedPlayer = false;
		for (Actor actor2 = actor; actor2 != null; actor2 = actor2.prev) {
			if (!passedPlayer) {
				if (actor2 == Actor.player) {
					passedPlayer = true;
				}
			} else if (actor2.getScreenY() > 160) {
				break;
			}
			int typeLayer = 0;
			switch (actor2.type) {
			case 5: {
				typeLayer = 0;
				break;
			}
			case 2: {
				typeLayer = 1;
				break;
			}
			case 1: {
				typeLayer = 2;
				break;
			}
			case 6: {
				typeLayer = 3;
				break;
			}
			}
			if (typeLayer == layer) {
				switch (actor2.type) {
				case 1:
					__Entry.drawVehicle(actor2.getScreenX(), actor2.getScreenY());
					break;
				case 2:
					__Entry.drawPointerAt(actor2.getScreenX(), actor2.getScreenY(), actor2.facingRight);
					break;
				case 3:
					__Entry.drawHouse(actor2.getScreenX(), actor2.getScreenY(), actor2.hasTriggered);
					break;
				case 4:
					__Entry.drawPickup(actor2.getScreenX(), actor2.getScreenY());
					break;
				case 5:
					__Entry.drawObstacle(actor2.getScreenX(), actor2.getScreenY());
					break;
				}
			}
		}
	}

	public Actor(final int type) {
		this.type = type;
	}

	private void updatePhysics() {//updates actor
		switch (this.type) {
		// Probes one body length ahead in the facing direction with a check that does not
		// interact, then restores y, so blocked reflects only what lies directly in front.
		case 2:
			this.y += (this.facingRight ? this.getHeight() : (-this.getHeight()));
			if (this.handleCollisions(false)) {
				this.blocked = true;
			} else {
				this.blocked = false;
			}
			this.y -= (this.facingRight ? this.getHeight() : (-this.getHeight()));
			// Blocked or triggered actors lose one unit of speed per step down to 0; others gain
			// one up to 5. At speed 5 the move is 40/12 = 3.
			if (this.blocked || this.hasTriggered) {
				if (--this.velocity < 0) {
					this.velocity = 0;
				}
			} else if (++this.velocity > 5) {
				this.velocity = 5;
			}

			if (this.facingRight) {
				this.y += (this.velocity << 3) / 12;
			} else {
				this.y -= (this.velocity << 3) / 12;
			}
			// Collision impulses move the actor, then shrink by one toward zero, so an impulse of
			// 3 moves 3, 2, 1 and stops.
			this.x += this.velocityX;
			this.y += this.velocityY;
			if (this.velocityX < 0) {
				++this.velocityX;
			}
			if (this.velocityY < 0) {
				++this.velocityY;
			}
			if (this.velocityX > 0) {
				--this.velocityX;
			}
			if (this.velocityY > 0) {
				--this.velocityY;
			}
			break;
		case 4:
			if (this.velocity != 0) {
				this.x += MainGame.sin(this.velocityX, MainGame.abs(this.velocity));
				this.y += MainGame.cos(this.velocityX, this.velocity);
				final int n;
				// Speed decays by *240>>8. Positives always shrink (10 becomes 9). For -15 to -1
				// the shift leaves the value unchanged (-10*240>>8 = -10), so the speed steps one
				// toward zero instead.
				if ((n = this.velocity * 240 >> 8) == this.velocity) {
					this.velocity += ((this.velocity > 0) ? -1 : 1);
					break;
				}
				this.velocity = n;
				break;
			}
			break;
		case 1:
			// Reaching y 0 or below switches the game state to 47 and skips the rest of the
			// update.
			this.y += getTurnRate();
			if (this.y <= 0) {
				MainGame.setState(47);
				return;
			}
			if (__Entry.currentSession.state == 2) {
				// Session state 2 brakes by 3 per step, snapping to 0 inside ±3.
				if (this.velocity >= -3 && this.velocity <= 3) {
					this.velocity = 0;
				} else {
					this.velocity += ((this.velocity < 0) ? 3 : ((this.velocity > 0) ? -3 : 0));
				}
			}
			// One more unit of friction applies when not sliding. With sound off, it also applies
			// on frames where bits 2 and 3 of frameCount are clear (4 of every 16) while moving
			// and neither jumping nor done.
			if (!Actor.isSliding || (!__Entry.soundOn && (__Entry.frameCount & 0xC) == 0x0
					&& this.velocity != 0 && !Actor.jumping && !Actor.done)) {
				this.velocity += ((this.velocity < 0) ? 1 : ((this.velocity > 0) ? -1 : 0));
			}
			__Entry.currentSession.lifetime = this.velocity;
			break;
		}
	}

		private void interact(final Actor actor) { //interact

			switch (this.type) {
			case 2:
				switch (actor.type) {
				// Hands over the whole impulse and pushes both actors one unit apart on each axis,
				// comparing centres in negated coordinates.
				case 2:
					actor.velocityX = this.velocityX;
					actor.velocityY = this.velocityY;
					this.velocityX = 0;
					this.velocityY = 0;
					final int sign = ((-actor.x + (actor.width() >> 1) < -this.x + (this.width() >> 1)) ? 1 : -1);
					final int sign2 = ((-actor.y + (actor.getHeight() >> 1) < -this.y + (this.getHeight() >> 1)) ? 1 : -1);
					actor.x += sign;
					this.x -= sign;
					actor.y += sign2;
					this.y -= sign2;
					actor.hasTriggered = true;
					this.hasTriggered = true;
					break;
				case 3:
					actor.hasTriggered = true;
					this.hasTriggered = true;
					break;
				case 4:
					actor.hasTriggered = true;
					actor.velocityX = this.angleTo(actor) + GameClock.random() % 15;
					// Launch speed is (velocityX+velocityY+7)*300>>8; zero impulses give 2100>>8 =
					// 8.
					actor.velocity = (this.velocityX + this.velocityY + 7) * 300 >> 8;
					break;
				case 1:
					actor.x += ((-actor.x + (actor.width() >> 1) < -this.x + (this.width() >> 1)) ? 1 : -1);
					actor.y += ((-actor.y + (actor.getHeight() >> 1) < -this.y + (this.getHeight() >> 1)) ? 1 : -1);
					break;
				case 5:
					this.velocityX = 0;
					this.velocityY = 0;
					this.hasTriggered = true;
					this.velocity = 0;
					break;
				}
				break;

			case 1:
				switch (actor.type) {
				case 5:
					if (!actor.hasTriggered) {
						if (__Entry.currentSession.state != 2) {
							__Entry.addScoreAt(__Entry.cellToFixed(actor.getScreenX()) + __Entry.camX, __Entry.cellToFixed(actor.getScreenY()) + __Entry.camY, -1);
						}
						actor.hasTriggered = true;
					}
					// Reverses the player at a quarter of its speed (12 becomes -3) on every
					// contact, not just the first.
					this.velocity = -this.velocity >> 2;
					Actor.isSliding = false;
					break;
				case 3:
					if (!actor.hasTriggered) {
						this.velocity >>= 1;
						if (__Entry.currentSession.state != 2) {
							__Entry.addScoreAt(__Entry.cellToFixed(actor.getScreenX()) + __Entry.camX, __Entry.cellToFixed(actor.getScreenY()) + __Entry.camY, -5);
						}
						actor.hasTriggered = true;
					}
					break;
				case 4:
					actor.hasTriggered = true;
					actor.velocityX = this.angleTo(actor) + GameClock.random() % 15;
					// A turn rate of 6 gives -2400>>8 = -10.
					actor.velocity = -getTurnRate() * 400 >> 8;
					break;
				case 2:
					if (!actor.hasTriggered) {
						if (__Entry.currentSession.state != 2) {
							__Entry.addScoreAt(__Entry.cellToFixed(actor.getScreenX()) + __Entry.camX, __Entry.cellToFixed(actor.getScreenY()) + __Entry.camY, -10);
						}
						actor.hasTriggered = true;
					}
					// The struck actor gets an impulse along the angle between the two, scaled by
					// 200/256 of the turn rate. The player rebounds at a quarter speed and both
					// are nudged apart.
					final int angle = this.angleTo(actor);
					actor.velocityX = MainGame.sin(angle, MainGame.abs(getTurnRate()) * 200 >> 8);
					actor.velocityY = MainGame.cos(angle, -getTurnRate() * 200 >> 8);
					this.velocity = -this.velocity >> 2;
					actor.x += ((-actor.x + (actor.width() >> 1) < -this.x + (this.width() >> 1)) ? 1 : -1);
					actor.y += ((-actor.y + (actor.getHeight() >> 1) < -this.y + (this.getHeight() >> 1)) ? 1 : -1);
					Actor.changed = true;
					Actor.isSliding = false;
					break;
				}
			}
		}

		/**
		 * Item width
		 */
		public final int width() {
			// Type 1 width depends on session type; an unlisted type or session type gives 0.
			switch (this.type) {
			case 2:
				return 8;
			case 4:
				return 3;
			case 5:
				return 2;
			case 1:
				switch (__Entry.currentSession.type) {
				case 0:
					return 8;
				case 1:
					return 8;
				case 2:
					return 9;
				}
				break;
			case 3:
				return 12;
			}
			return 0;
		}

		/**
		 * Item Height
		 */
		public final int getHeight() {
			// At most 16 is returned, which handleCollisions' 17-unit window relies on.
			switch (this.type) {
			case 2:
				return 15;
			case 4:
				return 3;
			case 5:
				return 0;
			case 1:
				switch (__Entry.currentSession.type) {
				case 0:
					return 15;
				case 1:
					return 16;
				case 2:
					return 15;
				}
				break;
			case 3:
				return 4;
			}
			return 0;
		}

		//Screen X
		public final int getScreenX() {
			// Increasing x lowers the screen column; an actor with x equal to shiftX sits at
			// column 64.
			return Actor.shiftX - this.x + 64;
		}

		/**
		 * Y position on screen
		 */
		public final int getScreenY() {
			// An actor at scrollY sits at row 80; one 80 units higher in y sits at row 0.
			return Actor.scrollY - this.y + 80;
		}

		public final void reposition() {
			// Runs at most one direction per call, and both tests are strict, so equal y values
			// keep their order.
			if (this.prev != null && this.prev.y > this.y) {
				if (this.prev != null) {
					Actor actor = this.prev;
					this.unlink();
					// Stops at the first node whose y is not above this one, or at the head.
					for (; actor.y > this.y && actor.prev != null; actor = actor.prev) {
					}
					// Past the first node, this one becomes the first.
					if (actor.y > this.y) {
						actor.prev = this;
						this.next = actor;
						return;
					}
					// Otherwise the node goes between the found node and its successor.
					final Actor following = actor.next;
					if (following != null) {
						following.prev = this;
					}
					actor.next = this;
					this.next = following;
					this.prev = actor;
				}
				return;
			}
			if (this.next != null && this.next.y < this.y) {
				if (this.next != null) {
					Actor actor = this.next;
					this.unlink();
					for (; actor.y < this.y && actor.next != null; actor = actor.next) {
					}
					// Past the last node, this one becomes the last.
					if (actor.y < this.y) {
						actor.next = this;
						this.prev = actor;
						return;
					}
					// Otherwise the node goes between the found node and its predecessor.
					final Actor preceding = actor.prev;
					if (preceding != null) {
						preceding.next = this;
					}
					actor.prev = this;
					this.prev = preceding;
					this.next = actor;
				}
			}
		}

		/**
		 * Remove the node from the list
		 */
		private void unlink() {
			if (this.next != null) {
				this.next.prev = this.prev;
			}
			if (this.prev != null) {
				this.prev.next = this.next;
			}
			this.prev = (this.next = null);
		}


		private boolean isMoving() {
			switch (this.type) {
			case 2:
			case 4:
				// Types 2 and 4 count as moving only once triggered and carrying a nonzero
				// impulse, then fall through to return true.
				if (!this.hasTriggered || (this.velocityX == 0 && this.velocityY == 0)) {
					return false;
				}
			case 1:
				return true;
			}
			return false;
		}

		private int angleTo(final Actor actor) {
			// Maps the centre offset, relative to half the summed widths, onto angles around 180.
			// Equal centres give 180; an offset of exactly half the summed widths gives
			// (128*360>>9)+180 = 270.
			return ((-actor.x + (actor.width() >> 1) - (-this.x + (this.width() >> 1)) << 7) / (actor.width() + this.width() >> 1) * 360 >> 9) + 180;
		}

		/**
		 * Handles Specific Collisions
		 */
		public final boolean handleCollisions(final boolean b) {
			Actor actor = this.next;
			boolean b2 = false;
			// 17 exceeds the tallest actor, so no node further along the sorted list can overlap
			// and the scan stops.
			while (actor != null && actor.y - this.y < 17) {
				if (this.overlaps(actor)) {
					// With b false this is a probe that returns on the first overlap without
					// calling interact.
					if (!b) {
						return true;
					}
					b2 = true;
					if (b) {
						this.interact(actor);
					}
				}
				actor = actor.next;
			}
			actor = this.prev;
			while (actor != null && this.y - actor.y < 17) {
				if (this.overlaps(actor)) {
					if (!b) {
						return true;
					}
					b2 = true;
					if (b) {
						this.interact(actor);
					}
				}
				actor = actor.prev;
			}
			return b2;
		}


		private boolean overlaps(final Actor actor) {//collision between 2 sprites
			// When the other actor starts further along in negated x, the roles swap; the swapped
			// call always takes this branch, so recursion is one level deep.
			if (-actor.x <= -this.x) {
				if (-actor.x + actor.width() > -this.x) {
					// Whichever actor starts lower in negated y must extend past the other's
					// start.
					if (-actor.y < -this.y) {
						if (-actor.y + actor.getHeight() > -this.y) {
							return true;
						}
					} else if (-this.y + this.getHeight() > -actor.y) {
						return true;
					}
				}
			} else if (actor.overlaps(this)) {
				return true;
			}
			return false;
		}


		public static boolean isFree(int n, final int n2) {
			for (Actor actor = Actor.player; actor != null; actor = actor.next) {
				// Spans [y, y+height] and [n, n+n2] count as touching at their bounds; only the
				// player and the nodes after it are checked.
				if (actor.y <= n + n2 && actor.y + actor.getHeight() >= n) {
					return false;
				}
			}
			return true;
		}
	}
