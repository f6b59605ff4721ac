package game;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolling page ordered text reader
 */
final class TextPager {
	private int mode;// 1 stops before the line that reaches the bottom
	private int width;//text width
	private int height;//text height
	private int bodyFont;
	private int headerFont;
	private int defaultValue;
	private long packedRegion;
	private boolean ended = false;
	private boolean dirty = false;  
	private boolean locked = false;
	private static String text; //the text
	private static int firstLine; //index of first line of display
	private static int lineCount; //number of lines
	private static int charOffset;//character  offset
	private static short[] lineLengths;//character count of each line
	private static int lastTick;//time of the last scroll
	private static int scrollY;//scroll position
	private static int pendingScroll;//offset for scroll position
	private static int pendingCount;//unused
	private static int pendingJump;//unused
	private static boolean moreText;//display to user if there is more text to read

	static {
		lineLengths = new short[100];
	}

	TextPager(int isEntry) {
		// The isEntry argument is not read; every pager starts in mode 0, where each measured line
		// is counted.
		this.mode = 0;	
	}

	public final void render(Graphics g) {
		MainGame.pushRegionAt(packedRegion, 0, 0);
		// Text is drawn from charOffset for lineCount lines, starting one row below the scroll
		// position plus any pending scroll offset.
		MainGame.drawText(g, 0, TextPager.scrollY + TextPager.pendingScroll + 1, TextPager.text,
				TextPager.charOffset, TextPager.lineLengths, TextPager.firstLine, TextPager.lineCount,
				this.headerFont, this.bodyFont, 20);
		MainGame.popRegion();
	}

	/**
	 * Advances to the next page
	 */
	public final void advance() {
		// At the end of the text a nonzero pending scroll is cleared first; otherwise the pager
		// jumps a whole page by adding the visible line count.
		if (this.ended && TextPager.pendingScroll > 0) {
			TextPager.pendingScroll = 0;
		} else {
			TextPager.firstLine += TextPager.lineCount;
		}
		this.layout();
		TextPager.lastTick = MainGame.elapsedTicks();
		MainGame.markDirty(true);
	}

	public static boolean hasMoreBelow() {
		return TextPager.moreText;
	}

	public static boolean canScrollBack() {
		// scrollY starts at -1 after setText, so a value below -1 means the view has been
		// scrolled.
		return TextPager.firstLine > 0 || TextPager.scrollY < -1;
	}

	public final int getValue() {
		if (!TextPager.moreText || this.ended) {
			// -128 is returned once the text is exhausted or the pager has ended, whatever
			// defaultValue was set.
			return -128;
		}
		return this.defaultValue;
	}

	/**
	 * Sets the display region and layout parameters of the TextPager
	 * 
	 * @param region       The packed display region.
	 * @param bodyFont     The font of body lines.
	 * @param headerFont   The font of header lines.
	 * @param defaultValue The value returned while more text is pending.
	 */
	final void setRegion(final long region, final int bodyFont, final int headerFont, final int defaultValue) {
		this.packedRegion = region;
		// The width and height come from the packed region.
		this.width = MainGame.rectWidth(region);
		this.height = MainGame.rectHeight(region);
		this.bodyFont = bodyFont;
		this.headerFont = headerFont;
		TextPager.firstLine = 0;
		TextPager.charOffset = 0;
		TextPager.moreText = true;
		this.defaultValue = defaultValue;
		// Cached line widths depend on the region width, so they are cleared whenever the region
		// changes.
		resetWidths();
	}

	/**
	 * Sets the text to display, and initializes state
	 * 
	 * @param text
	 *            the text
	 */
	final void setText(final String text) {
		TextPager.text = text;
		resetWidths();
		TextPager.firstLine = 0;
		TextPager.charOffset = 0;
		TextPager.moreText = true;
		// layout starts counting rows at scrollY + 1, so -1 makes the first page start at row 0.
		TextPager.scrollY = -1;
		TextPager.pendingScroll = 0;
		TextPager.pendingCount = 0;
		TextPager.pendingJump = 0;
		TextPager.lastTick = MainGame.elapsedTicks();
		layout();
	}

	static void clearText() {
		TextPager.text = null;
	}

	/**
	 * Scrolls the text in response to the keypad
	 */
	final void handleInput() {
		int tick;
		// The keys act at most once per 800 ticks since the last scroll; a negative result means
		// not yet.
		if ((tick = MainGame.repeatPressTime(TextPager.lastTick, 800)) >= 0) {
			final int direction = MainGame.pressedDirection();
			final int oldFirstLine = TextPager.firstLine;
			if (direction == 1) {
				--TextPager.firstLine;
			} else if (direction == 4) {
				++TextPager.firstLine;
			}
			if (TextPager.firstLine < 0) {
				TextPager.firstLine = 0;
			} else if (TextPager.firstLine > oldFirstLine && !TextPager.moreText) {
				TextPager.firstLine = oldFirstLine;
			}
			// Layout, repaint and the scroll timer only change when the first line actually moved.
			if (TextPager.firstLine != oldFirstLine) {
				this.layout();
				MainGame.markDirty(true);
				TextPager.lastTick = tick;
			}
		}
	}

	private void layout() {
		int y = TextPager.scrollY + 1;
		TextPager.lineCount = 0;
		TextPager.charOffset = 0;
		// The start offset is the sum of the cached character counts of all lines above firstLine,
		// so those entries must already be measured.
		for (int i = 0; i < TextPager.firstLine; ++i) {
			TextPager.charOffset += TextPager.lineLengths[i];
		}
		int pos = TextPager.charOffset;
		int font = -1;
		// Lines are laid out until the text ends, the height is used up, or the 100-entry line
		// table is full.
		while (pos < TextPager.text.length() && y < this.height && TextPager.firstLine + TextPager.lineCount < 100) {
			font = MainGame.lineFont(font, TextPager.text, pos, this.headerFont, this.bodyFont);
			// Each line is measured once and cached; -1 marks an entry not yet measured.
			if (TextPager.lineLengths[TextPager.firstLine + TextPager.lineCount] < 0) {
				TextPager.lineLengths[TextPager.firstLine + TextPager.lineCount] = (short) MainGame
						.lineLength(font, this.width, TextPager.text, pos);
			}
			y += MainGame.fontHeight(font);
			// In mode 1 a line that reaches the bottom exactly is dropped; otherwise only a line
			// that overflows is dropped.
			if (this.mode == 1) {
				if (y >= this.height) {
					break;
				}
			} else if (y > this.height) {
				break;
			}
			pos += TextPager.lineLengths[TextPager.firstLine + TextPager.lineCount];
			// In mode 1 lineCount is never increased, so the loop ends only on the height or
			// text-length test.
			if (this.mode != 1) {
				++TextPager.lineCount;
			}
		}
		// More text remains when characters are left and the line table still has room; at 100
		// lines the rest is treated as absent.
		if (pos < TextPager.text.length() && TextPager.firstLine + TextPager.lineCount < 100) {
			TextPager.moreText = true;
			MainGame.refreshOnce();
		} else {
			TextPager.moreText = false;
			MainGame.refreshOnce();
		}
	}

	private static void resetWidths() {
		for (int i = 0; i < 100; ++i) {
			TextPager.lineLengths[i] = -1;
		}
	}
}
