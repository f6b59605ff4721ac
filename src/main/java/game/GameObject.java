/*
 * Base for world objects kept in a doubly linked list ordered by getPriority, and in cell buckets
 * chained through cellLink. position packs two ints into a long; cellX and cellY divide each half
 * by 49152. moveTo re-sorts an alive node among its nearest alive neighbours and then hands the
 * old position to __Entry.moveNode. hasCollisionAt searches the 3×3 cells around a point.
 * Subclasses override the collision, priority and margin hooks and supply update, draw and
 * postUpdate.
 */
package game;

abstract class GameObject {
	boolean alive;
	protected __Entry world;
	GameObject previous;
	GameObject next;
	long position;
	byte slotId;
	byte cellLink;

	static int activeCount;

	protected int type;
	protected int state;
	protected long lifetime;
	protected boolean visible;


	final GameObject findPreviousActive() {
		// Skips dead nodes recursively; null means no alive node comes earlier.
		if (this.previous == null) {
			return null;
		}
		if (this.previous.alive) {
			return this.previous;
		}
		return this.previous.findPreviousActive();
	}

	final GameObject findNextActive() {
		if (this.next == null) {
			return null;
		}
		if (this.next.alive) {
			return this.next;
		}
		return this.next.findNextActive();
	}

	static int getActiveCount() {
		// Returns the elapsed value of gameTimer when isSolidEnabled holds, otherwise that of
		// frameTimer.
		if (__Entry.isSolidEnabled()) {
			return __Entry.gameTimer.getElapsed();
		}
		return __Entry.frameTimer.getElapsed();
	}

	final int cellX() {
		// A high half of 98304 gives column 2.
		return MainGame.highInt(this.position) / 49152;
	}

	final int cellY() {
		return MainGame.lowInt(this.position) / 49152;
	}

	boolean canCollide() {
		return true;
	}

	int getWidth() {
		return 0;
	}

	int getHeight() {
		return 0;
	}

	void place(final long n) {
		// The position is set before insertNode registers the node.
		this.moveTo(n);
		__Entry.insertNode(this);
	}

	final void moveTo(final long n) {
		// Nothing to do for an unchanged position. A dead object only records the new position and
		// is neither re-sorted nor rebucketed.
		if (this.position == n) {
			return;
		}
		final long position = this.position;
		this.position = n;
		if (!this.alive) {
			return;
		}
		final GameObject previousActive = this.findPreviousActive();
		final GameObject nextActive = this.findNextActive();
		final int priority = this.getPriority();
		// re-sort when the new position breaks the priority order
		if ((nextActive != null && nextActive.getPriority() < priority)
				|| (previousActive != null && previousActive.getPriority() > priority)) {
			__Entry.unlinkNode(this);
			__Entry.linkSorted(this, previousActive, nextActive);
		}
		__Entry.moveNode(this, position);
	}

	void placeAt(final int n, final int n2) {
		this.place(__Entry.cellPoint(n, n2));
	}

	final GameObject getNextInBucket() {
		// A non-negative cellLink ends the bucket chain; negative values reach the next node
		// through nodeAt.
		if (this.cellLink >= 0) {
			return null;
		}
		return __Entry.nodeAt(this.cellLink);
	}

	void removeFromWorld() {
		__Entry.removeNode(this);
	}

	static final void link(final GameObject before, final GameObject after) {
		// Either side may be null, which makes the other node a list end.
		if (before != null) {
			before.next = after;
		}
		if (after != null) {
			after.previous = before;
		}
	}

	final boolean hasCollisionAt(final long n) {
		// Returns on the first hit. Objects that can collide use a circle test with summed radii
		// and require the other to be visible; the rest use a box of half the summed sizes. Only
		// other solid, alive objects count, and canInteract decides last.
		final int column = __Entry.cellXOf(MainGame.highInt(n));
		final int row = __Entry.cellXOf(MainGame.lowInt(n));
		for (int n2 = row - 1; n2 <= row + 1; ++n2) {
			for (int n3 = column - 1; n3 <= column + 1; ++n3) {
				for (GameObject other = __Entry.firstInCell(n3, n2); other != null; other = other
						.getNextInBucket()) {
					if (other != this) {
						boolean a;
						if (!other.isSolid()) {
							a = false;
						} else {
							if (this.canCollide()) {
								a = (other.alive && other.visible
										&& MainGame.withinRadius(MainGame.subPacked(n, other.position),
												this.getRadius() + other.getRadius()));
							} else {
								a = (other.alive
										&& MainGame.abs(MainGame.highInt(other.position) - MainGame.highInt(n)) < (this
												.getWidth() + other.getWidth()) / 2
										&& MainGame.abs(MainGame.lowInt(other.position) - MainGame.lowInt(n)) < (this
												.getHeight() + other.getHeight()) / 2);
							}
							if (a) {
								a = this.canInteract(other);
							}
						}
						if (a) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	//Constructor
	GameObject(final __Entry world, final int type, final int variant, final long lifetime) {
		this.world = world;
		this.type = type;
		this.state = 0;
		this.lifetime = lifetime;
		this.visible = true;
	}

	public boolean isSolid() {
		return false;
	}

	public int getRadius() {
		return 0;
	}

	public boolean canInteract(final GameObject instance2) {
		return true;
	}

	public boolean isRemovable() {
		return false;
	}

	protected int getMargin() {
		return 1;
	}

	//Update/Draw/onHit
	public abstract void update();

	public abstract void draw();

	public abstract void postUpdate();

	public int getPriority() {
		return 1;
	}

	public final void updateVisibility(final int n, final int n2) {
		// The visible range widens by the margin on every side; with margin 1 and colStart 3,
		// column 2 is visible but column 1 is not.
		final int margin = this.getMargin();
		this.visible = (n >= __Entry.colStart - margin && n <= __Entry.colEnd + margin
				&& n2 >= __Entry.rowStart - margin && n2 <= __Entry.rowEnd + margin);
	}
}
