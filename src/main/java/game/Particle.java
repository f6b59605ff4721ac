/*
 * Pooled visual effects live in __Entry.effects, and the first __Entry.effectCount entries are the
 * active ones. spawn reuses the entry at effectCount, and placing it raises the count. Removal
 * swaps the entry with the last active one and then lowers the count, so active entries stay
 * packed at the front. update removes most off-screen effects and ends timed types once their age
 * passes getDuration; age is counted from the getActiveCount value taken at spawn. draw turns the
 * same age into animation progress.
 */
package game;

// Pooled visual-only object: decor and timed effects.
public final class Particle extends GameObject {
    /**
     * Read by getDuration, and only for type 45.
     */
    protected int lifetime2;
    protected int speed;

    private int poolIndex;

    private int startTick; // tick when the effect was spawned

    /**
     * Pool entries are built once per slot; poolIndex is the slot's position in __Entry.effects, and
     * a negative index keeps placement and removal from touching the pool count.
     */
    Particle(__Entry world, int poolIndex) {
        super(world, 36, 0, 0L);
        this.poolIndex = poolIndex;
    }

    static void spawn(int type, int quantity, long origin, long offset, int lifetime, int speed) {
        // the effect pool holds 16 entries
        if (__Entry.effectCount < 16) {
            Particle p = __Entry.effects[__Entry.effectCount];
            p.type = type;
            p.state = 0;
            p.lifetime = 0L;
            p.lifetime2 = lifetime;
            p.speed = speed;
            // Age is later taken as getActiveCount() minus this value, in both update and draw.
            p.startTick = GameObject.getActiveCount();

            // A fresh entry goes through place, whose override raises effectCount. An entry still
            // alive in this slot is only moved, so the count is not raised twice.
            if (!p.alive) {
                p.place(offset);
            }
            else {
                p.moveTo(offset);
            }
        }
    }

    /**
     * Lifetime here is 700 plus randomInt(400), which gives 700 up to 1099 if randomInt returns
     * 0..399. Note that the speed slot receives the caller's lifetime argument.
     */
    static void spawnScore(int x, int y, int lifetime) {
        spawn(45, 0, 0L,
                MainGame.packLong(x, y), 700 + MainGame.randomInt(400), lifetime);
    }

    @Override
    final void placeAt(int x, int y) {
        super.placeAt(x, y);
        if (poolIndex >= 0) {
            __Entry.effectCount++;
        }
    }

    @Override
    final void place(long offset) {
        super.place(offset);
        if (poolIndex >= 0) {
            __Entry.effectCount++;
        }
    }

    @Override
    final void removeFromWorld() {
        super.removeFromWorld();

        if (poolIndex >= 0) {
            // swap this entry with the last active one in the pool
            __Entry.effects[poolIndex] = __Entry.effects[__Entry.effectCount - 1];
            __Entry.effects[__Entry.effectCount - 1] = this;
            // Order matters here: the moved entry must learn its new slot before this entry's
            // index changes. With effectCount 5 and poolIndex 1, slot 1 gets the old slot-4 entry
            // with index 1, and this entry ends in slot 4, outside the active range 0..3. When
            // this entry is already last, each step leaves it in place.
            __Entry.effects[poolIndex].poolIndex = poolIndex;
            poolIndex = __Entry.effectCount - 1;
            __Entry.effectCount--;
        }
    }

    @Override
    public final void update() {
        updateVisibility(cellX(), cellY());

        // Only the listed types survive going off-screen; any other type is removed and skips the
        // timer check.
        if (!visible) {
            switch (type) {
                case 0:
                case 1:
                case 2:
                case 6:
                case 7:
                case 8:
                case 69:
                    break;

                default:
                    removeFromWorld();
                    return;
            }
        }

        switch (type) {
            case 42:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 68:
                // Self-removing after duration
                int age = GameObject.getActiveCount() - startTick;
                // The test is strictly greater: a type 42 effect with duration 200 is kept at age
                // 200 and removed at 201.
                if (age > getDuration()) {
                    removeFromWorld();
                    return;
                }
        }
    }

    @Override
    public final void postUpdate() {
    }

    @Override
    protected final int getMargin() {
        switch (type) {
            case 7:
            case 8:
            case 6:
                return 2;

            default:
                return 1;
        }
    }

    /**
     * Called only for the timed types in update and for types 45 and 46 in draw, so none of those
     * calls reach the 0 default.
     */
    private final int getDuration() {
        switch (type) {
            case 42:
                return 200;
            case 44:
                return 600;
            case 45:
                return lifetime2;
            case 46:
                return 400;
            case 47:
                return 200;
            case 48:
                return 400;
            case 68:
                return 1000;
            default:
                return 0;
        }
    }
    @Override
    public final int getPriority() {
        // Type 68 ranks highest at Integer.MAX_VALUE, then 45, then 44. Types 46 to 48 get 0, and
        // every other type gets 1.
        switch (type) {
            case 44:
                return 2147483642;
            case 45:
                return 2147483646;
            case 46:
            case 47:
            case 48:
                return 0;
            case 68:
                return Integer.MAX_VALUE;
            default:
                return 1;
        }
    }

    @Override
    public final void draw() {
        switch (type) {
            case 42:
                // Steps once per 50 units of age; an age of 120 gives phase 2.
                int phase = ((GameObject.getActiveCount() - startTick) / 50);
                __Entry.drawEffect(this, phase, speed);
                break;

            case 45: {
                // Age is scaled to 0..512 over the duration; an age of 350 out of 700 gives 256.
                int screenY = ((GameObject.getActiveCount() - startTick) << 9) / getDuration();
                __Entry.drawFxText(this, screenY);
            }
            break;

            case 46:
            {
                // Age is scaled to 0..256 over the fixed duration of 400; an age of 200 gives 128.
                int shakePhase = ((GameObject.getActiveCount() - startTick) << 8) / getDuration();
                __Entry.drawFxSpark(this, shakePhase);
            }
            break;

            // Types 47, 48, 68 and 44 draw nothing here, but they still time out in update.
            case 47:
                break;

            case 48:
                break;

            case 68:
                break;

            case 44:
                break;
        }
    }

    @Override
    public final boolean isRemovable() {
        return type != 45
                && type != 42;
    }

}
