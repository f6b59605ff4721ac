/*
 * Runs the game engine as a MIDlet base class. startApp shows a splash screen on its first call;
 * on a later call with state 0 it loads the database from "/db", starts a timer-driven frame task
 * and opens the title screen. Each screen is a row of database table 0, whose packed bytes name
 * hooks, a text pager or list, a repaint flag, a worker thread and a time limit. applyScreenKey
 * looks up key rules in table 4, checks a condition, runs a hook and may call switchScreen or
 * branch through tables 2 and 3. onKey and onKeyRelease update bit masks under a lock that
 * drawFrame also holds while it advances the clock, runs per-frame hooks and paints the current
 * screen.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

abstract class MainGame extends MIDlet implements Runnable {

	/**
	 * Set while the final image is shown. onKey then reacts only to the two soft keys, and
	 * drawFrame paints the dialog instead of the game.
	 */
	private static boolean lastShown;
	/**
	 * Set by switchScreen when screen 54 is requested. Like lastShown, it sends key handling and
	 * painting to the exit dialog.
	 */
	private static boolean exitDialog;
	private static Image lastImage;
	/**
	 * Read by exitGame: when true, a web address is opened through platformRequest before the
	 * MIDlet is destroyed.
	 */
	private static boolean needConnection;
	/**
	 * Polled by tickFrame, which calls exitGame once this is set.
	 */
	private static boolean exitRequested;

	/**
	 * Serves both as the period of the frame timer task and as the time budget, in milliseconds,
	 * that one beginLoad call may spend loading.
	 */
	private static int frameTimeoutMs = 60;

	protected static GameView gameCanvas;
	protected static Display display;

	static __Entry app;

	private static Object lock = new Object();

	protected static Graphics graphics;
	protected static int regionWidth;
	protected static int regionHeight;
	private static int offsetX;
	private static int offsetY;
	/**
	 * popRegion reads the parent size from the two ints below the popped frame, so the base frame
	 * that drawFrame writes must be in place before any push.
	 */
	private static int[] transformStack = new int[72];
	private static int transformTop;

	/**
	 * Sine of 0 to 90 whole degrees, where 65536 means 1. The static block fills it and sin()
	 * reads it.
	 */
	private static int[] sinTable = new int[91];

	// [0] = steps to load, [1] = steps done
	static int[] loadStats = new int[2];
	/**
	 * Shared scratch array for resource reads, record store data and PNG assembly. Each user
	 * overwrites it, so callers must finish with its content before the next load, save or image
	 * build.
	 */
	protected static final byte[] buffer = new byte[2872];

	private static DataInputStream imageStream;
	/**
	 * Bit mask of sprite groups from the last beginLoad call. A sprite is loaded when column 0 of
	 * its table 6 row shares a bit with this mask.
	 */
	private static int requiredGroups;
	/**
	 * Index of the next image that loadNextImage visits. Images are read in file order, so the
	 * stream position follows this cursor.
	 */
	private static int imageCursor;
	/**
	 * Inclusive range of sprite ids loaded regardless of groups. beginLoad sets both ends to -1,
	 * which selects no id of 0 or more.
	 */
	private static int rangeStart;
	private static int rangeEnd;
	/**
	 * The four done flags that beginLoad works through in order: images, then frames, then
	 * sprites, then the extra pending step of __Entry.
	 */
	private static boolean spritesReady;
	private static boolean imagesDone;
	private static boolean framesReady;
	private static boolean extraDone;
	private static long loadStartTime;
	private static boolean loading = false;
	/**
	 * Built by loadOutfits for each sprite id: a two-byte header length, the header, a two-byte
	 * frame count, then a two-byte image index per frame. def[2] to def[8] hold the anchor, speed,
	 * x and y offsets, cell width and height, and the frame total that loadImages fills in.
	 */
	private static byte[][] spriteDefs = new byte[36][];
	/**
	 * Five bytes per image: a two-byte palette index, a transform byte and a two-byte block
	 * number. Images with the same block number are built from the same stored data.
	 */
	private static byte[][] imageInfo;
	/**
	 * One byte array per palette, three bytes per colour entry.
	 */
	private static byte[][] palettes;
	private static int paletteCount;
	private static Image[] images;
	private static byte[] imageNeeded;
	private static int imageCount;
	/**
	 * True while the current block's data has not been consumed from imageStream, so moving on to
	 * another block must skip those bytes.
	 */
	private static boolean blockUnread;
	/**
	 * Type, size and pixels of the most recently read block. They are kept so that later images of
	 * the same block can be built without reading the stream again.
	 */
	private static int blockType;
	private static int rawWidth;
	private static int rawHeight;
	private static int blockLength;
	private static byte[] rawPixels;
	/**
	 * True when the block fields above hold data that was read for the current block.
	 */
	private static boolean blockLoaded;

	private static Font[] fonts = new Font[2];
	/**
	 * Offsets of the shadow copies drawn before font 0 text. The one entry gives a single shadow
	 * one pixel right and one pixel down.
	 */
	private static final byte[][] shadowOffsets = { { 1, 1 } };

	/**
	 * One bit per game action currently pressed. onKey sets the bits; a release clears them,
	 * either at once or at the end of the frame.
	 */
	private static long pressedActions;
	/**
	 * Releases that arrived in the same tick as their press. drawFrame removes these bits from
	 * pressedActions after the frame.
	 */
	private static long releasedActions;
	/**
	 * Held key bits. keyDownMask covers codes 0 to 63. keyDownNeg covers codes -1 to -63, indexed
	 * by the negated code. The Up masks defer same-tick releases in the same way as
	 * releasedActions.
	 */
	private static long keyDownMask;
	private static long keyDownNeg;
	private static long keyUpMask;
	private static long keyUpNeg;
	/**
	 * Clock times of the last press and release, read by repeatPressTime. switchScreen zeroes
	 * both.
	 */
	private static int pressTime;
	private static int releaseTime;
	/**
	 * Value of tick at the last key press. A release within the same tick is deferred.
	 */
	private static int pressFrame;
	/**
	 * Set once drawFrame has painted the pause bar. The main menu shortcut to the final image in
	 * onKey only works while this is false.
	 */
	private static boolean pauseShown;

	/**
	 * Tables read by loadDatabase. Each is a flat row-major int array, and dbColumns gives the row
	 * width that getData multiplies by.
	 */
	private static int[][] dbTable;
	private static int[] dbColumns;

	private Timer timer;

	private FrameTask frameTask;

	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;

	/**
	 * Four text pagers registered by worker 2. getPager picks one using a byte of the screen's
	 * table 0 row.
	 */
	private static TextPager[] menus = new TextPager[4];
	/**
	 * Scratch line lengths for drawWrappedCentered, which handles at most 20 lines. Unused entries
	 * hold -1.
	 */
	private static short[] lineLengths = new short[20];
	/**
	 * Alignment found by findAlignment: 'l', 'c', 'i', or zero for none. It is shared state, so
	 * findAlignment must run before the lineLength or drawTextLine call that reads it.
	 */
	private static char alignMode;
	private static int[] crcTable;

	/**
	 * List value of screen 46, used there in place of levels.
	 */
	static int optionCursor;

	/**
	 * Worker threads indexed by worker id. run finds its id by looking itself up here, so a thread
	 * must be stored before it starts.
	 */
	private static Thread[] workers = new Thread[3];

	private static boolean firstStart = true;

	static MainGame instance;

	private static Image[] titleImages;
	private static int titleFrame;
	private static int titleTime;

	/**
	 * Frame counter advanced by tickFrame. It is compared with pressFrame to detect releases in
	 * the same tick as the press.
	 */
	static int tick;
	// 0 = not started, 1 = running, 2 = paused
	static volatile int state = 0;

	/**
	 * Lines drawn by drawExitDialog in both of its modes.
	 */
	private static String[] labels = { "更多精彩游戏", "尽在游戏频道", "portal.example" };

	/**
	 * One bit mask per screen of the rule ids (table 4 keys) offered on that screen. reloadSlots
	 * and refreshOnce walk the set bits upward from bit 0.
	 */
	private static long[] stateFlags = new long[62];
	/**
	 * List selection index for each screen. setLevel writes the entry of the current screen.
	 */
	private static int[] levels = new int[62];
	private static final GameClock clock = new GameClock(null);
	/**
	 * Row of table 0 that describes the screen now shown. exitGame sets it to 0.
	 */
	private static int currentScreen = 0;
	/**
	 * Key queued by setState. flushPending applies it on the next key press or frame; -1 means
	 * nothing is queued.
	 */
	private static int pendingAction = -1;
	/**
	 * Rule ids bound to fixed places, indexed by the type in column 0 of table 1; -128 means
	 * empty. Slots 0 and 5 back the left soft key, slots 1 and 3 the right one.
	 */
	private static int[] slots = new int[6];
	/**
	 * Rule ids of type 2, collected in order as list items. The first historyCount entries are
	 * valid.
	 */
	private static int[] history = new int[16];
	private static int historyCount;
	/**
	 * Clock time at which the current screen was entered.
	 */
	private static int enterTick;
	/**
	 * Clock time after which drawFrame applies key 35. Integer.MAX_VALUE means no limit.
	 */
	private static int limitTick = Integer.MAX_VALUE;
	private static int lastTickSeen;
	/**
	 * Repaint request flags. markDirty sets them; drawFrame consumes them and exposes the
	 * full-repaint state to paint code through repaintingFull.
	 */
	private static boolean needRepaint;
	private static boolean fullRepaint;
	private static boolean repaintingFull;
	/**
	 * Text pager of the current screen when its table 0 type is 1, otherwise null.
	 */
	private static TextPager currentMenu;
	/**
	 * Item count and cursor of a list screen (type 2). A menuSize of 0 turns off cursor moves in
	 * applyScreenKey.
	 */
	private static int menuSize;
	private static int menuCursor;
	/**
	 * Once-per-screen flags that switchScreen resets: whether the byte-3 hook has run, whether the
	 * worker has started, and whether the screen has been painted at least once.
	 */
	private static boolean slotsSaved;
	private static boolean workerStarted;
	private static boolean screenPainted;
	/**
	 * True during switchScreen, so that refreshOnce does not rebuild the slots halfway through a
	 * change.
	 */
	private static boolean busy = false;
	/**
	 * Pager value that refreshMenu last bound into the soft key slots. -128 makes the next
	 * refreshMenu rebind.
	 */
	private static int lastAction = -128;
	/**
	 * For each screen, the screen it was entered from. The back value -4 returns there.
	 */
	private static int[] lastSlot = new int[62];
	private static int lastMenuValue;

	static {
		// Fills sinTable[1..90] with a 90-step recurrence that advances the pair (cos, sin) in
		// 24-bit fixed point, starting from cos = 1 << 24 at angle 0. Shifting right by 8 stores
		// each value at the 16-bit scale that sin() expects. sinTable[0] stays 0.
		long sin = 0;
		long cos = 16777216;
		long sc = 2555;
		long cc = 292802;
		for (int i = 0; i < 90; i++) {
			long tcos = cos;
			cos -= ((sc * cos) >> 24) + ((cc * sin) >> 24);
			sin += ((cc * tcos) >> 24) - ((sc * sin) >> 24);
			sinTable[i + 1] = (int) (sin >> 8);
		}
		(new String[1])[0] = "你确定访问游戏频道吗？";
	}

	/**
	 * Binds the entry MIDlet, its Display and a new GameView canvas. startApp calls this before
	 * createTimer and loadDatabase, and the static helpers that use app depend on it.
	 */
	static final void init(__Entry app) {
		MainGame.app = app;
		display = Display.getDisplay(app);
		gameCanvas = new GameView();
	}

	static final void pushRegion(long rect) {
		pushRegionAt(rect, 0, 0);
	}

	// rect packs x, y, width and height into 16 bits each, highest first
	static final void pushRegionAt(long rect, int dx, int dy) {
		// Unpacks the rectangle and makes its origin relative to the current camera offset. It
		// then pushes the region shifted by dx, dy, recording the unshifted origin as the camera
		// delta. Example: x 10, y 20, w 50, h 30 with offset 0 and dx 2 translates by (12, 20) and
		// adds (10, 20) to the offsets.
		int height = (int) rect & 0xffff;
		int width = (int) (rect >> 16) & 0xffff;
		int top = ((int) (rect >> 32) & 0xffff) - offsetY;
		int left = ((int) (rect >> 48) & 0xffff) - offsetX;
		pushViewState(left + dx, top + dy, width, height, left, top);
	}

	/**
	 * Pushes a region at x, y relative to the current origin; x, y are also added to the camera
	 * offset.
	 */
	static final void pushRect(int x, int y, int w, int h) {
		pushViewState(x, y, w, h, x, y);
	}

	static final void popRegion() {
		// Skips the size pair of the frame being popped, then reads back its camera delta and
		// translation. What remains below is the parent frame, whose top two ints are its width
		// and height.
		transformTop -= 2;
		int oldCameraBottom = transformStack[--transformTop];
		int oldCameraLeft = transformStack[--transformTop];
		int oldOffsetY = transformStack[--transformTop];
		int oldOffsetX = transformStack[--transformTop];
		int h = regionHeight = transformStack[transformTop - 1];
		int w = regionWidth = transformStack[transformTop - 2];

		// The clip is set to the parent's full bounds rather than restored, so a clip the parent
		// had narrowed itself is replaced.
		graphics.translate(-oldOffsetX, -oldOffsetY);
		setClip(graphics, 0, 0, w, h);

		offsetX -= oldCameraLeft;
		offsetY -= oldCameraBottom;
	}

	static final void fillRegion(int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, regionWidth, regionHeight);
	}

	/**
	 * Places the text in the current region from the anchor bits: right edge or centre
	 * horizontally; bottom, centre or font baseline vertically; otherwise the top-left corner.
	 * Returns the drawn width, or 0 for null text.
	 */
	static final int drawRegionText(int fontType, String text, int aligntype) {
		if (text == null) {
			return 0;
		} else {
			int drawX = 0;
			int drawY = 0;

			if ((aligntype & Graphics.RIGHT) != 0) {
				drawX = 0 + regionWidth;
			} else if ((aligntype & Graphics.HCENTER) != 0) {
				drawX = 0 + regionWidth / 2;
			}

			if ((aligntype & Graphics.BOTTOM) != 0) {
				drawY = 0 + regionHeight;
			} else if ((aligntype & Graphics.VCENTER) != 0) {
				drawY = 0 + regionHeight / 2;
			} else if ((aligntype & Graphics.BASELINE) != 0) {
				drawY = 0 + fonts[fontType].getBaselinePosition();
			}
			return drawString(fontType, graphics, text, drawX, drawY, aligntype);
		}
	}

	/**
	 * Uses the same layout that pushRegionAt unpacks. Each field must lie in 0..65535, because
	 * negative values sign-extend into the higher fields.
	 */
	private static long packRect(int x, int y, int w, int h) {
		return (long) x << 48 | (long) y << 32 | w << 16 | h;
	}

	static final int rectWidth(long v) {
		return (int) (v >> 16) & 0xffff;
	}

	static final int rectHeight(long v) {
		return (int) v & 0xffff;
	}

	/**
	 * Pushes six ints per view: translation, camera delta and size. popRegion unwinds exactly these
	 * six, so every push must be paired with one pop. The 72-int stack allows 12 frames including
	 * the 2-int base frame written by drawFrame.
	 */
	private static final void pushViewState(int offsetX, int offsetY,
			int screenWidth, int screenHeight,
			int cameraLeft, int cameraBottom) {

		transformStack[transformTop++] = offsetX;
		transformStack[transformTop++] = offsetY;
		transformStack[transformTop++] = cameraLeft;
		transformStack[transformTop++] = cameraBottom;
		transformStack[transformTop++] = screenWidth;
		regionWidth = screenWidth;
		transformStack[transformTop++] = screenHeight;
		regionHeight = screenHeight;

		graphics.translate(offsetX, offsetY);
		clipRect(graphics, 0, 0, screenWidth, screenHeight);

		MainGame.offsetX += cameraLeft;
		MainGame.offsetY += cameraBottom;
	}

	/**
	 * A negative id gives null, which drawRegionText treats as nothing to draw.
	 */
	static final String getText(int i) {
		if (i < 0) {
			return null;
		}
		return UiStrings.strings[i];
	}

	private static void sleepMs(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	static final int sign(int i) {
		if (i == 0)
			return 0;
		if (i < 0)
			return -1;
		else
			return 1;
	}

	/**
	 * For Integer.MIN_VALUE the negation overflows and the result stays negative.
	 */
	static final int abs(int i) {
		if (i < 0) {
			return -i;
		}
		return i;
	}

	static final int max(int i, int i1) {
		if (i > i1) {
			return i;
		}
		return i1;
	}

	static final int min(int i, int i1) {
		if (i < i1) {
			return i;
		}
		return i1;
	}

	/**
	 * The low bound is checked first, so when lo exceeds hi every value below lo returns lo.
	 */
	static final int clamp(int i, int i1, int i2) {
		if (i < i1) {
			return i1;
		}
		if (i > i2) {
			return i2;
		}
		return i;
	}

	static final int cos(int angle, int scale) {
		return sin(angle + 90, scale);
	}

	/**
	 * Folds the angle into 0..359, maps each quadrant onto the 0..90 table by symmetry, and scales
	 * the 16-bit fraction by scale. Example: sin(210, 100) falls in quadrant 2, so r =
	 * -sinTable[30], about half of 65536, and the result is about -50.
	 */
	static final int sin(int angle, int scale) {
		int k = angle % 360;
		long r;
		r = 0;

		if (k < 0) {
			k += 360;
		}

		switch (k / 90) {
		case 0:
			r = sinTable[k];
			break;
		case 1:
			r = sinTable[180 - k];
			break;
		case 2:
			r = -sinTable[k - 180];
			break;
		case 3:
			r = -sinTable[360 - k];
			break;
		default:
			break;
		}

		return (int) ((r * scale) >> 16);
	}

	/**
	 * i must be positive; zero throws ArithmeticException.
	 */
	static final int randomInt(int i) {
		return abs(GameClock.random()) % i;
	}

	// replaces a "{id}" placeholder with the given value
	static final void insertArg(StringBuffer sb, int playerId, String playerName) {
		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == '{') {
				// The closing brace must come within three characters of the opening one, so only
				// ids of one or two digits match. Example: "{12}" matches playerId 12.
				int k = 0;
				int m = i + 1;
				while (m < i + 4 && m < sb.length()) {
					int mi = sb.charAt(m) - '0';
					if (mi >= 0 && mi < 10) {
						k = 10 * k + mi;
						m++;
						continue;
					}
					if (mi == '}' - '0' && k == playerId) {
						m++;
						sb.delete(i, m);
						sb.insert(i, playerName);
						// Moves past the inserted name so that braces inside it are not scanned;
						// the loop's own i++ supplies the last step.
						i += playerName.length() - 1;
					}
					break;
				}
			}
		}
	}

	static final int axisX(int y) {
		// Turns a direction mask from getKeys or pressedDirection into a step: bit 2 gives +1 and
		// bit 8 gives -1 on x, and axisY uses bit 4 for +1 and bit 1 for -1.
		return ((y & 2) == 0 ? 0 : 1) + ((y & 8) == 0 ? 0 : -1);
	}

	static final int axisY(int y) {
		return ((y & 4) == 0 ? 0 : 1) + ((y & 1) == 0 ? 0 : -1);
	}

	static long packLong(int hi, int lo) {
		// Masks the low int to unsigned so its sign does not spill into the high half.
		return (long) hi << 32 | lo & 0xffffffffL;
	}

	static int highInt(long v) {
		return (int) (v >> 32);
	}

	static int lowInt(long v) {
		return (int) v;
	}

	static long addPacked(long a, long b) {
		// Adds the two halves separately, each wrapping as an int, so a carry out of the low half
		// never reaches the high half.
		return ((long) ((int) (a >> 32) + (int) (b >> 32)) << 32)
				| ((int) a + (int) b & 0xffffffffL);
	}

	static long subPacked(long a, long b) {
		return ((long) ((int) (a >> 32) - (int) (b >> 32)) << 32)
				| ((int) a - (int) b & 0xffffffffL);
	}

	static long mulXY(long v, int v2) {
		return ((long) ((int) (v >> 32) * 3) << 32)
				| ((int) v * 3 & 0xffffffffL);
	}

	static long divPacked(long v, int v2) {
		// Divides each half by v2 using int division, which rounds toward zero; v2 must not be 0.
		return ((long) ((int) (v >> 32) / v2) << 32)
				| ((int) v / v2 & 0xffffffffL);
	}

	static boolean withinRadius(long v, int radius) {
		// Squares in long arithmetic so that int-sized coordinates cannot overflow. The test is
		// strict, so a point exactly on the radius counts as outside.
		long x = (int) (v >> 32);
		long y = (int) v;
		if (x * x + y * y < (long) radius * radius) {
			return true;
		}
		return false;
	}

	// loads the sprites of the given groups a little each call; true once all is loaded
	static final boolean beginLoad(int groups) {
		// Must be called repeatedly with the same groups until it returns true; a call with a
		// different mask starts a new plan. The first call of a load records its start time and
		// counts any pending extra work from __Entry in loadStats.
		long now = System.currentTimeMillis();
		if (!loading) {
			loadStartTime = now;
			int extra;
			if (!(extraDone = (extra = __Entry.getFlagsPending()) == 0)) {
				loadStats[0] = extra;
				loadStats[1] = 0;
			}
			loading = true;
		}
		// Same request as the last planned one: run work steps until everything is done or the
		// frame budget is used up.
		if (groups == requiredGroups && -1 == rangeStart && -1 == rangeEnd) {
			if (!spritesReady || !imagesDone || !framesReady || !extraDone) {
				int budget = frameTimeoutMs;
				boolean worked;
				do {
					if (!imagesDone) {
						imagesDone = loadImages();
						worked = true;
					} else if (!framesReady) {
						framesReady = true;
						worked = true;
					} else if (!spritesReady) {
						spritesReady = true;
						worked = true;
					} else if (!extraDone) {
						extraDone = __Entry.collectPending();
						worked = true;
					} else {
						worked = false;
					}
				} while (worked && System.currentTimeMillis() - now < budget);
				return false;
			}
			// Even with everything loaded, true only comes once a second has passed since the load
			// began, so a loading screen stays up at least that long.
			if (now - loadStartTime >= 1000L) {
				loading = false;
				return true;
			}
		} else {
			// New group mask: mark the images that the needed sprites use, drop all others so
			// their memory can be reclaimed, and count the needed images not yet present as load
			// steps.
			requiredGroups = groups;
			rangeStart = -1;
			rangeEnd = -1;
			if (extraDone) {
				loadStats[0] = 0;
				loadStats[1] = 0;
			}
			int missing = 0;
			for (int i = 0; i < imageCount; i++) {
				imageNeeded[i] = 0;
			}
			for (int sprite = 0; sprite < 36; sprite++) {
				if (isSpriteNeeded(sprite)) {
					int frames = frameCount(sprite);
					for (int frame = 0; frame < frames; frame++) {
						imageNeeded[frameImageIndex(sprite, frame)] = 1;
					}
				}
			}
			long lastYield = System.currentTimeMillis();
			for (int i = 0; i < imageCount; i++) {
				if (imageNeeded[i] == 0) {
					images[i] = null;
					System.gc();
					// During a long release pass, yields at most about once a second.
					if (System.currentTimeMillis() - lastYield > 1000L) {
						Thread.yield();
						sleepMs(1);
						lastYield = System.currentTimeMillis();
					}
				} else if (images[i] == null) {
					missing++;
				}
			}
			// Restarts the image scan from the beginning of "/images". framesReady and
			// spritesReady are set directly, so only the images and the extra step are left to do.
			imageCursor = 0;
			blockUnread = true;
			imagesDone = missing == 0;
			framesReady = true;
			spritesReady = true;
			loadStats[0] += missing;
		}
		return false;
	}

	private static int loadResource(String name) {
		// Reads at most 2872 bytes of the named resource into buffer and returns the count. Any
		// failure, including a missing resource, returns 0.
		int length = 0;
		try {
			DataInputStream stream = new DataInputStream(app.getClass().getResourceAsStream(name));
			length = readFully(stream, buffer, 0, 2872);
			stream.close();
			System.gc();
		} catch (Exception e) {
		}
		return length;
	}

	static final int loadSizedResource(String name, int unused, boolean unusedFlag) {
		// Expects an unsigned big-endian two-byte length prefix and reads that many bytes into
		// buffer. The prefix must not exceed the buffer size; it is returned whether or not the
		// read succeeds.
		int length = 0;
		try {
			DataInputStream stream = new DataInputStream(app.getClass().getResourceAsStream(name));
			length = stream.readUnsignedShort();
			if (length > 0) {
				readFully(stream, buffer, 0, length);
			}
			stream.close();
		} catch (Exception e) {
		}
		return length;
	}

	private static int readFully(DataInputStream stream, byte[] data, int offset, int length) throws IOException {
		// Loops because one read may deliver fewer bytes than requested. Stops at length or when a
		// read returns 0 or -1, and returns how many bytes arrived.
		int total = 0;
		int read = 0;
		do {
			total += read;
			read = stream.read(data, total, length - total);
		} while (total < length && read > 0);
		return total;
	}

	static final void drawSprite(Graphics g, int sprite, int x, int y) {
		drawSprite(g, sprite, x, y, 0);
	}

	static final void drawSprite(Graphics g, int sprite, int x, int y, int time) {
		drawSpriteData(g, sprite, spriteDefs[sprite], x, y, time);
	}

	static final void drawSpriteArea(Graphics g, int sprite, int x, int y, int w, int h, int time) {
		// Moves the point inside a w by h box according to the sprite's anchor bits (8 right, 1
		// horizontal centre, 0x20 bottom, 2 vertical centre), so the sprite lands on the matching
		// edge or centre of the box.
		byte anchor;
		if (((anchor = spriteDefs[sprite][2]) & 8) > 0) {
			x += w;
		} else if ((anchor & 1) > 0) {
			x += w >> 1;
		}
		if ((anchor & 0x20) > 0) {
			y += h;
		} else if ((anchor & 2) > 0) {
			y += h >> 1;
		}
		drawSpriteData(g, sprite, spriteDefs[sprite], x, y, time);
	}

	private static Image frameImage(int sprite, int frame) {
		int index = frameImageIndex(sprite, frame);
		return images[index];
	}

	private static void loadOutfits() {
		// Parses "/outfits" after a three-byte skip: sprite records, then palettes, then image
		// info, each preceded by an unsigned 16-bit count. It sizes images and imageNeeded, so it
		// must run before any beginLoad. A failure stops parsing and leaves the later tables
		// unset.
		try {
			DataInputStream stream;
			(stream = new DataInputStream(app.getClass().getResourceAsStream("/outfits"))).skipBytes(3);
			int count = stream.readUnsignedShort();
			for (int i = 0; i < count; i++) {
				int id = stream.readUnsignedShort();
				int headerLength;
				byte[] header = new byte[headerLength = stream.readUnsignedShort()];
				readFully(stream, header, 0, headerLength);
				int frames;
				byte[] frameData = new byte[(frames = stream.readUnsignedShort()) << 1];
				readFully(stream, frameData, 0, frames << 1);
				// Rebuilds the record in the layout that frameCount and frameImageIndex read,
				// storing the two-byte header length again in front of the header.
				byte[] def = new byte[headerLength + 4 + (frames << 1)];
				spriteDefs[id] = def;
				def[0] = (byte) (headerLength >> 8);
				def[1] = (byte) headerLength;
				System.arraycopy(header, 0, def, 2, headerLength);
				def[headerLength + 2] = (byte) (frames >> 8);
				def[headerLength + 3] = (byte) frames;
				System.arraycopy(frameData, 0, def, headerLength + 4, frames << 1);
			}
			palettes = new byte[paletteCount = stream.readUnsignedShort()][];
			for (int i = 0; i < paletteCount; i++) {
				int size;
				byte[] palette = new byte[size = stream.readUnsignedShort() * 3];
				readFully(stream, palette, 0, size);
				palettes[i] = palette;
			}
			imageInfo = new byte[imageCount = stream.readUnsignedShort()][];
			imageNeeded = new byte[imageCount];
			images = new Image[imageCount];
			for (int i = 0; i < imageCount; i++) {
				byte[] info = new byte[5];
				readFully(stream, info, 0, 5);
				imageInfo[i] = info;
			}
			stream.close();
			System.gc();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static boolean loadImages() {
		// Loads images until one new image has been created or the scan reaches the end. Returns
		// true only at the end, after closing the stream and writing each needed sprite's frame
		// total to def[8].
		for (boolean loaded = false; imageCursor < imageCount && !loaded; loaded = loadNextImage()) {
		}
		if (imageCursor == imageCount) {
			try {
				imageStream.close();
			} catch (Exception e) {
			}
			imageStream = null;
			for (int sprite = 0; sprite < 36; sprite++) {
				int frames;
				if (isSpriteNeeded(sprite) && (frames = frameCount(sprite)) > 0) {
					Image image = images[frameImageIndex(sprite, 0)];
					byte[] def = spriteDefs[sprite];
					int headerLength;
					int frameTotal;
					// A header longer than 7 bytes lists its frames at four bytes each. With a
					// 7-byte header and a cell size, the cells of the first frame's image are
					// counted: a 64 by 32 image with 16 by 16 cells gives 4 × 2 = 8. A cell width
					// of 0 means one image per frame.
					if ((headerLength = (def[0] & 0xff) << 8 | def[1] & 0xff) != 7) {
						frameTotal = (headerLength - 7) / 4;
					} else {
						int cellWidth = def[6] & 0xff;
						int cellHeight = def[7] & 0xff;
						frameTotal = cellWidth == 0 ? frames : image.getWidth() / cellWidth * (image.getHeight() / cellHeight);
					}
					// def[8] is a single byte, so totals above 255 wrap.
					def[8] = (byte) frameTotal;
				}
			}
			return true;
		}
		return false;
	}

	private static boolean loadNextImage() {
		// Visits the image at imageCursor and always advances the cursor. A needed image is built
		// either from a type 2 block of raw palette indices, converted to PNG with its palette and
		// transform, or from a block that already holds encoded image bytes.
		boolean loaded = false;
		try {
			if (imageStream == null) {
				(imageStream = new DataInputStream(app.getClass().getResourceAsStream("/images"))).skipBytes(5);
			}
			int block = imageBlock(imageCursor);
			// On entering a new block, the previous block's bytes are skipped if they were never
			// read, which keeps the stream aligned with the block order.
			if (imageCursor != 0 && block != imageBlock(imageCursor - 1)) {
				blockLoaded = false;
				if (blockUnread) {
					int length;
					if ((blockType = imageStream.readUnsignedByte()) == 2) {
						rawWidth = imageStream.readUnsignedShort();
						rawHeight = imageStream.readUnsignedShort();
						length = rawWidth * rawHeight;
					} else {
						length = imageStream.readUnsignedShort();
					}
					imageStream.skipBytes(length);
				}
				blockUnread = true;
			}
			// When an earlier image of the same block was already built, the block's data is still
			// in rawPixels or buffer and the stream has moved past it, so it is not read again.
			boolean reuse = reusesBlock(block, imageCursor);
			if (imageNeeded[imageCursor] == 1 && images[imageCursor] == null) {
				blockUnread = false;
				int index = imageCursor;
				if (!reuse) {
					blockType = imageStream.readUnsignedByte();
				}
				Image image = null;
				if (blockType == 2) {
					byte[] info;
					int palette = ((info = imageInfo[imageCursor])[0] & 0xff) << 8 | info[1] & 0xff;
					int transform = imageInfo[imageCursor][2] & 0xff;
					if (!reuse) {
						rawWidth = imageStream.readUnsignedShort();
						rawHeight = imageStream.readUnsignedShort();
						rawPixels = new byte[rawWidth * rawHeight];
						blockLoaded = true;
						readFully(imageStream, rawPixels, 0, rawWidth * rawHeight);
					}
					int length = buildPng(buffer, rawPixels, rawWidth, rawHeight, palettes[palette], transform, true);
					image = Image.createImage(buffer, 0, length);
				}
				if (image == null) {
					if (!reuse) {
						blockLength = imageStream.readUnsignedShort();
						readFully(imageStream, buffer, 0, blockLength);
						blockLoaded = true;
						rawPixels = null;
					}
					// Reused encoded data depends on buffer not having been overwritten since the
					// block was read.
					image = Image.createImage(buffer, 0, blockLength);
				}
				loadStats[1]++;
				images[index] = image;
				loaded = true;
			}
		} catch (Exception e) {
		}
		// Reached after a read or decode failure too; the image then stays null but still counts
		// as visited.
		imageCursor++;
		return loaded;
	}

	private static boolean isSpriteNeeded(int sprite) {
		// Needs a definition from "/outfits", and either a group bit in column 0 of table 6 that
		// matches requiredGroups or an id inside the sprite range.
		if (spriteDefs[sprite] != null
				&& ((getData(6, sprite, 0) & requiredGroups) != 0 || rangeStart <= sprite && sprite <= rangeEnd)) {
			return true;
		}
		return false;
	}

	// true if the data of this block is still in memory from an earlier image
	private static boolean reusesBlock(int block, int index) {
		// Walks back through earlier images of the same block until it finds one that was built.
		// blockLoaded must be set, meaning the data is still in memory.
		if (blockLoaded && index > 0 && block == imageBlock(index - 1)) {
			if (images[index - 1] != null) {
				return true;
			}
			return reusesBlock(block, index - 1);
		}
		return false;
	}

	private static int imageBlock(int index) {
		byte[] info;
		return ((info = imageInfo[index])[3] & 0xff) << 8 | info[4] & 0xff;
	}

	private static int frameCount(int sprite) {
		byte[] def;
		int headerLength = ((def = spriteDefs[sprite])[0] & 0xff) << 8 | def[1] & 0xff;
		return (def[headerLength + 2] & 0xff) << 8 | def[headerLength + 3] & 0xff;
	}

	private static int frameImageIndex(int sprite, int frame) {
		byte[] def;
		// Reads the frame's two-byte image index from the table after the header and the frame
		// count. Example: header length 7 and frame 2 read def[15] and def[16].
		int pos = (((def = spriteDefs[sprite])[0] & 0xff) << 8 | def[1] & 0xff) + 4 + (frame << 1);
		return (def[pos] & 0xff) << 8 | def[pos + 1] & 0xff;
	}

	private static final void drawSpriteData(Graphics g, int sprite, byte[] def, int x, int y, int time) {
		// Picks the frame from time and the speed byte; bit 0x80 multiplies the low seven bits by
		// ten. Example: speed 0x85 gives 50 time units per frame, so time 260 with 4 frames shows
		// frame 5 % 4 = 1.
		int drawX = x + def[4];
		int drawY = y + def[5];
		int cellWidth = def[6] & 0xff;
		int cellHeight = def[7] & 0xff;
		byte anchor = def[2];
		int frames;
		// A frame total of 0, as before loadImages has filled it in, draws nothing.
		if ((frames = def[8] & 0xff) == 0) {
			return;
		}
		byte speed;
		int frameTime;
		if (((speed = def[3]) & 0x80) != 0) {
			frameTime = (speed & 0x7f) * 10;
		} else {
			frameTime = speed & 0x7f;
		}
		int frame = frameTime > 0 ? time / frameTime % frames : 0;
		int transform = 0;
		if (((def[0] & 0xff) << 8 | def[1] & 0xff) != 7) {
			// Frame table entries start at def[9], four bytes each. The first byte replaces the
			// frame with an image or cell index, the low nibble of the second is the transform,
			// and the last two bytes add to the position.
			int pos = 9 + (frame << 2);
			transform = def[pos + 1] & ~0xf0;
			drawX += def[pos + 2];
			drawY += def[pos + 3];
			frame = def[pos + 0];
		}
		if (cellWidth == 0) {
			Image image = frameImage(sprite, frame);
			// Only untransformed frames are drawn; any turn or flip bit logs an error and skips
			// the draw.
			if ((((transform & 3) * 90) | ((transform & 0xc) << 11)) != 0) {
				logDrawError();
				return;
			}
			g.drawImage(image, drawX, drawY, anchor);
		} else {
			if ((anchor & 8) > 0) {
				drawX -= cellWidth;
			} else if ((anchor & 1) > 0) {
				drawX -= cellWidth / 2;
			}
			if ((anchor & 0x20) > 0) {
				drawY -= cellHeight;
			} else if ((anchor & 2) > 0) {
				drawY -= cellHeight / 2;
			}
			// Odd transforms turn the cell a quarter, so its width and height swap.
			if (transform % 2 == 1) {
				int swap = cellWidth;
				cellWidth = cellHeight;
				cellHeight = swap;
			}
			Image image;
			if ((image = frameImage(sprite, 0)) != null) {
				// Saves the caller's clip, narrows it to the cell intersected with that clip, and
				// restores it after drawing.
				int oldClipX = g.getClipX();
				int oldClipY = g.getClipY();
				int oldClipWidth = g.getClipWidth();
				int oldClipHeight = g.getClipHeight();
				int width = image.getWidth();
				int height = image.getHeight();
				// Cells are numbered row by row across the sheet. With 4 columns, frame 6 is
				// column 2 of row 1.
				int columns = width / cellWidth;
				int srcX = frame % columns * cellWidth;
				int srcY = frame / columns * cellHeight;
				int left = max(drawX, oldClipX);
				int top = max(drawY, oldClipY);
				setClip(g, left, top, min(drawX + cellWidth, oldClipX + oldClipWidth) - left,
						min(drawY + cellHeight, oldClipY + oldClipHeight) - top);
				boolean swapped = false;
				switch (transform & 3) {
				case 1: {
					int swap = srcY;
					srcY = width - srcX - cellWidth;
					srcX = swap;
					swapped = true;
					break;
				}
				case 2:
					srcX = width - srcX - cellWidth;
					srcY = height - srcY - cellHeight;
					break;
				case 3: {
					int swap = height - srcY - cellHeight;
					srcY = srcX;
					srcX = swap;
					swapped = true;
					break;
				}
				default:
					break;
				}
				int imageX;
				int imageY;
				switch (transform & 0xc) {
				case 4:
					imageX = drawX - (swapped ? height - (srcX + cellHeight) : width - (srcX + cellWidth));
					imageY = drawY - srcY;
					break;
				case 8:
					imageX = drawX - srcX;
					imageY = drawY - (swapped ? width - (srcY + cellWidth) : height - (srcY + cellHeight));
					break;
				case 12:
					imageX = drawX - (swapped ? height - (srcX + cellHeight) : width - (srcX + cellWidth));
					imageY = drawY - (swapped ? width - (srcY + cellWidth) : height - (srcY + cellHeight));
					break;
				default:
					imageX = drawX - srcX;
					imageY = drawY - srcY;
					break;
				}
				if ((((transform & 3) * 90) | ((transform & 0xc) << 11)) == 0) {
					g.drawImage(image, imageX, imageY, 20);
				} else {
					logDrawError();
				}
				setClip(g, oldClipX, oldClipY, oldClipWidth, oldClipHeight);
			}
		}
	}

	// draws a String or char[] part; font 0 gets a shadow
	static final int drawText(int fontType, Graphics g, Object text, int offset, int length, int x, int y,
			int anchor) {
		if (length == 0) {
			return 0;
		}
		// Font 1 and font 0 each get their own text colour before drawing.
		if (fontType == 1) {
			g.setColor(3438688);
		} else {
			g.setColor(3342336);
		}
		Font font = fonts[fontType];
		g.setFont(font);
		// Vertical centre (bit 2) is not a valid anchor for text in drawString, so it becomes top
		// (0x10) and y moves up by half the font height.
		if ((anchor & 2) != 0) {
			anchor = anchor ^ 2 | 0x10;
			y -= fontHeight(fontType) / 2;
		}
		if (text instanceof String) {
			String s = (String) text;
			// Font 0 text is first drawn as shadow copies in the current colour, then in the main
			// colour on top. One label has its own pair of colours.
			if (fontType == 0) {
				if (s.equals("更多游戏")) {
					g.setColor(16746530);
					g.drawSubstring(s, offset, length, x + 1, y + 1, anchor);
					g.setColor(16711680);
				} else {
					for (int i = 0; i < shadowOffsets.length; i++) {
						g.drawSubstring(s, offset, length, x + shadowOffsets[i][0], y + shadowOffsets[i][1], anchor);
					}
					g.setColor(16746530);
				}
			}
			g.drawSubstring(s, offset, length, x, y, anchor);
			return font.substringWidth(s, offset, length);
		}
		char[] chars = (char[]) text;
		if (fontType == 0) {
			for (int i = 0; i < shadowOffsets.length; i++) {
				g.drawChars(chars, offset, length, x + shadowOffsets[i][0], y + shadowOffsets[i][1], anchor);
			}
			g.setColor(16746530);
		}
		g.drawChars(chars, offset, length, x, y, anchor);
		return font.charsWidth(chars, offset, length);
	}

	static final int drawString(int fontType, Graphics g, String s, int x, int y, int anchor) {
		return drawText(fontType, g, s, 0, s.length(), x, y, anchor);
	}

	private static int charWidth(int fontType, char c) {
		return fonts[fontType].charWidth(c);
	}

	static final int fontHeight(int fontType) {
		return fonts[fontType].getHeight();
	}

	static final int pressedDirection() {
		// Returns one direction bit for the first pressed of up (1), down (6), left (2) and right
		// (5), in that order, using the bit layout that axisX and axisY decode.
		if (isActionPressed(1)) {
			return 1;
		}
		if (isActionPressed(6)) {
			return 4;
		}
		if (isActionPressed(2)) {
			return 8;
		}
		if (isActionPressed(5)) {
			return 2;
		}
		return 0;
	}

	static final int getKeys() {
		// Same mapping and priority as pressedDirection.
		int mask = 0;
		if (isActionPressed(1)) {
			mask = 1;
		} else if (isActionPressed(6)) {
			mask = 4;
		} else if (isActionPressed(2)) {
			mask = 8;
		} else if (isActionPressed(5)) {
			mask = 2;
		}
		return mask;
	}

	static final boolean isKeyDown(int key) {
		// Negative codes are looked up in keyDownNeg by their magnitude, matching how onKey stores
		// them.
		if (key >= 0) {
			if ((keyDownMask & 1L << key) > 0L) {
				return true;
			}
			return false;
		}
		if ((keyDownNeg & 1L << -key) > 0L) {
			return true;
		}
		return false;
	}

	static final boolean isActionPressed(int action) {
		if ((pressedActions & 1L << action) > 0L) {
			return true;
		}
		return false;
	}

	static final void clearPressed() {
		pressedActions = 0L;
	}

	static final void clearKeys() {
		keyDownMask = 0L;
		keyDownNeg = 0L;
	}

	// negative while the key pressed at the given time is still held or recent
	static final int repeatPressTime(int stamp, int unused) {
		// Returns the negated time when stamp equals the last press and either a release came
		// after it or less than 800 time units have passed. Example: pressed at 5000, no later
		// release, now 5900: 900 is at least 800, so 5000 is returned.
		int now = clock.getElapsed();
		int pressed = pressTime;
		int released = releaseTime;
		if (stamp == pressed && (pressed < released || now - pressed < 800)) {
			return -pressed;
		}
		return pressed;
	}

	static final void onKey(int keyCode) {
		int action = gameActionOf(keyCode);
		// While the final image is shown, the left soft key (-6) exits with a connection request,
		// the right one (-7) closes the image, and other keys are ignored.
		if (lastShown) {
			if (keyCode == -6) {
				needConnection = true;
				exitRequested = true;
				return;
			}
			if (keyCode == -7) {
				lastShown = false;
				lastImage = null;
				markDirty(true);
			}
			return;
		}
		// Exit dialog: the left soft key exits with a connection request, the right one exits
		// without.
		if (exitDialog) {
			if (keyCode == -6) {
				needConnection = true;
				exitRequested = true;
				return;
			}
			if (keyCode == -7) {
				needConnection = false;
				exitRequested = true;
			}
			return;
		}
		// On the main menu, with item 1 selected and no pause bar shown yet, fire or the left soft
		// key shows the final image instead of acting.
		if (currentScreen == 45 && !pauseShown && levels[currentScreen] == 1 && (action == 8 || keyCode == -6)) {
			lastShown = true;
			try {
				lastImage = Image.createImage("/last.png");
				return;
			} catch (Exception e) {
				return;
			}
		}
		// Everything below changes state that drawFrame reads under the same lock.
		synchronized (lock) {
			pressFrame = tick;
			if (keyCode == 0) {
				return;
			}
			pressTime = clock.getElapsed();
			// Codes outside -63..63 set no key bit but can still map to an action.
			if (keyCode >= 0 && keyCode <= 63) {
				keyDownMask |= 1L << keyCode;
				keyUpMask &= ~(1L << keyCode);
			} else if (keyCode < 0 && keyCode >= -63) {
				keyDownNeg |= 1L << -keyCode;
				keyUpNeg &= ~(1L << -keyCode);
			}
			boolean handled;
			// While paused, only the left soft key or key 53 resumes, and every key is consumed.
			if (isStatePaused()) {
				if (keyCode == -6 || keyCode == 53) {
					resumeGame();
					pauseShown = false;
					markDirty(true);
				}
				handled = true;
			} else if (keyCode == -6) {
				if (!trySlot(0)) {
					trySlot(5);
				}
				handled = true;
			} else if (keyCode == -7) {
				if (!trySlot(1)) {
					trySlot(3);
				}
				handled = true;
			} else if (keyCode != 0) {
				handled = false;
			} else {
				trySlot(3);
				handled = true;
			}
			if (handled) {
				return;
			}
			// Except on screen 28, keys 50, 52, 54, 56 and 53 (digits 2, 4, 6, 8 and 5) and codes
			// -1 to -5 are forced to up, left, right, down and fire.
			if (currentScreen != 28) {
				if (keyCode == 50 || keyCode == -1) {
					action = 1;
				} else if (keyCode == 52 || keyCode == -3) {
					action = 2;
				} else if (keyCode == 54 || keyCode == -4) {
					action = 5;
				} else if (keyCode == 56 || keyCode == -2) {
					action = 6;
				} else if (keyCode == 53 || keyCode == -5) {
					action = 8;
				}
			}
			if (action != 0) {
				pressedActions |= 1L << action;
				releasedActions &= ~(1L << action);
			}
			// A key queued by setState takes precedence over this press.
			if (flushPending()) {
				return;
			}
			boolean moved;
			// On list screens 3, 19, 23, 37 and 45, up and down move the selection through the
			// history list, wrapping at both ends. A move consumes the key.
			if (historyCount != 0) {
				int old;
				int value = old = levels[currentScreen];
				switch (currentScreen) {
				case 3:
				case 19:
				case 23:
				case 37:
				case 45:
					lastMenuValue = value = wrapIndex(levels[currentScreen], historyCount, true);
					break;
				default:
					break;
				}
				if (value != old) {
					setLevel(value);
					moved = true;
				} else {
					moved = false;
				}
			} else {
				moved = false;
			}
			if (moved) {
				return;
			}
			if (action != 0) {
				// Fire first tries slot 5. Otherwise the negated action is looked up as a key in
				// table 4.
				if (action == 8 && consumeSlot(5) || action == -8 && consumeSlot(4) || applyScreenKey(-action)) {
					return;
				}
			}
			// Any press not consumed above is finally applied as key 36.
			applyScreenKey(36);
			return;
		}
	}

	/**
	 * A release in the same tick as its press is deferred through the up masks and
	 * releasedActions. drawFrame clears the bits after the frame, so even a very quick tap is
	 * seen for one frame.
	 */
	static final void onKeyRelease(int keyCode) {
		synchronized (lock) {
			if (keyCode == 0) {
				return;
			}
			releaseTime = clock.getElapsed();
			// A release in a later tick than the press clears the bits at once.
			if (tick > pressFrame) {
				if (keyCode >= 0 && keyCode <= 63) {
					keyDownMask &= ~(1L << keyCode);
				} else if (keyCode < 0 && keyCode >= -63) {
					keyDownNeg &= ~(1L << -keyCode);
				}
			} else if (keyCode >= 0 && keyCode <= 63) {
				keyUpMask |= 1L << keyCode;
			} else if (keyCode < 0 && keyCode >= -63) {
				keyUpNeg |= 1L << -keyCode;
			}
			int action;
			if ((action = gameActionOf(keyCode)) != 0) {
				if (tick > pressFrame) {
					pressedActions &= ~(1L << action);
				} else {
					releasedActions |= 1L << action;
				}
			}
			return;
		}
	}

	private static int wrapIndex(int index, int count, boolean wrap) {
		// Moves the index by the vertical direction pressed, wrapping between the first and last
		// items. It clears all pressed actions so the same press is not applied twice. Example:
		// index 0, count 4, up pressed gives 3.
		int delta = axisY(pressedDirection());
		boolean wrapAround = true;
		int last = count;
		int value = index;
		if (delta != 0) {
			value += delta;
			last--;
			if (value < 0) {
				value = wrapAround ? last : 0;
			}
			if (value > last) {
				value = wrapAround ? 0 : last;
			}
			pressedActions = 0L;
		}
		return value;
	}

	private static int gameActionOf(int keyCode) {
		// Code 0 counts as fire (8), the soft keys map to no action, and other codes go through
		// the canvas mapping.
		if (keyCode == 0) {
			return 8;
		}
		if (keyCode == -6) {
			return 0;
		}
		if (keyCode == -7) {
			return 0;
		}
		return gameCanvas.getGameAction(keyCode);
	}

	static final void loadRecord(String name) {
		// Reads record 1 of the named store into buffer and hands it to __Entry.readRecord. A
		// missing, empty or unreadable store resets the data through resetRecord instead. The
		// record must fit in buffer.
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore(name, false)) == null) {
				__Entry.resetRecord(name);
				return;
			}
			if (store.getNumRecords() == 0) {
				__Entry.resetRecord(name);
				store.closeRecordStore();
				return;
			}
			store.getRecord(1, buffer, 0);
			__Entry.readRecord(name, buffer, 0);
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			__Entry.resetRecord(name);
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
			return;
		}
	}

	static final void saveRecord(String name) {
		// Serialises through __Entry.writeRecord into buffer, then adds the first record or
		// overwrites record 1. Failures are ignored.
		try {
			int length = __Entry.writeRecord(name, buffer, 0);
			RecordStore store;
			if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
				store.addRecord(buffer, 0, length);
			} else {
				store.setRecord(1, buffer, 0, length);
			}
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	static final int writeInt(byte[] data, int pos, int value) {
		// Little-endian counterpart of writeIntBE; returns the position after the four bytes.
		data[pos++] = (byte) value;
		int rest = value >> 8;
		data[pos++] = (byte) rest;
		rest = rest >> 8;
		data[pos++] = (byte) rest;
		data[pos++] = (byte) (rest >> 8);
		return pos;
	}

	static final int getData(int table, int row, int column) {
		return dbTable[table][dbColumns[table] * row + column];
	}

	// reads the tables of "/db": per table the column byte widths, the row count and the values
	static final void loadDatabase() {
		// Byte 3 of the file is the table count. Values are read big-endian with the first byte
		// sign-extended, so a one-byte 0xff reads as -1 while a two-byte 0x00 0xff reads as 255.
		loadResource("/db");
		int pos = 4;
		byte tableCount;
		dbTable = new int[tableCount = buffer[3]][];
		dbColumns = new int[tableCount];
		for (int table = 0; table < tableCount; table++) {
			byte columns;
			byte[] widths = new byte[columns = buffer[pos++]];
			for (int c = 0; c < columns; c++) {
				widths[c] = buffer[pos++];
			}
			int rows;
			// The row count is an unsigned two-byte big-endian value.
			int[] values = new int[(rows = (buffer[pos++] & 0xff) << 8 | buffer[pos++] & 0xff) * columns];
			int n = 0;
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < columns; c++) {
					int value = 0;
					for (int b = 0; b < widths[c]; b++) {
						int shifted = value << 8;
						int next = buffer[pos++];
						if (b > 0) {
							next &= 0xff;
						}
						value = shifted | next;
					}
					values[n++] = value;
				}
			}
			dbTable[table] = values;
			dbColumns[table] = columns;
		}
	}

	private static Image loadImage(String path) {
		// Returns null when the image is missing or cannot be decoded; the title code checks for
		// this.
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	private static void logDrawError() {
		System.out.println("ERROR!!!!!!!!!!!!!!!!!!!!!!!!!!! drawimage");
	}

	public final void createTimer() {
		// Must run before resumeGame schedules the frame task on this timer.
		timer = new Timer();
	}

	static final void saveClip(Graphics g) {
		// Holds only one saved clip, so a nested save overwrites the outer one.
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
	}

	static final void restoreClip(Graphics g) {
		setClip(g, clipX, clipY, clipW, clipH);
	}

	static final void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	static final void clipRect(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	static final void hLine(Graphics g, int x1, int y, int x2) {
		g.drawLine(x1, y, x2, y);
	}

	static final void vLine(Graphics g, int x, int y1, int y2) {
		g.drawLine(x, y1, x, y2);
	}

	/**
	 * Mixes two colours by weight, red and blue together in one int and green on its own, with
	 * 8-bit fractional precision. The weights must not both be zero. Alpha is dropped. Example:
	 * weights 1 and 1 give secondWeight = 128, halfway between.
	 */
	static final int blendColor(int mainColor, int mainColorWeight, int secondColor, int secondColorWeight) {
		int secondWeight = (secondColorWeight << 8) / (mainColorWeight + secondColorWeight);

		int redBlue = mainColor & 0xff00ff;
		int green = mainColor & 0x00ff00;

		// Red and blue are 16 bits apart, so a byte-sized difference times secondWeight ≤ 256 cannot
		// spill from blue into red before the mask.
		redBlue += (((secondColor & 0xff00ff) - redBlue) * secondWeight) >> 8;
		green += (((secondColor & 0x00ff00) - green) * secondWeight) >> 8;

		return (redBlue & 0xff00ff) | (green & 0x00ff00);
	}

	static final TextPager getPager() {
		int menubyte;
		// Only text screens (type byte 1 in column 2 of table 0) have a pager. The byte above it
		// selects one of the four.
		if ((getData(0, currentScreen, 2) & 0xff) != 1) {
			return null;
		}

		menubyte = (getData(0, currentScreen, 2) >> 8) & 0xff;

		return menus[menubyte];
	}

	private static void registerMenu(TextPager menu, int index, long bounds, int unused, int style, int offset) {
		// Gives the pager its bounds, packed as in packRect, before storing it.
		menu.setRegion(bounds, 1, style, offset);
		menus[index] = menu;
	}

	static final void drawWrappedCentered(Graphics g, int unused, int y, int width, int height, String text,
			int unused1, int unused2, int unused3) {
		// First measures up to 20 lines that fit in the height, then draws them as a centred
		// block. The first line's y places the block's middle at y + height / 2, and anchor 3
		// centres each line both ways.
		int bodyFont = 1;
		int headerFont = 1;
		int totalHeight = 0;
		int pos = 0;
		int lines = 0;
		int font = -1;
		while (lines < 20 && pos < text.length() && totalHeight < height) {
			int lineHeight = fontHeight(font = lineFont(font, text, pos, headerFont, bodyFont));
			lineLengths[lines] = (short) lineLength(font, width, text, pos);
			totalHeight += lineHeight;
			pos += lineLengths[lines];
			lines++;
		}
		// Unused entries are set to -1 so the drawing loop stops after the measured lines.
		for (; lines < 20; lines++) {
			lineLengths[lines] = -1;
		}
		int start = 0;
		int lineFontType = -1;
		short length;
		for (int line = 0; line < 20 && (length = lineLengths[line]) >= 0; line++) {
			int lineHeight = fontHeight(lineFontType = lineFont(lineFontType, text, start, 1, 1));
			if (line == 0) {
				y = y + height / 2 - totalHeight / 2 + lineHeight / 2;
			}
			drawTextLine(g, lineFontType, text, start, length, 0, y, 3, false, width);
			y += lineHeight;
			start += length;
		}
	}

	// number of characters from start that fit in one line of the given width
	static final int lineLength(int fontType, int maxWidth, String s, int start) {
		int length;
		// Returns 0 for an empty string or a start at or past the end.
		if ((length = s.length()) >= 1 && start < length) {
			int breakAt = -1;
			boolean forced = false;
			int pos = start;
			findAlignment(s, start - 2);
			// An 'i'-aligned line has its 12-pixel indent counted against the width.
			int width = 'i' == alignMode ? 12 : 0;
			while (!forced && width < maxWidth && pos < length) {
				char c;
				// Braced markup takes no width except for 't', which moves to the next multiple of
				// 12. The character after the closing brace is then measured.
				if ((c = s.charAt(pos)) == '{') {
					pos++;
					for (; c != '}' && pos < length; pos++) {
						if ((c = s.charAt(pos)) == 't') {
							width = (width / 12 + 1) * 12;
						}
					}
					if (pos < length) {
						c = s.charAt(pos);
						width += charWidth(fontType, c);
					}
				} else {
					width += charWidth(fontType, c);
				}
				// A non-space character: a hyphen that still fits becomes a break point after it,
				// '|' forces the line to end after it, and other characters are taken while they
				// fit.
				if (c != ' ' && c != '\t') {
					if (c == '-' && width < maxWidth) {
						breakAt = pos;
						pos++;
						continue;
					}
					if (c == '|') {
						forced = true;
						pos++;
						continue;
					}
					if (0 < width && width < maxWidth) {
						pos++;
					}
					continue;
				}
				// A space or tab is a break point, except before ':', '?' or '!' and between two
				// digits, so "1 000" stays on one line.
				if (pos < length - 1) {
					char next;
					if ((next = s.charAt(pos + 1)) >= '0' && next <= '9') {
						char prev;
						if (pos > 0 && ((prev = s.charAt(pos - 1)) < '0' || prev > '9')) {
							breakAt = pos;
						}
					} else if (next != ':' && next != '?' && next != '!') {
						breakAt = pos;
					}
				} else {
					breakAt = pos;
				}
				pos++;
			}
			// When the text ran past the width, trailing spaces join this line; otherwise the line
			// is cut back to just after the last break point, if any.
			if (!forced && pos < length) {
				char c;
				if ((c = s.charAt(pos)) == ' ' || c == '\t') {
					for (; (c == ' ' || c == '\t') && pos < length; c = s.charAt(pos), pos++) {
					}
					return pos - start;
				}
				if (breakAt > -1) {
					pos = breakAt + 1;
				}
			}
			return pos - start;
		}
		return 0;
	}

	static final void drawText(Graphics g, int unused, int y, String s, int start, short[] lengths, int first,
			int count, int headerFont, int bodyFont, int anchor) {
		// Each line's width is that of the innermost pushed region, read from the top of the
		// stack, or 128 when only the base frame is present.
		int pos = start;
		int font = -1;
		for (int line = 0; line < count; line++) {
			short length = lengths[first + line];
			// findAlignment looks back from the line's end, so alignment markup inside the line
			// counts.
			findAlignment(s, pos + length - 2);
			font = lineFont(font, s, pos, headerFont, bodyFont);
			int top;
			drawTextLine(g, font, s, pos, length, 0, y, anchor, false,
					rectWidth((top = transformTop) < 6 ? packRect(0, 0, 128, 160)
							: packRect(transformStack[top - 6], transformStack[top - 5], transformStack[top - 2],
									transformStack[top - 1])));
			y += fontHeight(font);
			pos += length;
		}
	}

	// lines that follow "{h}" use the header font
	static final int lineFont(int font, String s, int pos, int headerFont, int bodyFont) {
		// With no previous font, scans back from pos for "{h}" and stops at a '|'. With a previous
		// font, the font changes only at the start of a new paragraph, after '|'.
		if (font < 0) {
			if (s.length() - pos > 2) {
				char c1 = s.charAt(pos + 1);
				char c2 = s.charAt(pos + 2);
				for (int i = pos; i >= 0; i--) {
					char c;
					if ((c = s.charAt(i)) == '{' && c1 == 'h' && c2 == '}') {
						return headerFont;
					}
					if (c == '|') {
						return bodyFont;
					}
					c2 = c1;
					c1 = c;
				}
			}
			return bodyFont;
		}
		if (pos > 0 && s.charAt(pos - 1) != '|') {
			return font;
		}
		if (s.length() - pos > 2 && s.charAt(pos) == '{' && s.charAt(pos + 1) == 'h' && s.charAt(pos + 2) == '}') {
			return headerFont;
		}
		return bodyFont;
	}

	private static final void drawTextLine(Graphics g, int font, String s, int start, int length, int x, int y,
			int anchor, boolean flag, int width) {
		char c;
		for (; length > 0 && ((c = s.charAt(start + length - 1)) == ' ' || c == '\t' || c == '|'); length--) {
		}
		int end = start + length;
		int limit = end;
		int marker = s.indexOf('{', start);
		int rightAt;
		while (true) {
			if (marker < start || marker >= limit - 2) {
				rightAt = -1;
				break;
			}
			if (s.charAt(marker + 1) == 'r' && s.charAt(marker + 2) == '}') {
				rightAt = marker;
				break;
			}
			marker = s.indexOf('{', marker + 3);
		}
		if (rightAt >= start) {
			end = rightAt + 3;
		}
		// Alignment overrides the anchor's horizontal bits: 'c' centres, 'l' and 'i' align left,
		// and 'i' also indents by 12.
		if (alignMode != '\0') {
			if (alignMode == 'c') {
				anchor = (anchor | 1) & ~0xc;
			} else {
				anchor = (anchor | 4) & ~9;
				if (alignMode == 'i') {
					x += 12;
				}
			}
		}
		// x becomes the anchor point within a line of the given width.
		if ((anchor & 1) != 0) {
			x += width / 2;
		} else if ((anchor & 8) != 0) {
			x += width;
		}
		int pos = start;
		for (int brace = s.indexOf('{', pos); brace >= 0 && brace < end; brace = s.indexOf('{', pos)) {
			x += drawText(font, g, s, pos, brace - pos, x, y, anchor);
			if ((pos = s.indexOf('}', pos)) < 0 || pos >= end) {
				pos = end;
				break;
			}
			// A "{t}" tab moves x to the next multiple of 12.
			if (s.charAt(pos - 1) == 't') {
				x = (x / 12 + 1) * 12;
			}
			pos++;
		}
		drawText(font, g, s, pos, end - pos, x, y, anchor);
		if (end < start + length) {
			drawTextLine(g, font, s, end, length + start - end, 0, y, 24, flag, width);
		}
	}

	// alignment of the line containing pos, from a preceding "{l}", "{c}" or "{i}"
	private static final void findAlignment(String s, int pos) {
		// The scan stops at the nearest '|' to the left, so an alignment applies only within its
		// paragraph.
		for (int i = pos; i >= 0; i--) {
			char c;
			if ((c = s.charAt(i)) == '|') {
				alignMode = '\0';
				return;
			}
			char mode;
			if (c == '}' && i > 1 && s.charAt(i - 2) == '{'
					&& ((mode = s.charAt(i - 1)) == 'l' || mode == 'c' || mode == 'i')) {
				alignMode = mode;
				return;
			}
		}
		alignMode = '\0';
	}

	private static TextPager createMenu() {
		return new TextPager(0);
	}

	// writes an uncompressed paletted PNG of the pixels into out and returns its length
	private static int buildPng(byte[] out, byte[] pixels, int width, int height, byte[] palette, int transform,
			boolean unused) {
		int pos;
		// Each chunk is a big-endian length, a four-byte type and the data, followed by a CRC over
		// type and data. That is why each CRC range starts just after the length word. The whole
		// file must fit in out, which for buffer means 2872 bytes.
		int ihdrStart = pos = writeIntBE(out, writeIntBE(out, writeIntBE(out, 0, -1991225785), 218765834), 13);
		pos = writeIntBE(out, writeIntBE(out, writeIntBE(out, writeIntBE(out, pos, 1229472850), width), height),
				134414336);
		out[pos++] = 0;
		int plteStart = pos = writeIntBE(out, writeIntBE(out, pos, (int) crc32(out, ihdrStart, pos - ihdrStart)),
				palette.length);
		pos = writeIntBE(out, pos, 1347179589);
		for (int i = 0; i < palette.length; i++) {
			out[pos++] = palette[i];
		}
		int trnsStart = pos = writeIntBE(out, writeIntBE(out, pos, (int) crc32(out, plteStart, pos - plteStart)), 1);
		pos = writeIntBE(out, pos, 1951551059);
		out[pos++] = 0;
		pos = writeIntBE(out, pos, (int) crc32(out, trnsStart, pos - trnsStart));
		byte[] data;
		// Transforms work on a copy: the low two bits turn the pixels, then bit 8 flips rows and
		// bit 4 flips columns, in that order.
		if (transform == 0) {
			data = pixels;
		} else {
			byte[] turned = new byte[width * height];
			switch (transform & 3) {
			case 1:
				for (int r = 0; r < height; r++) {
					for (int c = 0; c < width; c++) {
						turned[(height - c - 1) * width + r] = pixels[r * width + c];
					}
				}
				break;
			case 2:
				for (int r = 0; r < height; r++) {
					for (int c = 0; c < width; c++) {
						turned[(height - r - 1) * width + (width - c - 1)] = pixels[r * width + c];
					}
				}
				break;
			case 3:
				for (int r = 0; r < height; r++) {
					for (int c = 0; c < width; c++) {
						turned[c * width + (width - r - 1)] = pixels[r * width + c];
					}
				}
				break;
			default:
				System.arraycopy(pixels, 0, turned, 0, width * height);
				break;
			}
			if ((transform & 8) != 0) {
				for (int c = 0; c < width; c++) {
					for (int r = 0; r < height / 2; r++) {
						int a = r * width + c;
						int b = (height - r - 1) * width + c;
						byte swap = turned[a];
						turned[a] = turned[b];
						turned[b] = swap;
					}
				}
			}
			if ((transform & 4) != 0) {
				for (int r = 0; r < height; r++) {
					for (int c = 0; c < width / 2; c++) {
						int a = r * width + c;
						int b = r * width + width - c - 1;
						byte swap = turned[a];
						turned[a] = turned[b];
						turned[b] = swap;
					}
				}
			}
			data = turned;
		}
		// Each row gets a leading filter byte of 0, giving width * height + height stored bytes.
		// The chunk length adds 11: two zlib header bytes, five stored-block header bytes and the
		// four-byte checksum.
		int rawLength = data.length + height;
		int idatStart = pos = writeIntBE(out, pos, rawLength + 11);
		pos = writeIntBE(out, pos, 1229209940);
		// zlib header and one stored deflate block
		out[pos++] = 120;
		out[pos++] = -38;
		out[pos++] = 1;
		out[pos++] = (byte) rawLength;
		out[pos++] = (byte) (rawLength >>> 8);
		// The block length and its ones' complement, both little-endian as deflate stored blocks
		// require.
		out[pos++] = (byte) (rawLength ^ 0xff);
		out[pos++] = (byte) (rawLength >>> 8 ^ 0xff);
		int dataStart = pos;
		for (int row = 0; row < height; row++) {
			out[pos++] = 0;
			System.arraycopy(data, row * width, out, pos, width);
			pos += width;
		}
		int dataEnd = pos;
		// Adler-32 of the stored data
		int remaining = pos - dataStart;
		int p = dataStart;
		int s1 = 1;
		int s2 = 0;
		while (remaining > 0) {
			// Sums are reduced every 5552 bytes, the longest run for which s2 cannot overflow
			// before the modulo.
			int n = remaining < 5552 ? remaining : 5552;
			remaining -= n;
			while (n-- > 0) {
				s1 += out[p++] & 0xff;
				s2 += s1;
			}
			s1 %= 65521;
			s2 %= 65521;
		}
		pos = writeIntBE(out, dataEnd, s2 << 16 | s1);
		int iendStart = pos = writeIntBE(out, writeIntBE(out, pos, (int) crc32(out, idatStart, pos - idatStart)), 0);
		pos = writeIntBE(out, pos, 1229278788);
		return writeIntBE(out, pos, (int) crc32(out, iendStart, pos - iendStart));
	}

	private static int writeIntBE(byte[] data, int pos, int value) {
		// Returns the position after the written bytes so calls can be chained.
		data[pos++] = (byte) (value >> 24);
		data[pos++] = (byte) (value >>> 16);
		data[pos++] = (byte) (value >>> 8);
		data[pos++] = (byte) value;
		return pos;
	}

	private static long crc32(byte[] data, int offset, int length) {
		// Reflected CRC-32 with its table built on the first call. It starts from all ones,
		// inverts at the end, and returns the value as an unsigned long.
		int crc = -1;
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 7; k >= 0; k--) {
					if ((c & 1) != 0) {
						c = 0xedb88320 ^ c >>> 1;
					} else {
						c >>>= 1;
					}
				}
				crcTable[n] = c;
			}
		}
		while (--length >= 0) {
			crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
		}
		return ~crc & 0xffffffffL;
	}

	public static final int menuSelection() {
		// Screen 46 keeps its selection in optionCursor and lists five fixed items. Every other
		// list screen uses levels and the history list.
		switch (currentScreen) {
		case 46:
			return optionCursor;
		default:
			return levels[currentScreen];
		}
	}

	private static void setCurrentValue(int value) {
		// A changed value re-checks the slot conditions through refreshOnce.
		int old = menuSelection();
		switch (currentScreen) {
		case 46:
			optionCursor = value;
			break;
		default:
			setLevel(value);
			break;
		}
		if (value != old) {
			refreshOnce();
		}
	}

	public static final int menuCount() {
		switch (currentScreen) {
		case 46:
			return 5;
		default:
			return historyCount;
		}
	}

	public static final int itemValue(int i) {
		switch (currentScreen) {
		case 46:
			return 0;
		default:
			return __Entry.menuItemState(i);
		}
	}

	public static final String itemLabel(int i) {
		switch (currentScreen) {
		case 46:
			return __Entry.getLabel(i);
		default: {
			// Rule ids map to UiStrings entries offset by 3, as the soft key labels do.
			int id = history[i];
			return UiStrings.strings[id + 3];
		}
		}
	}

	public final void run() {
		int id;
		// Shared body of all worker threads; each thread finds its id in workers and returns if
		// absent. Only id 2 has work: after half a second it creates both fonts, parses "/outfits"
		// and registers the four pagers. It then waits until the screen has been up for about two
		// seconds and applies key 48 under the lock.
		synchronized (workers) {
			Thread t = Thread.currentThread();
			int found = -1;
			for (int i = 0; i < 3; i++) {
				if (workers[i] == t) {
					found = i;
					break;
				}
			}
			id = found;
			if (found == -1) {
				return;
			}
		}

		try {
			switch (id) {
			case 2:
				sleepMs(500);

				fonts[0] = Font.getFont(
						Font.FACE_SYSTEM,
						Font.STYLE_BOLD, Font.SIZE_SMALL);

				fonts[1] = Font.getFont(
						Font.FACE_SYSTEM,
						Font.STYLE_PLAIN,
						Font.SIZE_SMALL);

				loadOutfits();

				registerMenu(createMenu(), 0, 1126114663071829L, 1, 0, 11);
				registerMenu(createMenu(), 1, 8444777588654105L, 1, 1, -128);
				registerMenu(createMenu(), 2, 8444777588654105L, 1, 1, 11);
				registerMenu(createMenu(), 3, 9289202518261785L, 1, 1, -128);

				int wait;
				if ((wait = 2000 - stateTime()) >= 100) {
					sleepMs(wait);
				}

				synchronized (lock) {
					applyScreenKey(48);
					break;
				}

			default:
				break;
			}

		} catch (Exception e) {
		}
		// A thread clears its slot only if startWorker has not since stored a newer thread there.
		synchronized (workers) {
			if (!isReplaced(id)) {
				synchronized (workers) {
					workers[id] = null;
				}
			}
		}
	}

	private static boolean isReplaced(int id) {
		boolean replaced;
		synchronized (workers) {
			replaced = workers[id] != Thread.currentThread();
		}
		return replaced;
	}

	private static void startWorker(int workerId, int unused) {
		// The thread runs app as its Runnable at minimum priority. The slot is filled before start
		// so that run can find itself.
		Thread worker = new Thread(app);
		worker.setPriority(Thread.MIN_PRIORITY);
		synchronized (workers) {
			workers[workerId] = worker;
		}
		worker.start();
	}

	protected void destroyApp(boolean unconditional) {
		// Stops the clock and cancels the frame task under the lock.
		synchronized (lock) {
			clock.reset();
			if (frameTask != null) {
				frameTask.cancel();
				frameTask = null;
			}
			if (currentScreen == 44) {
				return;
			}
			return;
		}
	}

	protected void startApp() {
		// The first call only shows the splash screen. A later call with state 0 initialises
		// everything and enters the title screen.
		instance = this;
		if (firstStart) {
			firstStart = false;
			SplashLoader splashLoader = new SplashLoader(this);
			SplashScreen splash = new SplashScreen(splashLoader, 128, 160,
					false, "/logo.png", 3);
			Display.getDisplay(this).setCurrent(splash);
			return;
		}
		if (state == 0) {
			// Setting state to 2 first lets resumeGame take its paused-to-running path, which
			// starts the clock and the frame timer.
			state = 2;
			init((__Entry) this);
			createTimer();
			loadDatabase();
			resumeGame();
			display.setCurrent(gameCanvas);
			initTitle();
		}
	}

	static final void initTitle() {
		(titleImages = new Image[1])[0] = loadImage("/title3.png");

		clearSlots();
		stateFlags[1] = 0L;
		stateFlags[2] = 256L;
		stateFlags[3] = 9168748688L;
		stateFlags[4] = 0L;
		stateFlags[5] = 256L;
		stateFlags[6] = 12L;
		stateFlags[7] = 12L;
		stateFlags[8] = 0L;
		stateFlags[9] = 1L;
		stateFlags[10] = 0L;
		stateFlags[11] = 0L;
		stateFlags[12] = 32897L;
		stateFlags[13] = 0L;
		stateFlags[14] = 131136L;
		stateFlags[15] = 131136L;
		stateFlags[16] = 0L;
		stateFlags[17] = 131136L;
		stateFlags[18] = 0L;
		stateFlags[19] = 301990032L;
		stateFlags[20] = 1L;
		stateFlags[21] = 1L;
		stateFlags[22] = 1L;
		stateFlags[23] = 1835152L;
		stateFlags[24] = 12L;
		stateFlags[25] = 12L;
		stateFlags[26] = 0L;
		stateFlags[27] = 1L;
		stateFlags[28] = 96L;
		stateFlags[29] = 0L;
		stateFlags[30] = 1L;
		stateFlags[31] = 0L;
		stateFlags[32] = 1L;
		stateFlags[33] = 1L;
		stateFlags[34] = 1L;
		stateFlags[35] = 0L;
		stateFlags[36] = 0L;
		stateFlags[37] = 4295753744L;
		stateFlags[38] = 12L;
		stateFlags[39] = 0L;
		stateFlags[40] = 193L;
		stateFlags[41] = 129L;
		stateFlags[42] = 0L;
		stateFlags[43] = 1L;
		stateFlags[44] = 0L;
		stateFlags[45] = 17391682064L;
		stateFlags[46] = 144L;
		stateFlags[47] = 0L;
		stateFlags[48] = 256L;
		stateFlags[49] = 0L;
		stateFlags[50] = 128L;
		stateFlags[51] = 0L;
		stateFlags[52] = 0L;
		stateFlags[53] = 12L;
		stateFlags[54] = 0L;
		stateFlags[55] = 0L;
		stateFlags[56] = 0L;
		stateFlags[57] = 128L;
		stateFlags[58] = 128L;
		stateFlags[59] = 1L;
		stateFlags[60] = 12L;
		stateFlags[61] = 0L;

		switchScreen(8, false);
	}

	private static final void clearScreen() {
		// Fills the whole 128 by 160 screen in white, ignoring the region stack.
		setClip(graphics, 0, 0, 128, 160);
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 128, 160);
	}

	protected void pauseApp() {
		synchronized (lock) {
			pauseGame();
		}
	}

	static final void tickFrame() {
		// The exit check comes before counting, so a requested exit is handled on the next tick.
		if (exitRequested) {
			exitGame();
		}

		tick++;
	}

	static final void resumeIfNeeded() {
		// While a dialog is up, only a full repaint is requested; otherwise the method just takes
		// and releases the lock.
		if (!lastShown && !exitDialog) {
			synchronized (lock) {
			}
			return;
		}
		markDirty(true);
	}

	static final void pauseIfNeeded() {
		if (!lastShown && !exitDialog) {
			synchronized (lock) {
				pauseGame();
			}
			return;
		}
	}

	private static void drawExitDialog(Graphics g, int sw, int sh, boolean exit) {
		// Both modes draw the same label lines over the final image; only the soft key captions
		// differ. The lines sit around the middle of the screen, 20 pixels apart.
		g.setColor(0);
		g.fillRect(0, 0, sw, sh);

		if (lastImage != null) {
			g.drawImage(lastImage, (sw >> 1), sh >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}

		g.setColor(16746530);

		String cancel = null, ok = null;
		String[] title = null;
		if (exit) {
			title = labels;
			ok = "确定";
			cancel = "返回";
		} else {
			title = labels;
			ok = "是";
			cancel = "否";
		}

		for (int i = 0; i < title.length; i++) {
			g.drawString(title[i], (sw >> 1), (sh >> 1) - title.length * 10
					+ i * 20 - 20, Graphics.HCENTER | Graphics.TOP);
		}

		g.drawString(ok, 2, sh - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(cancel, sw - 2, sh - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	static final void drawFrame(Graphics g, int screenWidth, int screenHeight) {
		// Advances and paints one frame under the lock. Dialogs replace the whole frame.
		synchronized (lock) {
			if (lastShown) {
				drawExitDialog(g, 128, 160, true);
				return;
			}
			if (exitDialog) {
				drawExitDialog(g, 128, 160, false);
				return;
			}

			// Game logic runs only while not paused: update the clock, apply key 35 once the
			// screen's time limit has passed, then run the per-frame hook from byte 0 of column 0.
			if (!isStatePaused()) {
				clock.update();
				if (lastTickSeen >= limitTick) {
					applyScreenKey(35);
				}
				int info;
				runHook((info = getData(0, currentScreen, 0)) & 0xff);
				// After the screen's first paint, runs its byte-3 hook once and starts its worker
				// once, unless byte 1 of column 1 is 255.
				if (screenPainted) {
					if (!slotsSaved) {
						slotsSaved = true;
						runHook(info >>> 24);
					}
					if (!workerStarted) {
						workerStarted = true;
						int tn;
						if ((tn = (getData(0, currentScreen, 1) >> 8) & 0xff) != 255) {
							startWorker(tn, 1);
						}
					}
				}

				if (currentMenu != null) {
					currentMenu.handleInput();
					refreshMenu();
				}

				pressedActions &= ~releasedActions;
				releasedActions = 0L;

				keyDownMask &= ~keyUpMask;
				keyUpMask = 0L;

				keyDownNeg &= ~keyUpNeg;
				keyUpNeg = 0L;
			}

			setClip(g, 0, 0, 128, 160);

			// The limit check above compares this value from the previous frame, so the limit key
			// is applied one frame after the clock passes limitTick.
			lastTickSeen = clock.getElapsed();

			// Screens with a non-zero low byte in column 1 repaint every frame; others repaint
			// only when marked dirty or while paused.
			boolean repaint = (getData(0, currentScreen, 1) & 0xff) != 0;
			if (needRepaint || repaint || isStatePaused()) {
				needRepaint = false;
				repaintingFull = fullRepaint;
				fullRepaint = false;

				graphics = g;
				// Resets the region stack to the base frame of the full 128 by 160 screen.
				transformTop = 0;
				offsetX = 0;
				offsetY = 0;

				transformStack[transformTop++] = 128;
				regionWidth = 128;
				transformStack[transformTop++] = 160;
				regionHeight = 160;

				if (isStatePaused()) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 160);
				}

				switch (currentScreen) {
				case 1:
					app.paintIntro();
					break;
				case 2:
					__Entry.paintIntroScreen();
					break;
				case 3:
					__Entry.paintConfirmMenu();
					break;
				case 4:
					app.paintMinigameQuit();
					break;
				case 5:
					__Entry.paintMinigameQuitScreen();
					break;
				case 6:
					__Entry.paintNotice();
					break;
				case 7:
					__Entry.paintNoticeAlt();
					break;
				case 9:
					__Entry.paintMinigameScore();
					break;
				case 10:
					__Entry.paintLoadingMinigame();
					break;
				case 11:
					__Entry.paintLoadingBonus();
					break;
				case 12:
					__Entry.paintMinigameHelp();
					break;
				case 13:
					__Entry.paintLoadingSave();
					break;
				case 14:
					app.paintMinigameCountdown();
					break;
				case 15:
					__Entry.paintMinigame();
					break;
				case 16:
					app.paintMinigameReady();
					break;
				case 17:
					app.paintMinigameIntro();
					break;
				case 18:
					app.paintMinigameResume();
					break;
				case 19:
					__Entry.paintOptionsMenu();
					break;
				case 20:
					__Entry.paintOptions();
					break;
				case 21:
					__Entry.paintPauseScreen();
					break;
				case 22:
					__Entry.paintTitle();
					break;
				case 23:
					__Entry.paintQuitMenu();
					break;
				case 24:
					__Entry.paintQuitText();
					break;
				case 25:
					__Entry.paintQuitScreen();
					break;
				case 26:
					__Entry.paintLevelIntro();
					break;
				case 27:
					__Entry.paintLevelStart();
					break;
				case 28:
					__Entry.paintDrivingStatic();
					break;
				case 29:
					__Entry.paintArrival();
					break;
				case 30:
					__Entry.paintDriving();
					break;
				case 31:
					__Entry.paintArrivalPause();
					break;
				case 32:
					__Entry.paintDrivingPause();
					break;
				case 33:
					__Entry.paintLevelEnd();
					break;
				case 34:
					__Entry.paintCongratulations();
					break;
				case 35:
					__Entry.paintLoadingNext();
					break;
				case 36:
					__Entry.paintLoadingRetry();
					break;
				case 37:
					app.paintLevelResultMenu();
					break;
				case 38:
					app.paintLevelResult();
					break;
				case 39:
					__Entry.paintLoadingMenuReturn();
					break;
				case 40:
					app.paintDepotMap();
					break;
				case 41:
					__Entry.paintJobMap();
					break;
				case 42:
					__Entry.paintArrivalEnd();
					break;
				case 43:
					__Entry.paintDrivingMessage();
					break;
				case 44:
					// title images, each shown for two seconds
					if (titleFrame < 1) {
						// With one title image, frame 0 is drawn once and its slot cleared. A full
						// repaint then only blanks the screen until two seconds have passed.
						int elapsed = stateTime();
						if (titleImages[titleFrame] != null) {
							clearScreen();
							graphics.drawImage(titleImages[titleFrame], 64, 80, 3);
							titleImages[titleFrame] = null;
							if (titleFrame + 1 < 1) {
								titleImages[titleFrame + 1] = loadImage(new StringBuffer().append("/title")
										.append(titleFrame + 1).append(".png").toString());
							}
							titleTime = elapsed;
						} else if (isRepaintAll()) {
							clearScreen();
						}
						if (elapsed - titleTime > 2000) {
							titleFrame++;
						}
						break;
					}
					titleImages = null;
					clearScreen();
					break;
				case 45:
					__Entry.paintMainMenu();
					break;
				case 46:
					__Entry.paintHelpMenu();
					break;
				case 47:
					app.paintHelpTopic();
					break;
				case 48:
					__Entry.paintHelpTopicScreen();
					break;
				case 49:
					app.paintAbout();
					break;
				case 50:
					__Entry.paintAboutScreen();
					break;
				case 51:
					__Entry.paintLoadingBare();
					break;
				case 52:
					__Entry.paintLoading();
					break;
				case 53:
					__Entry.paintOptionsText();
					break;
				case 54:
					__Entry.paintLoadingMenu();
					break;
				case 55:
					__Entry.paintLoadingGame();
					break;
				case 60:
					__Entry.paintGameOver();
					break;
				case 61:
					__Entry.paintLoadingLevel();
					break;
				default:
					break;
				}

				repaintingFull = false;
				screenPainted = true;
			}

			// A key queued by setState during painting is applied now.
			flushPending();

			if (isStatePaused()) {
				// The pause bar covers the bottom 53 pixels of the frame.
				int h = max(44, 53);
				g.setColor(0);
				g.fillRect(0, 160 - h, 128, h);
				g.setColor(13421772);
				drawLine(g, 1, 160 - h + 2, 126, 160 - h + 2);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

				g.drawString("暂停", 64, 160 - h + 6, Graphics.HCENTER | Graphics.TOP);
				g.drawString("继续", 2, 158, Graphics.BOTTOM | Graphics.LEFT);
				pauseShown = true;
			}
			return;
		}
	}

	private static boolean isStatePaused() {
		if (state == 2)
			return true;
		else
			return false;
	}

	static final void resumeGame() {
		// Held keys and actions are always cleared. The rest runs only when paused: switch to
		// running, restart the clock and schedule a new frame task every frameTimeoutMs.
		pressedActions = 0L;

		clearKeys();
		if (state == 2) {
			state = 1;
			clock.start();

			MainGame game = app;
			game.frameTask = new FrameTask();
			game.timer.schedule(game.frameTask, frameTimeoutMs, frameTimeoutMs);
			markDirty(true);
			gameCanvas.repaint();
		}
	}

	private static void pauseGame() {
		// Counterpart of resumeGame: only a running game is paused, and its frame task is
		// cancelled so frames stop.
		if (state == 1) {
			state = 2;
			pressedActions = 0L;

			clearKeys();
			markDirty(true);
			clock.stop();
			MainGame game = app;
			if (game.frameTask != null) {
				game.frameTask.cancel();
				game.frameTask = null;
			}

			gameCanvas.repaint();
		}
	}

	static final int elapsedTicks() {
		return clock.getElapsed();
	}

	static final int stateTime() {
		// Time spent on the current screen, capped at the screen's limit. With no limit the cap is
		// Integer.MAX_VALUE minus enterTick.
		return min(clock.getElapsed() - enterTick,
				limitTick - enterTick);
	}

	static final int getState() {
		return currentScreen;
	}

	static final GameClock getClock() {
		return clock;
	}

	static final String leftSoftLabel() {
		// Slot 0 takes priority over slot 5, the same order onKey uses for the left soft key; null
		// means no caption.
		int slot = slots[0];
		if (slot == -128) {
			slot = slots[5];
		}
		if (slot == -128) {
			return null;
		}
		return UiStrings.strings[slot + 3];
	}

	static final String rightSoftLabel() {
		int slot = slots[1];
		if (slot == -128) {
			slot = slots[3];
		}
		if (slot == -128) {
			return null;
		}
		return UiStrings.strings[slot + 3];
	}

	private static boolean trySlot(int idx) {
		int actionId;
		// Returns whether the slot held a rule. If it did, the rule's key is applied whatever its
		// result.
		if ((actionId = slots[idx]) == -128) {
			return false;
		}
		applyScreenKey(actionId);
		return true;
	}

	static final void setLevel(int v) {
		// Requests only a partial repaint.
		levels[currentScreen] = v;
		markDirty(false);
	}

	static final int slotAt(int i) {
		if (historyCount < i) {
			return -128;
		}
		return history[i];
	}

	/**
	 * Flags are only ever set here and cleared by drawFrame. A full repaint request sticks until
	 * the next repaint even if later calls pass false.
	 */
	static final void markDirty(boolean needRedraw) {
		needRepaint = true;
		fullRepaint = fullRepaint || needRedraw;
	}

	static final boolean isRepaintAll() {
		if (!repaintingFull && !isStatePaused()) {
			return false;
		}
		return true;
	}

	private static final void switchScreen(int screen, boolean back) {

		// Order matters here. The old screen's byte-3 hook runs if it never ran, then its leave
		// hook (byte 1). The pager and slots are cleared before currentScreen changes, and the new
		// screen's enter hook (byte 2) runs before its pager or list and slots are set up.
		int oldScreen = currentScreen;

		// back is true for the value -4, so going back does not overwrite the screen to return to.
		if (!back) {
			lastSlot[screen] = oldScreen;
		}
		busy = true;

		int db;
		db = getData(0, currentScreen, 0);

		if (!slotsSaved) {
			runHook(db >>> 24);
			slotsSaved = true;
		}

		runHook(
				(db >> 8) & 0xff);

		if (currentMenu != null) {
			TextPager.clearText();
		}

		currentMenu = null;

		menuSize = 0;
		menuCursor = 0;

		clearSlots();

		pressTime = 0;
		releaseTime = 0;

		// Screen 54 is replaced by screen 56, with the exit dialog shown on top.
		if (screen == 54) {
			screen = 56;
			exitDialog = true;
			try {
				lastImage = Image.createImage("/last.png");
				System.out.println("last");
			} catch (Exception e) {

			}

		}
		currentScreen = screen;

		slotsSaved = false;
		screenPainted = false;
		workerStarted = false;

		runHook((getData(0, currentScreen, 0) >> 16) & 0xff);

		// Type 1 is a text screen. Text type 0 takes its text from the subclass method for the
		// screen; other types come from UiStrings at textType + 49.
		int screenType = getData(0, currentScreen, 2) & 0xff;

		if (screenType == 1) {
			TextPager pager = getPager();
			int textType = (getData(0, currentScreen, 2) >> 16) & 0xff;
			String text;
			if (textType == 0) {
				MainGame game = app;
				switch (currentScreen) {
				case 2:
					text = game.drivingHelpText();
					break;

				case 5:
					text = game.minigameTitle();

					break;

				case 9:
					text = game.minigameResultText();

					break;

				case 12:
					text = game.minigameHelp();
					break;

				case 27:
					text = game.levelGoalText();

					break;

				case 28:
					text = game.currentMessage();

					break;

				case 29:
					text = game.statusMessage();

					break;

				case 31:
					text = game.driveMessage();

					break;

				case 33:
					text = game.levelResultText();

					break;

				case 34:
					text = game.totalsText();
					break;

				case 40:
					text = game.depotText();
					break;

				case 41:
					text = game.jobText();
					break;

				case 42:
					text = game.mapMessage();
					break;

				case 48:
					text = game.helpTopicText();
					break;

				case 50:
					text = game.aboutText();
					break;
				default:
					text = null;
					break;
				}
			} else {
				text = getText(textType + 49);
			}
			pager.setText(text);
			currentMenu = pager;
		} else if (screenType == 2) {
			menuSize = menuCount();
			menuCursor = menuSelection();

			if (menuCursor >= menuSize) {

				menuCursor = menuSize - 1;
				setCurrentValue(menuCursor);
			}

		}

		reloadSlots();

		clock.update();
		enterTick = clock.getElapsed();

		// The time limit is reset only when the condition of rule 35 holds. The new limit is the
		// top 16 bits of column 1 after the entry time, where 0 means none.
		if (checkCondition(lookupDb(35) & 0xff)) {
			int t = getData(0, currentScreen, 1) >>> 16;
			if (t > 0) {
				limitTick = enterTick + t;
			} else {
				limitTick = Integer.MAX_VALUE;
			}
		}

		busy = false;
		// Entering a different screen requests a full repaint; re-entering the same one requests a
		// partial repaint.
		markDirty(oldScreen != screen);
	}

	private static final boolean consumeSlot(int idx) {
		// Held keys are cleared after running the rule so the key does not keep acting.
		if (slots[idx] != -128) {
			trySlot(idx);
			clearKeys();
			return true;
		}
		return false;
	}

	static final void setState(int action) {
		// Queues the key instead of applying it immediately.
		pendingAction = action;
	}

	private static boolean flushPending() {
		if (pendingAction != -1) {
			return applyScreenKey(pendingAction);
		}
		return false;
	}

	private static boolean applyScreenKey(int key) {
		// Resolves one key on the current screen. List screens first move their cursor. If the
		// pager's value equals the key, the pager advances. Otherwise the key's rule from table 4
		// gives a condition byte, a hook byte and a 16-bit result. A failing condition returns
		// false, and the result is applied only if the hook left the screen unchanged.
		pendingAction = -1;
		if (menuSize > 0) {
			int oldMenuCursor = menuCursor;
			if ((menuCursor = wrapIndex(menuCursor, menuSize, true)) != oldMenuCursor) {
				markDirty(false);

				setCurrentValue(menuCursor);
			}
		}
		if (currentMenu != null && currentMenu.getValue() == key) {
			currentMenu.advance();
			refreshMenu();
			return true;
		}
		int oldScreen = currentScreen;
		int next;

		next = lookupDb(key);
		if (!checkCondition(next & 0xff)) {
			return false;
		}

		runHook(
				(next >> 8) & 0xff);

		if (oldScreen == currentScreen) {
			return applyScreenValue(next >> 16);
		}
		return false;
	}

	private static final void runHook(int id) {
		// Dispatches a hook id from the database to a game routine. Ids without a case, including
		// 0, do nothing.
		switch (id) {
		case 1:
			app.deactivateFully();
			return;
		case 2:
			__Entry.enableSound();
			return;
		case 3:
			__Entry.resetScoreDirty();
			return;
		case 5:
			__Entry.updateTimer();
			return;
		case 6:
			__Entry.saveGameDataStep();
			return;
		case 7:
			__Entry.loadLevelAssets();
			return;
		case 8:
			return;
		case 9:
			app.updateSelection();
			return;
		case 10:
			app.deactivate();
			return;
		case 11:
			app.activate();
			return;
		case 12:
			app.startMinigame();
			return;
		case 13:
			__Entry.startDelivery();
			return;
		case 16:
			app.resetProgress();
			return;
		case 17:
			__Entry.requestMinigameAssets();
			return;
		case 18:
			__Entry.endArrival();
			return;
		case 19:
			__Entry.startMinigameTimer();
			return;
		case 20:
			__Entry.stopMinigameTimer();
			return;
		case 21:
			__Entry.updateMinigame();
			return;
		case 22:
			__Entry.updateMinigameEnd();
			return;
		case 23:
			__Entry.updateMinigameFail();
			return;
		case 24:
			__Entry.updateMinigameResult();
			return;
		case 25:
			__Entry.resetMinigameTimer();
			return;
		case 26:
			__Entry.resetMinigame();
			return;
		case 27:
			__Entry.exitGame();
			return;
		case 28:
			__Entry.tickMinigameTimer();
			return;
		case 29:
			__Entry.handleDepotKeys();
			return;
		case 30:
			__Entry.resetMenuIndex();
			return;
		case 31:
			__Entry.toggleSound();
			return;
		case 32:
			__Entry.setContinueMode();
			return;
		case 33:
			__Entry.setNewGameMode();
			return;
		case 34:
			__Entry.setRetryMode();
			return;
		case 35:
			__Entry.checkLevelResult();
			return;
		case 36:
			__Entry.setGameRunning();
			return;
		case 38:
			__Entry.continueAfterLevel();
			return;
		case 39:
			__Entry.completeGame();
			return;
		case 40:
			__Entry.handleJobKeys();
			return;
		case 41:
			__Entry.setBonusPending();
			return;
		case 42:
			app.startBonus();
			return;
		case 43:
			__Entry.startArrival();
			return;
		case 45:
			__Entry.initGame();
			return;
		case 46:
			__Entry.updateArrival();
			return;
		case 47:
			__Entry.selectFirstJob();
			return;
		case 48:
			__Entry.endMinigame();
			return;
		case 49:
			__Entry.enableHelp();
			return;
		case 50:
			__Entry.disableHelp();
			return;
		case 51:
			__Entry.resetPending();
			return;
		case 52:
			__Entry.prepareBonus();
			return;
		case 53:
			app.restartLoading();
			return;
		case 54:
			__Entry.resetPlayerCar();
			return;
		case 55:
			__Entry.requestAssetGroups2();
			return;
		case 56:
			__Entry.requestAssetGroups6();
			return;
		case 57:
			__Entry.requestGameData();
			return;
		case 58:
			__Entry.requestLevelAssets();
			return;
		case 59:
			return;
		case 60:
			__Entry.startTimer();
			return;
		case 61:
			__Entry.pauseTimer();
			return;
		case 62:
			__Entry.stopTimer();
			return;
		case 63:
			__Entry.flushEvents();
			return;
		case 64:
			__Entry.resetAll();
			return;
		case 65:
			__Entry.saveAllStep();
			return;
		case 66:
			__Entry.markSpawning();
			return;
		case 69:
			app.resetAllPublic();
			break;
		default:
			break;
		}
	}

	// 0 = not handled, -1 = exit, -2 = run the selected item, -3 = handled, -4 = back, 62 and up = conditional table
	private static final boolean applyScreenValue(int val) {
		if (val == 0) {
			return false;
		}
		if (val == -3) {
			return true;
		}
		if (val == -2) {
			int i = levels[currentScreen];
			applyScreenKey(history[i]);
		} else if (val == -1) {
			exitGame();
		} else if (val == -4) {

			switchScreen(lastSlot[currentScreen], true);
		} else {
			// Values of 62 and up index table 2 to find the first row of a chain in table 3. Rows
			// are tried in order until a condition holds, so the chain must end with a row whose
			// condition always holds, such as type 0.
			if (val >= 62) {
				int idx = getData(2, val - 62, 0);
				while (true) {
					int condV = getData(3, idx, 0);
					if (checkCondition(condV & 0xff)) {
						runHook((condV >> 8) & 0xff);
						applyScreenValue(condV >>> 16);
						return true;
					}
					idx++;
				}
			}
			// Any other value is the screen to switch to.
			switchScreen(val, false);
		}
		return true;
	}

	private static final void exitGame() {
		// Saves "gamedata" before leaving. The web request is made only when a dialog asked for
		// it.
		currentScreen = 0;
		clearSlots();

		saveRecord("gamedata");

		if (needConnection) {
			System.out.println("need connection");
			try {
				app.platformRequest(
						"http://portal.example/");
			} catch (Exception e) {
			}
		}

		app.destroyApp(true);
		app.notifyDestroyed();

	}

	// condition ids above 0x7f are negated
	private static final boolean checkCondition(int type) {
		// Type 0 and unknown types are true, so type 0x80 is always false.
		boolean result;
		result = true;

		switch (type & 0x7f) {
		case 1:
			result = __Entry.isSolidEnabled();
			break;
		case 2:
			result = __Entry.isHelpEnabled();
			break;
		case 3:
			result = __Entry.isSpawning();
			break;
		case 4:
			result = __Entry.isResumable();
			break;
		case 5:
			result = app.isActive();
			break;
		case 6:
			result = __Entry.isSoundOn();
			break;
		case 7:
			result = __Entry.isLastLevelDone();
			break;
		case 8:
			result = __Entry.hasSave();
			break;
		case 9:
			result = __Entry.isLevelPassed();
			break;
		case 10:
			result = __Entry.isGameCompleted();
			break;
		case 11:
			result = __Entry.isBonusPending();
			break;
		case 12:
			result = __Entry.isScoreDirty();
			break;
		case 13:
			result = __Entry.hasJobsForTier();
			break;
		default:
			break;
		}

		if (type > 127) {
			if (!result) {
				return true;
			} else {
				return false;
			}
		}

		return result;
	}

	private static void refreshMenu() {
		// When the pager's value changes, the old soft key bindings are removed and the new value
		// is pushed as a slot. A value of -128 instead re-checks all slots.
		if (currentMenu != null) {
			int id = currentMenu.getValue();
			if (lastAction != id) {
				removeSlot(slots[0]);
				removeSlot(slots[5]);
				if (id != -128) {
					lastAction = id;
					pushSlot(id);

				} else {
					lastAction = -128;

					refreshOnce();
				}

				markDirty(true);
			}
		}
	}

	static final void refreshOnce() {
		// Walks the screen's rule mask. If a rule whose condition holds is missing from the slots,
		// or one whose condition fails is present, all slots are rebuilt.
		if (busy) {
			return;
		}
		boolean changed = false;
		long flags = stateFlags[currentScreen];
		for (int i = 0; flags != 0; i++, flags >>= 1) {
			if (flags % 2 == 0) {
				continue;
			}
			if (checkCondition(lookupDb(i)
					& 0xff)) {
				if (!containsSlot(i)) {
					changed = true;
					break;
				}
			} else {
				if (containsSlot(i)) {
					changed = true;
					break;
				}
			}
		}

		if (changed) {
			clearSlots();
			reloadSlots();

			markDirty(true);
		}
	}

	private static final int lookupDb(int i) {

		// Linear search of table 4 for the key currentScreen | i << 16. A missing rule returns 0,
		// which reads as condition 0 (true), no hook, and result 0 (not handled).
		int key = currentScreen | (i << 16);
		int rows = dbTable[4].length / dbColumns[4];
		int row = -1;
		for (int j = 0; j < rows; j++) {
			if (getData(4, j, 0) != key) {
				continue;
			}
			row = j;
			break;
		}

		if (row == -1) {
			return 0;
		}
		return getData(4, row, 1);
	}

	private static final void reloadSlots() {
		// Pushes every rule in the screen's mask whose condition holds, in bit order, then clamps
		// the list selection to the last item.
		long flags = stateFlags[currentScreen];
		int flag = 0;
		while (flags != 0) {
			if (flags % 2 != 0 && checkCondition(lookupDb(flag)
					& 0xff)) {
				pushSlot(flag);
			}

			// When bit 34 is reached, the list shifts down by one and history[1] is set to 34.
			if (flag == 34) {
				for (int j = historyCount; j > 0; j--) {
					history[j] = history[j - 1];
				}

				history[1] = flag;
			}

			flag++;
			flags >>= 1;
		}
		int maxItem;
		if ((maxItem = levels[currentScreen]) > 0 && maxItem > historyCount - 1) {
			levels[currentScreen] = historyCount - 1;
		}
		// Forgets the pager binding so that refreshMenu binds it again.
		lastAction = -128;

		refreshMenu();
	}

	private static void pushSlot(int which) {
		int type;
		// Column 0 of table 1 gives the rule's place: 2 appends it to the list, any other value is
		// a slot index.
		if ((type = getData(1, which, 0)) == 2) {
			history[historyCount++] = which;
		} else {
			slots[type] = which;
		}
	}

	private static void removeSlot(int which) {
		// -128 means nothing is bound. List entries are removed by shifting the rest of the array
		// left.
		if (which == -128) {
			return;
		}
		int type;
		if ((type = getData(1, which, 0)) == 2) {
			for (int i = 0; i < historyCount; i++) {
				if (history[i] != which) {
					continue;
				}
				System.arraycopy(history, i + 1, history, i, history.length - (i + 1));
				historyCount--;
				break;
			}
		} else {
			slots[type] = -128;
		}
	}

	/**
	 * For list rules: true when the rule is in the list.
	 */
	private static final boolean containsSlot(int slot) {
		int type;
		if ((type = getData(1, slot, 0)) == 2) {
			boolean contains = false;
			for (int i = 0; i < historyCount; i++) {
				if (history[i] != slot) {
					continue;
				}
				contains = true;
				break;
			}
			if (contains) {
				return true;
			}
			return false;
		}
		if (slots[type] == slot) {
			return true;
		}
		return false;
	}

	private static final void clearSlots() {
		historyCount = 0;
		for (int i = 0; i < slots.length; i++) {
			slots[i] = -128;
		}
	}

	/**
	 * Text sources for text screens. switchScreen calls the one for the screen being entered when
	 * its text type is 0.
	 */
	public abstract String aboutText();

	public abstract String helpTopicText();

	public abstract String mapMessage();

	public abstract String jobText();

	public abstract String depotText();

	public abstract String totalsText();

	public abstract String levelResultText();

	public abstract String driveMessage();

	public abstract String statusMessage();

	public abstract String currentMessage();

	public abstract String levelGoalText();

	public abstract String minigameHelp();

	public abstract String minigameResultText();

	public abstract String minigameTitle();

	public abstract String drivingHelpText();

}
