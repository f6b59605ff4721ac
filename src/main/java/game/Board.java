/*
 * Runs a delivery game from static state: driving a route to an open order, three minigames picked
 * by the order kind, the menus and screens, and the "gamedata" and "emmagf" record layouts. Game
 * objects sit in a list sorted by getPriority from headNode and are also filed by slot id into
 * per-cell buckets in gridCells. Loading is staged: request methods set pendingFlags,
 * getFlagsPending moves them into loadFlags, and each collectPending call finishes one item.
 * updateView drives each driving frame and starts a minigame on arrival; the minigame methods
 * share cellState, tick and animTime, and finishJob turns the result into score.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主逻辑：送货路线、三个小游戏、菜单与界面绘制以及存档读写。
 */
public class Board extends MainGame {

    /**
     * Packed pair whose high half is read only by case 2 of startMinigame, as the x where the
     * roadside tiles start.
     */
    static final long startPos = MainGame.packLong(0x10, 0x50);
    static final long endPos = MainGame.packLong(0x6f, 0x50);
    /**
     * Cap on live slots used by insertNode; slot indexes run 0..30 of slotObjects.
     */
    static final int MAX_STOPS = 0x1f;
    private static GameObject headNode;
    private static boolean processing;
    /**
     * Bucket heads indexed y * 21 + x. A negative byte is the slot id of the first object in that
     * cell; zero or positive means the cell is empty.
     */
    private static byte[] gridCells = new byte[0x2260];
    /**
     * Slot table: entry -(slotId + 1) holds the object with that id, the same mapping that nodeAt
     * and removeNode use.
     */
    private static GameObject[] slotObjects = new GameObject[32];
    /**
     * Cursor for the round-robin free-slot search in insertNode; it keeps its value between calls,
     * so the search resumes where the last one stopped.
     */
    private static byte nextSlot;
    private static int slotCount;
    /**
     * 136 x 168 off-screen image made by collectPending, one 8-pixel tile larger than the 128 x
     * 160 view in each direction so drawRoad can scroll it by up to a tile.
     */
    private static Image backBuffer = null;
    private static Graphics backGraphics = null;
    /**
     * Shared scratch buffer for every text builder here; callers take toString before the next
     * resetTextBuffer overwrites it.
     */
    private static StringBuffer textBuffer = new StringBuffer(100);
    static boolean soundOn;
    private static boolean wasSaved;
    private static byte maxLevel;
    private static boolean scoreDirty;
    private static int pendingFlags;
    private static int loadFlags;
    private static boolean timerRunning;
    private static int messageCount;
    /**
     * -1 right after a message leaves, 0 while the next one waits to start, otherwise the
     * frameTimer time at which the head message started.
     */
    private static int messageStart;
    /**
     * Message queue with its head at index 0; messageKinds holds the tier given to addMessage,
     * which is passed on as the sprite frame of the bottom bar.
     */
    private static String[] messages = new String[15];
    private static byte[] messageKinds = new byte[15];
    private static boolean messageShown;
    /**
     * The player's session object: its type is the current vehicle and depot tier, alive tells
     * whether there is a position to continue from, and state 2 marks the arrival sequence.
     */
    static GameObject currentSession;
    private static byte startX;
    private static byte startY;
    private static byte activeSlot;
    private static byte originX;
    private static byte originY;
    private static byte goalX;
    private static byte goalY;
    private static boolean spawning;
    private static boolean levelsLoaded;
    /**
     * Map coordinates of the three depots, read from the end of /levels; the index is the tier.
     */
    private static byte[] depotX = new byte[3];
    private static byte[] depotY = new byte[3];
    /**
     * Driving frames since start; level time and order ages are counted in these frames, not in
     * milliseconds.
     */
    static int frameCount = 0;
    private static boolean eventFired;
    static final GameClock frameTimer = new GameClock(MainGame.getClock());
    /**
     * Step counter for the staged save helpers; resetAll clears it and advancePhase raises it.
     */
    private static int stage;
    static Particle[] effects = new Particle[16];
    static int effectCount;
    private static boolean effectsReady;
    private static char[] digitBuf = new char[11];
    /**
     * randSeed is the current 31-bit pool for randomBits and randBits the number of its low bits
     * already handed out.
     */
    private static int randSeed = GameClock.random();
    private static int randBits = 0;
    /**
     * 0 outside a minigame, 1 once startMinigame has run, and 2, 3 or 4 after the gameTimer start,
     * stop or reset methods.
     */
    private static int phase;
    static final GameClock gameTimer = new GameClock(MainGame.getClock());
    /**
     * Current minigame: 0 the pop-up targets in windows, 1 the spray and heat game, 2 the lane
     * game. updateView copies it from the order kind on arrival.
     */
    private static int mode2;
    /**
     * Points earned in the current minigame, already multiplied by 5; finishJob pays them out when
     * the order counts as delivered, and endMinigame stores the penalty here when it does not.
     */
    private static int animTime;
    /**
     * Row used for tables 10, 11 and 12: the current level, with level 6 capped to 5.
     */
    static int difficulty;
    private static int combo;
    /**
     * Minigame length in ticks: 240 plus up to 480 depending on the order's age, so 240..720.
     */
    private static int timeLimit;
    /**
     * Set when timeLeft goes below zero; endMinigame passes it to finishJob as the delivered flag.
     */
    private static boolean timeUp;
    /**
     * Row of table 8 for the building colours, drawn at random on arrival.
     */
    private static int colorScheme;
    private static int rewardSlot;
    /**
     * Camera origin in fixed units, 0xc000 per 8-pixel cell; world points are drawn relative to
     * it.
     */
    static int camX;
    static int camY;
    /**
     * Minigame tick counter, cleared by startMinigame and resetMinigame.
     */
    static int tick;
    /**
     * Tick at which the current countdown started; timeLeft = endTick + timeLimit - tick.
     */
    private static int endTick;
    private static int timeLeft;
    /**
     * State of the 12 windows, index row << 2 | col over 4 columns and 3 rows. Mode 0 packs kind
     * (bits 0-2), a hit flag (bit 3) and age (bits 4-11); mode 1 packs stage (bits 24 up), spread
     * target (bits 16-23) and heat (low 16 bits).
     */
    private static int[] cellState = new int[0xc];
    private boolean active;
    /**
     * lastLane and laneRepeats keep the lane game from sending more than two cars in a row down
     * one lane.
     */
    private int lastLane = -1;
    private int laneRepeats = 0;
    /**
     * Packed fixed-point aim point and spray landing point of the spray game; sprayPos trails
     * aimPos each tick.
     */
    private long aimPos;
    private long sprayPos;
    /**
     * Windows burning now, and fires lit so far this round against the quota from table 10.
     */
    private int burningCount;
    private int firesLit;
    /**
     * Target window of the spray round. targetState is 1 while the round is open, 2 once fire took
     * the target, and 3 once the quota is lit and every fire is out; targetStateTick is the tick
     * of the last change.
     */
    private int slotI;
    private int targetStateTick;
    private int targetState;
    /**
     * Goes negative while the empty target is sprayed and climbs back by one a tick; below -10 it
     * pushes the drawn target window down.
     */
    private int targetSoak;
    private int streamFrame;
    /**
     * Spawn periods in ticks for target kinds 1, 2 and 3 in mode 0.
     */
    private static int periodA;
    private static int periodB;
    private static int periodC;
    /**
     * Second easing stage of the mode 0 cursor, in 8.8 fixed units of columns and rows; scrollX
     * and scrollY are the first stage and also take the shake kicks.
     */
    private static int smoothX;
    private static int smoothY;
    private static int scrollX;
    private static int scrollY;
    /**
     * Cursor cell in mode 0, col 0..3 and row 0..2; cursorScreenX and cursorScreenY are its eased
     * pixel position, written by paintMinigame.
     */
    private static int cursorCol;
    private static int cursorRow;
    private static int cursorScreenX;
    private static int cursorScreenY;
    /**
     * Occupied windows in mode 0; spawnInWindow stops at 11 so its search for an empty window can
     * end.
     */
    private static int activeCount;
    /**
     * pulse spreads the crosshair (0..3) after a press; flash counts down the tint after a kind 2
     * target fires; threshold is the age at which an unhit kind 2 target fires.
     */
    private static int pulse;
    private static int flash;
    private static int threshold;
    Marker marker;
    private static boolean gameCompleted;
    /**
     * Start choice on the depot map: 0 continues from the current position and is offered only
     * while currentSession is alive; 1..3 start from depot menuIndex - 1.
     */
    private static int menuIndex;
    private static byte selectedUnit;
    /**
     * 0 new game, 1 retry level, 2 continue; picks the branch taken in collectPending and
     * loadLevelAssets.
     */
    private static int saveMode;
    /**
     * Stored in gamedata. setGameRunning stores 1, continueAfterLevel stores 2 after a pass or 3
     * otherwise, and a resume after a pass stores 4.
     */
    private static byte gameState;
    private static int currentLevel;
    private static int score;
    private static int goalScore;
    /**
     * frameCount at level start; a level lasts 3840 frames from here, and readRecord rebases it on
     * load.
     */
    private static int levelStart;
    private static int hintTime;
    private static boolean levelPassed;
    private static boolean bonusPending;
    /**
     * Score per level, stored when the level is passed; sumScores skips Integer.MIN_VALUE entries.
     */
    private static int[] levelScores = new int[7];
    private static boolean helpEnabled;
    /**
     * Order ages in frames at which a map marker moves up a level; 853 and 1706 also appear in the
     * time limit formula in updateView.
     */
    private static final int[] sizes = {0x355, 0x6aa};
    /**
     * Per tier: the destination counts of groups 0..2, and in column 3 the number of leading
     * entries filled with -1 before the coordinate pairs from /levels are read over them.
     */
    private static byte[][] gridCounts = new byte[3][4];
    /**
     * Destination coordinates per tier, indexed by an order's slot and sized by the tier's three
     * group counts.
     */
    private static byte[][] destX = new byte[3][];
    private static byte[][] destY = new byte[3][];
    private static byte jobCount;
    /**
     * Open orders, at most five. finishJob moves these three arrays together, so they always
     * describe the same order at each index.
     */
    private static byte[] unitSlots = new byte[5];
    private static byte[] unitKinds = new byte[5];
    private static int[] unitAge = new int[5];
    /**
     * frameCount at which updateView next calls addJob.
     */
    private static int nextJobTick;
    /**
     * Orders delivered this level; on level 0 the first three orders have fixed kinds while it is
     * below 3.
     */
    private static byte spawnCounter;
    /**
     * Packed fixed-point centre of the view, clamped by setViewport; updateScene derives viewX,
     * viewY and the tile ranges from it.
     */
    private static long viewport;
    private static int viewX;
    private static int viewY;
    private static int viewCellX;
    private static int viewCellY;
    /**
     * Visible tile rows and columns, computed by updateScene.
     */
    static int rowStart;
    static int rowEnd;
    static int colStart;
    static int colEnd;
    /**
     * Pixels at the bottom of the view covered by the sliding message bar.
     */
    private static int hudOffset;
    private static long lastView;
    /**
     * Amount last passed to drawTimeBar; drawDriving repaints when score no longer matches it.
     */
    private static int displayScore;
    /**
     * First menu row shown by drawMenu.
     */
    private static int listScroll;
    /**
     * Marker colour per tier on the map.
     */
    private static int[] levelColors = {5598651, 16772812, 12661043};
    /**
     * Selection for which drawMenu last painted its title; -1 forces a repaint.
     */
    private static int lastDrawn;

    static {
        int[] fadeSteps = {89, 59, 29, -1};
        int[] ageLimits = {600, 200};
        int[] mapColorsA = {17612, 16777215, 15073280};
        int[] mapColorsB = {204, 13421772, 13369344};
        int[] mapColorsC = {255, 16777215, 16711680};
        int[] borderColors = {13931341, 2312591};
    }

    /**
     * 像素转换为定点坐标。
     */
    static int cellToFixed(int n) {
        // Pixels to fixed units: a cell is 8 pixels and 0xc000 units, so 16 px gives 16 * 0xc000 /
        // 8 = 98304.
        return (n * 0xc000) / 8;
    }

    /**
     * 定点坐标转换为像素。
     */
    static int spriteWidth(int n) {
        // Fixed units to pixels, the inverse of cellToFixed: 98304 gives 16. The division
        // truncates toward zero.
        return (n << 3) / 0xc000;
    }

    /**
     * 对所有活动对象调用更新，仍存活的对象再做后续处理。
     */
    private static void updateAll() {
        processing = false;
        // The next node is fetched before update runs, so an object can leave the list during its
        // own update without breaking the walk; postUpdate runs only for objects still alive
        // afterwards.
        GameObject s = headNode;
        while (s != null) {
            GameObject t = s.findNextActive();
            s.update();
            if (s.alive) {
                s.postUpdate();
            }
            s = t;
        }
    }

    /**
     * 移除所有活动对象。
     */
    private static void drainAll() {
        // Ends only once removeFromWorld leaves headNode null, so each call must take the head off
        // the list.
        while (headNode != null) {
            headNode.removeFromWorld();
        }
    }

    /**
     * 为对象分配槽位并按排序键链入列表；槽位已满时先移除一个可丢弃的对象。
     */
    static void insertNode(GameObject s) {
        // When every slot is taken, the first removable object in list order is evicted to make
        // room. If none is removable, the new object is not inserted and stays not alive.
        if (slotCount >= MAX_STOPS) {
            GameObject u = headNode;
            while (u != null) {
                GameObject v = u.findNextActive();
                if (u.isRemovable()) {
                    u.removeFromWorld();
                    break;
                }
                u = v;
            }
        }
        boolean r;
        if (slotCount < MAX_STOPS) {
            // Round-robin search for a free slot, starting from the last one used. It always ends
            // because slotCount is below MAX_STOPS here, so at least one of the first 31 entries
            // is null. Entry 31 of slotObjects is never used.
            while (slotObjects[nextSlot] != null) {
                if (++nextSlot == MAX_STOPS) nextSlot = 0;
            }
            slotObjects[nextSlot] = s;
            // Slot ids are stored as -(index + 1), so slot 0 becomes -1 and every live id is
            // negative. Zero and positive values in gridCells and cellLink then mean "no object":
            // firstInCell tests for this with cellVal >= 0, and removeFromGrid writes 0 back.
            s.slotId = (byte) (-(nextSlot + 1));
            slotCount++;
            placeInGrid(s);
            r = true;
        } else {
            r = false;
        }
        // Only an object that got a slot is linked, marked alive and counted.
        if (r) {
            linkSorted(s, null, headNode);
            s.alive = true;
            GameObject.activeCount++;
        }
    }

    /**
     * 从网格、槽位和列表中移除对象。
     */
    static void removeNode(GameObject s) {
        // Unfiling uses the object's current cell, so the grid must match its position, which
        // moveNode keeps up to date.
        removeFromGrid(s, s.cellX(), s.cellY());
        // Inverse of the id encoding in insertNode: id -1 frees entry 0.
        slotObjects[-(s.slotId + 1)] = null;
        slotCount--;
        unlinkNode(s);
        s.alive = false;
        s.previous = null;
        s.next = null;
        GameObject.activeCount--;
    }

    /**
     * 按排序键把 node 插入到 prev 与 next 之间的正确位置。
     */
    static void linkSorted(GameObject node, GameObject prev, GameObject next) {
        // Walks forward past smaller keys, then back past larger ones, so the node lands before
        // the first node whose key is equal or larger. Example: keys 1, 3, 5 from the head and a
        // new key 3 goes between 1 and the old 3.
        int val = node.getPriority();
        while (next != null && next.getPriority() < val) {
            prev = next;
            next = next.findNextActive();
        }
        while (prev != null && prev.getPriority() > val) {
            next = prev;
            prev = prev.findPreviousActive();
        }
        GameObject.link(prev, node);
        GameObject.link(node, next);
        // With no predecessor the node becomes the front of the list.
        if (prev == null) headNode = node;
    }

    /**
     * 从列表中解链 node。
     */
    static void unlinkNode(GameObject node) {
        // The head is moved on before the neighbours are joined, so the list stays reachable from
        // headNode.
        if (node == headNode) headNode = node.findNextActive();
        GameObject.link(node.findPreviousActive(), node.findNextActive());
    }

    /**
     * 按槽位编号取出对象。
     */
    static final GameObject nodeAt(byte index) {
        return slotObjects[-(index + 1)];
    }

    /**
     * 对象所在单元格改变时，把它从旧位置的格子移到当前格子。
     */
    static void moveNode(GameObject s, long oldPos) {
        // Both halves of the packed old position go through cellXOf, the same conversion for x and
        // y.
        int oldX = cellXOf(MainGame.highInt(oldPos));
        int newX = s.cellX();
        int oldY = cellXOf(MainGame.lowInt(oldPos));
        int newY = s.cellY();
        // Buckets change only when the cell changes, so moves inside one cell leave the grid
        // alone.
        if (newX != oldX || newY != oldY) {
            removeFromGrid(s, oldX, oldY);
            placeInGrid(s);
        }
    }

    /**
     * 把对象挂到其所在格子链表的头部。
     */
    private static void placeInGrid(GameObject s) {
        int x = s.cellX();
        int y = s.cellY();
        // Outside the 21 x 25 area the previous head is taken as 0, the empty value.
        byte prev = (x >= 0 && x < 21 && y >= 0 && y < 25) ? gridCells[y * 21 + x] : (byte) 0;
        // Pushes at the front: the object's link takes the old head id and the cell then points at
        // the object.
        s.cellLink = prev;
        setGridCell(x, y, s.slotId);
    }

    /**
     * 从格子 (x,y) 的链表中摘除对象。
     */
    private static void removeFromGrid(GameObject s, int x, int y) {
        // Walks the bucket to find s and its predecessor; s must be filed in cell (x, y),
        // otherwise the walk runs off the end of the bucket.
        GameObject prevHead = firstInCell(x, y);
        GameObject prev = null;
        while (prevHead != s) {
            prev = prevHead;
            prevHead = prevHead.getNextInBucket();
        }
        // Removing the bucket head rewrites the cell; otherwise the predecessor's link skips over
        // s.
        if (prev == null) {
            setGridCell(x, y, s.cellLink);
        } else {
            prev.cellLink = s.cellLink;
        }
        // 0 is the empty link, so a removed object no longer points into any bucket.
        s.cellLink = 0;
    }

    /**
     * 单元格索引转换为该格中心的定点坐标。
     */
    private static int cellCentre(int n) {
        // Example: cell 2 gives 2 * 49152 + 24576 = 122880, halfway between the cell's edges at
        // 98304 and 147456.
        return n * 0xc000 + 0x6000;
    }

    /**
     * 单元格 (x,y) 中心的打包坐标。
     */
    static long cellPoint(int x, int y) {
        return MainGame.packLong(cellCentre(x), cellCentre(y));
    }

    /**
     * 定点坐标所在的单元格索引。
     */
    static int cellXOf(int n) {
        // Negative values are moved down by one cell before the division, so -1 maps to cell -1
        // rather than 0; values 0..49151 map to cell 0.
        return n < 0 ? (n - 0xc000) / 0xc000 : n / 0xc000;
    }

    /**
     * 返回格子 (x,y) 链表中的第一个对象，没有则返回 null。
     */
    static GameObject firstInCell(int x, int y) {
        if (!(x >= 0 && x < 0x15 && y >= 0 && y < 0x50)) {
            return null;
        }
        byte cellVal = gridCells[y * 0x15 + x];
        // Only negative bytes are slot ids as written by insertNode; anything else is an empty
        // cell.
        if (cellVal >= 0) {
            return null;
        }
        return nodeAt(cellVal);
    }

    private static void setGridCell(int x, int y, byte index) {
        gridCells[y * 0x15 + x] = index;
    }

    public static void initGame() {
        resetAll();
    }

    /**
     * 清空文本缓冲区并写入 s。
     */
    private static void resetTextBuffer(String s) {
        textBuffer.setLength(0);
        if (s != null) {
            textBuffer.append(s);
        }
    }

    public static void toggleSound() {
        // Setting lastDrawn to -1 makes drawMenu repaint its title and soft keys, so the sound
        // tick is drawn again.
        lastDrawn = -1;
        soundOn = !soundOn;
    }

    public static void enableSound() {
        soundOn = true;
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    /**
     * 把 "gamedata" 记录中的数据恢复为默认值。
     */
    private static void resetGameData() {
        wasSaved = false;
        gameState = 0;
        maxLevel = 0;
        soundOn = true;
        gameCompleted = false;
    }

    /**
     * 生成带版本号的标题文本。
     */
    public final String aboutText() {
        // Puts the version string into argument 0 of text 67.
        resetTextBuffer(MainGame.getText(67));
        MainGame.insertArg(textBuffer, 0, "1.0.0");
        String out = textBuffer.toString();
        // A buffer that grew past 100 chars is replaced, so the larger capacity is not kept.
        if (textBuffer.capacity() > 0x64) {
            textBuffer = new StringBuffer(0x64);
        }
        return out;
    }

    public static String getLabel(int n) {
        return MainGame.getText(0x28 + n);
    }

    public final String helpTopicText() {
        return MainGame.getText(0x2d + MainGame.optionCursor);
    }

    public final void updateSelection() {
        stopMinigameTimer();
        scoreDirty = true;
    }

    public static boolean isScoreDirty() {
        return scoreDirty;
    }

    public static void exitGame() {
        scoreDirty = false;
    }

    public static void resetScoreDirty() {
        scoreDirty = false;
    }

    public final String drivingHelpText() {
        return MainGame.getText(0x2e);
    }

    public static void requestGameData() {
        // pendingFlags bit 1 makes getFlagsPending queue the gamedata record. State 0x32 is
        // entered only when beginLoad returns true.
        pendingFlags = 1;
        if (MainGame.beginLoad(1)) {
            MainGame.setState(0x32);
        }
    }

    public static void requestAssetGroups2() {
        if (MainGame.beginLoad(2)) {
            MainGame.setState(0x32);
        }
    }

    public static void requestAssetGroups6() {
        if (MainGame.beginLoad(6)) {
            MainGame.setState(0x32);
        }
    }

    /**
     * 每次调用处理一项挂起的加载：存档数据、关卡数据、背景缓冲区。
     * 队列为空时返回 true。
     */
    public static boolean collectPending() {
        // Items are handled in the order gamedata, level data, back buffer, one per call; each
        // adds one to loadStats[1] for the loading bar.
        if ((loadFlags & 1) != 0) {
            MainGame.loadRecord("gamedata");
            loadFlags &= ~1;
            MainGame.loadStats[1]++;
        } else if ((loadFlags & 2) != 0) {
            // The session object and the player Actor are made once, while currentSession is still
            // null.
            if (currentSession == null) {
                (currentSession = new Particle(MainGame.app, -1)).type = 0;
                Actor.player = new Actor(1);
            }
            animTime = 0;
            if (!levelsLoaded) {
                // /levels is parsed once. From byte 2 it holds 12 count bytes, taken three at a
                // time as tier 0, 1, 2 for groups 0..3, then the x,y pairs of each tier, then
                // three depot pairs.
                MainGame.loadSizedResource("/levels", 0, false);
                int cur = 2;
                for (int l = 0; l < 4; l++) {
                    gridCounts[0][l] = MainGame.buffer[cur++];
                    gridCounts[1][l] = MainGame.buffer[cur++];
                    gridCounts[2][l] = MainGame.buffer[cur++];
                }
                // Each tier's arrays hold the destinations of all three of its groups.
                for (int l = 0; l < 3; l++) {
                    int total = 0;
                    for (int l2 = 0; l2 < 3; l2++) total += gridCounts[l][l2];
                    destX[l] = new byte[total];
                    destY[l] = new byte[total];
                }
                // Fills the first gridCounts[t][3] entries of each tier with -1; the loop runs up
                // to the largest of the three counts and each tier checks its own.
                int e = MainGame.max(gridCounts[0][3], MainGame.max(gridCounts[1][3], gridCounts[2][3]));
                for (int s = 0; s < e; s++) {
                    for (int t = 0; t < 3; t++) {
                        if (s < gridCounts[t][3]) {
                            destX[t][s] = -1;
                            destY[t][s] = -1;
                        }
                    }
                }
                // Coordinate pairs follow tier by tier; cur starts here at 14 and grows by two
                // bytes per destination.
                for (int t = 0; t < 3; t++) {
                    int n = gridCounts[t][0] + gridCounts[t][1] + gridCounts[t][2];
                    for (int r = 0; r < n; r++) {
                        destX[t][r] = MainGame.buffer[cur++];
                        destY[t][r] = MainGame.buffer[cur++];
                    }
                }
                // The three depot pairs come right after the destinations.
                int l = cur;
                for (int c2 = 0; c2 < 3; c2++) {
                    depotX[c2] = MainGame.buffer[l++];
                    depotY[c2] = MainGame.buffer[l++];
                }
                loadEffects();
                levelsLoaded = true;
            }
            // A session starts with an empty message queue; with messageStart -1 the first
            // updateMessages call only moves it to 0.
            for (int l = 0; l < 15; l++) messages[l] = null;
            messageCount = 0;
            messageStart = -1;
            timerRunning = true;
            jobCount = 0;
            // New game: clears progress, creates level 0's orders and writes gamedata with no save
            // marked present.
            if (saveMode == 0) {
                resetSave();
                initLevel();
                wasSaved = false;
                MainGame.saveRecord("gamedata");
            } else if (saveMode == 1) {
                MainGame.loadRecord("emmagf");
                if (currentSession.alive) currentSession.removeFromWorld();
                if (gameState == 2) {
                    gameState = 4;
                    currentLevel--;
                }
                // The replayed level's stored score is cleared before initLevel rebuilds it.
                levelScores[currentLevel] = 0;
                initLevel();
                wasSaved = true;
                gameState = 1;
                MainGame.saveRecord("gamedata");
                MainGame.saveRecord("emmagf");
            } else {
                MainGame.loadRecord("emmagf");
                if (jobCount == 0) addJob(false);
                if (gameState == 2 || gameState == 3) {
                    initLevel();
                } else {
                    goalScore = MainGame.getData(0x0d, currentLevel, 3);
                }
                // A resumed pass is stored as gameState 4 in both records.
                if (gameState == 2) {
                    wasSaved = true;
                    gameState = 4;
                    MainGame.saveRecord("gamedata");
                    MainGame.saveRecord("emmagf");
                }
            }
            loadFlags &= ~2;
            MainGame.loadStats[1]++;
        } else if ((loadFlags & 4) != 0) {
            // The back buffer is created once and reused afterwards.
            if (backBuffer == null) {
                backGraphics = (backBuffer = Image.createImage(0x88, 0xa8)).getGraphics();
            }
            loadFlags &= ~4;
            MainGame.loadStats[1]++;
        }
        // True once every queued item has been handled.
        return loadFlags == 0;
    }

    /**
     * 把请求的加载项转入加载队列，返回需要加载的项数。
     */
    public static int getFlagsPending() {
        // Turns requests into queued work and returns how many items were added, counting the back
        // buffer while it does not exist yet. Bits already in loadFlags stay set.
        int count = 0;
        if ((pendingFlags & 2) != 0) {
            loadFlags |= 2;
            count++;
        }
        if ((pendingFlags & 1) != 0) {
            loadFlags |= 1;
            count++;
        }
        if (backBuffer == null) {
            loadFlags |= 4;
            count++;
        }
        pendingFlags = 0;
        return count;
    }

    /**
     * 判断点 (gx,gy) 是否位于经过 (v1x,v1y)-(v2x,v2y) 的直线下方。
     */
    private static boolean crossesLine(int gx, int gy, int v1x, int v1y, int v2x, int v2y) {
        // v2x must differ from v1x. Example: point (20, 10) against (0, 0)-(40, 25) gives 20 * 25
        // / 40 = 12 > 10, so true.
        return (gx - v1x) * (v2y - v1y) / (v2x - v1x) > gy - v1y;
    }

    /**
     * 把消息加入队列（最多 15 条）。
     */
    private static void addMessage(String msg, byte kind) {
        // A full queue drops the new message.
        if (messageCount >= 15) return;
        messages[messageCount] = msg;
        messageKinds[messageCount] = kind;
        messageCount++;
    }

    /**
     * 驱动浮动消息队列：滑入 -> 停留 -> 滑出。
     */
    private static void updateMessages() {
        // After a message leaves, one call only moves -1 to 0, so the next message starts one call
        // later.
        if (messageStart == -1) {
            messageStart = 0;
            return;
        }
        if (messageCount > 0) {
            // A waiting message starts only while timerRunning is set; starting it refreshes the
            // pager text.
            if (messageStart == 0) {
                if (timerRunning) {
                    messageStart = frameTimer.getElapsed();
                    messageShown = false;
                    TextPager dlg;
                    if ((dlg = MainGame.getPager()) != null) {
                        dlg.setText(MainGame.app.currentMessage());
                    }
                }
            } else {
                int elapsed;
                // Between 300 and 2300 ms the message is fully shown; the screen is marked dirty
                // once when that point is reached.
                if ((elapsed = frameTimer.getElapsed() - messageStart) >= 300 && elapsed <= 2300) {
                    if (!messageShown) {
                        MainGame.markDirty(true);
                        messageShown = true;
                    }
                } else if (elapsed >= 2600) {
                    for (int k = 1; k < messageCount; k++) {
                        messages[k - 1] = messages[k];
                        messageKinds[k - 1] = messageKinds[k];
                    }
                    messages[messageCount - 1] = null;
                    messageCount--;
                    messageStart = -1;
                }
            }
        }
    }

    /**
     * 把经过的毫秒数线性映射到 [0,51]。
     */
    private static int scaleProgress(int progress) {
        // 300 ms maps to 51 and larger inputs are clamped; 150 ms gives 25.
        return MainGame.clamp(progress * 0x33 / 0x12c, 0, 0x33);
    }

    /**
     * 当前消息的垂直滑动偏移。
     */
    private static int getMessageOffset() {
        if (messageCount > 0) {
            int a;
            // The elapsed time is clamped to 0..2600 first. The offset runs from -12 to 39 over
            // the first 300 ms, holds 39 until 2300, then falls back to -12 by 2600.
            if ((a = MainGame.clamp(frameTimer.getElapsed() - messageStart, 0, 0xa28)) < 0x12c) {
                return scaleProgress(a) - 12;
            } else if (a < 2300) {
                return 39;
            } else {
                // Example at 2450 ms: 300 - 150 = 150, scaleProgress gives 25 and the offset is
                // 13.
                return scaleProgress(0x12c - (a - 300 - 2000)) - 12;
            }
        } else {
            return 0;
        }
    }

    private static void drawMessage(int y, int frame) {
        // Turns the slide offset into how far the bar sits below its resting place.
        int v = 39 - y;
        MainGame.pushRegion(8388768L);
        drawBottomBar(v, frame, true, false, false);
        MainGame.popRegion();
    }

    private static void drawHeader(int frame, boolean force) {
        MainGame.pushRegion(8388768L);
        drawBottomBar(0, frame, true, force, false);
        MainGame.popRegion();
    }

    private static int getGoalDistance() {
        return countUnits(originX, originY, goalX, goalY);
    }

    private static void setOrigin(byte x, byte y) {
        startX = x;
        startY = y;
    }

    private static void setGoal(byte slot, byte x, byte y) {
        activeSlot = slot;
        goalX = x;
        goalY = y;
    }

    public static void resetPlayerCar() {
        Actor.reset(false);
    }

    /**
     * 从 (x,y) 出发开始一段路程，并沿途布置障碍。
     */
    private static void setTarget(byte x, byte y) {
        if (!currentSession.alive) {
            currentSession.placeAt(0, 0);
        }
        originX = x;
        originY = y;
        setOrigin(originX, originY);
        Actor.reset(true);
        Actor topSentinel = new Actor(7);
        topSentinel.y = Integer.MIN_VALUE;
        Actor.add(topSentinel);
        Actor bottomSentinel = new Actor(7);
        bottomSentinel.y = Integer.MAX_VALUE;
        Actor.add(bottomSentinel);
        // Obstacles fill the route except its first and last 115 units; a route of 230 units or
        // less gets none, since every spawn loop then ends at once.
        int span = getGoalDistance() - 0xe6;
        // Levels 1 to 6 add obstacle patterns, 5 and 6 all three kinds; level 0 only gets the
        // traffic cars below.
        switch (currentLevel) {
            case 1:
                spawnObstacles(0x73, span);
                break;
            case 2:
                spawnWave(0x73, span);
                break;
            case 3:
                spawnColumn(0x73, span);
                break;
            case 4:
                spawnColumn(0x73, span);
                break;
            case 5:
            case 6:
                spawnColumn(0x73, span);
                spawnWave(0x73, span);
                spawnObstacles(0x73, span);
                break;
            default:
                break;
        }
        // One car per 0x85 = 133 units of span, at random distances. sideToggle picks one of four
        // lanes, x = (3 - sideToggle) * 23 - 35 plus half the car width, and cars with sideToggle
        // above 1 face right.
        for (int w = 0; w < span; w += 0x85) {
            int offset = 0x73 + MainGame.randomInt(span);
            int sideToggle = GameClock.random() & 3;
            Actor car = new Actor(2);
            car.x = (3 - sideToggle) * 0x17 - 0x17 - 11 - 1 + (car.width() >> 1);
            car.y = offset;
            car.facingRight = sideToggle > 1;
            Actor.add(car);
            boolean ok;
            // The car keeps moving along the road and settling until handleCollisions(false)
            // returns false.
            do {
                if (!(ok = car.handleCollisions(false))) {
                    car.y += sideToggle < 2 ? -car.getHeight() : car.getHeight();
                    car.reposition();
                    ok = car.handleCollisions(false);
                }
                if (ok) {
                    car.y += sideToggle < 2 ? -car.getHeight() << 1 : car.getHeight();
                    car.reposition();
                }
            } while (ok);
        }
    }

    /**
     * 布置由四个标记围成的障碍组。
     */
    private static void spawnWave(int y, int span) {
        // One group per 0x3a5 = 933 units; b moves forward a lane width at a time until
        // Actor.isFree(b - 23, 92) returns true.
        for (int w = 0; w < span; w += 0x3a5) {
            int b = 0x73 + (MainGame.randomInt(span) & ~0x8ff);
            int sideToggle = GameClock.random() & 3;
            int z = (3 - sideToggle) * 0x17 - 0x17 - 11 - 1;
            while (!Actor.isFree(b - 0x17, 0x5c)) {
                b += 0x17;
            }
            // Two spots on neighbouring lanes 23 apart and two more centred between them, 23 ahead
            // and 23 behind. Example: sideToggle 0 gives 46 and 23, with the centre at 34.
            int sx = -(sideToggle * 0x17) + 0x2e;
            int sx2 = -(sideToggle * 0x17) + 0x2e - 0x17;
            spawnSpot(sx, b);
            spawnSpot(sx2, b);
            spawnSpot(sx + sx2 >> 1, b - 0x17);
            spawnSpot(sx + sx2 >> 1, b + 0x17);
            Actor centreCar = new Actor(5);
            centreCar.x = z + (centreCar.width() >> 2) + (GameClock.random() & 3);
            centreCar.y = b + (centreCar.width() >> 2) - (GameClock.random() & 3);
            Actor.add(centreCar);
        }
    }

    /**
     * 在随机车道上布置单个或两个并排的障碍。
     */
    private static void spawnObstacles(int y, int span) {
        for (int i = 0; i < span; i += 0x320) {
            // Distance masked down to a multiple of 16.
            int offset = 0x73 + (MainGame.randomInt(span) & ~0x0f);
            int lane = GameClock.random() & 3;
            spawnObstacle(offset, lane);
            // Half the time, a second obstacle goes in the neighbouring lane at the same distance.
            // spawnObstacle ignores lane 4, so no range check is needed here.
            if ((GameClock.random() & 1) == 0) {
                spawnObstacle(offset, lane + 1);
            }
        }
    }

    /**
     * 布置三排并列的车辆。
     */
    private static void spawnColumn(int y, int span) {
        // One block of three side-by-side pairs per 0x535 = 1333 units, all facing the same way;
        // dir picks which pair of lanes they use.
        for (int i = 0; i < span; i += 0x535) {
            int b = 0x73 + MainGame.randomInt(span);
            boolean dir = MainGame.randomInt(100) < 50;
            // A spare Actor(2) is made only to read the car width for centring in the lane.
            int sx = (dir ? 0 : 2) * 0x17 - 0x17 - 11 - 2 + (new Actor(2).width() >> 1);
            // The start moves forward until a longer stretch, Actor.isFree(b - 92, 368), is free.
            while (!Actor.isFree(b - 0x5c, 0x170)) {
                b += 0x17;
            }
            for (int n = 0; n < 3; n++) {
                Actor leftCar = new Actor(2);
                leftCar.hasTriggered = true;
                leftCar.x = sx;
                leftCar.y = b + GameClock.random() % 2;
                leftCar.facingRight = dir;
                Actor.add(leftCar);
                Actor rightCar = new Actor(2);
                rightCar.hasTriggered = true;
                rightCar.x = sx + 0x17;
                rightCar.y = b + GameClock.random() % 2;
                rightCar.facingRight = dir;
                Actor.add(rightCar);
                // Each row starts a quarter of a car height past the previous car.
                b += rightCar.getHeight() + (rightCar.getHeight() >> 2);
            }
        }
    }

    /**
     * 在车道 lane（0..3）上布置一个障碍。
     */
    private static void spawnObstacle(int y, int lane) {
        // Lanes outside 0..3 are ignored, which covers lane + 1 == 4 from spawnObstacles.
        if (lane >= 0 && lane <= 3) {
            Actor a = new Actor(3);
            int sx = (3 - lane) * 0x17 - 0x17 - 11 - 2 + (a.width() >> 1);
            int b = y;
            // Pushed forward one lane width at a time until Actor.isFree reports the place free.
            while (!Actor.isFree(b - 0x17, 0x5c)) {
                b += 0x17;
            }
            a.x = sx;
            a.y = b + GameClock.random() % 2;
            Actor.add(a);
        }
    }

    private static void spawnSpot(int x, int y) {
        Actor a = new Actor(4);
        a.x = x;
        a.y = y;
        Actor.add(a);
    }

    public static boolean isSpawning() {
        return spawning;
    }

    public static void markSpawning() {
        spawning = true;
    }

    /**
     * 行驶阶段的每帧更新：订单计时、转向与速度、相机跟随及到达判定。
     */
    private static void updateView(boolean moveActor, boolean b) {
        eventFired = false;
        if (moveActor) {
            // The level ends 3840 (0xf00) driving frames after levelStart.
            if (frameCount - levelStart >= 0xf00) {
                MainGame.setState(0x2c);
            }
            frameCount++;
            updateAll();
            if (!eventFired) {
                // Orders expire after 0xa00 = 2560 frames. finishJob charges the penalty, and a
                // score particle is spawned over the player.
                for (int i = 0; i < jobCount; i++) {
                    unitAge[i]++;
                    if (unitAge[i] >= 0xa00) {
                        int picked = finishJob(i, false, true);
                        int ax = Actor.player.getScreenX() * 0xc000 / 8 + camX;
                        int ay = Actor.player.getScreenY() * 0xc000 / 8 + camY;
                        Particle.spawn(0x2d, 0, 0L, MainGame.packLong(ax, ay), 2000, picked);
                    }
                }
                // A new order comes when frameCount reaches the tick addJob set last time.
                if (frameCount >= nextJobTick) {
                    addJob(true);
                }
            }
            // Digit keys and the platform key state are merged; key 5 adds the same bit as keys 1
            // to 3.
            int keys = readInput(true) | MainGame.getKeys();
            if (MainGame.isKeyDown(0x35)) {
                keys |= 0x01;
            }
            // Horizontal input sets the target lateral speed at 7 per axis step in 8.8 fixed
            // units; the camera velocity closes 80/256 of the gap each frame.
            Actor.targetSpeed = MainGame.axisX(keys) * 7 << 8;
            Actor.cameraVelX += (Actor.targetSpeed - Actor.cameraVelX) * 80 >> 8;
            // The lateral position moves by the camera velocity times a factor built from the
            // speed through two MainGame.sin calls, so steering response depends on velocity.
            // Actor.changed skips this for one frame and is then cleared.
            if (!Actor.changed) {
                Actor.posX -= ((256 - MainGame.sin(MainGame.sin(0x46 - MainGame.abs(Actor.player.velocity) * 90 / 40, 90), 256))
                        * Actor.cameraVelX >> 8 << 3) / 12;
                Actor.player.x = Actor.posX >> 8;
                // The car's left edge is kept within ±43 px of the road centre; a clamp writes the
                // position back into posX so the next frame starts from it.
                int cap = Actor.player.x - (Actor.player.width() >> 1);
                if (cap < -0x2b) cap = -0x2b;
                else if (cap > 0x2b) cap = 0x2b;
                if (cap != Actor.player.x - (Actor.player.width() >> 1)) {
                    Actor.player.x = cap + (Actor.player.width() >> 1);
                    Actor.posX = Actor.player.x << 8;
                }
                // Off road means the left edge is past 43 minus half the car width; there, speeds
                // above 20 lose one per frame.
                Actor.offRoad = cap < -(0x2b - (Actor.player.width() >> 1))
                        || cap > 0x2b - (Actor.player.width() >> 1);
                if (Actor.offRoad && Actor.player.velocity > 0x14) {
                    if (Actor.player.velocity < 0) {
                        if (Actor.player.velocity < -0xf) Actor.player.velocity++;
                    } else if (Actor.player.velocity > 0x14) {
                        Actor.player.velocity--;
                    }
                }
            } else {
                Actor.changed = false;
            }
            // done and jumping are recomputed from this frame's input.
            Actor.done = false;
            Actor.jumping = false;
            if (keys != 0) {
                int turn = MainGame.axisY(keys);
                // Vertical input with the same sign as velocity is tripled and moves velocity
                // toward zero; other non-zero input sets jumping and isSliding. Passing through
                // zero stops the car at 0, sideways input at rest gives velocity 1, and the result
                // is clamped to -30..40.
                if (MainGame.sign(turn) == MainGame.sign(Actor.player.velocity)) {
                    Actor.done = true;
                    turn *= 3;
                } else if (turn != 0) {
                    Actor.jumping = true;
                    Actor.isSliding = true;
                }
                int prev = Actor.player.velocity;
                Actor.player.velocity -= turn;
                if (prev != 0 && MainGame.sign(prev) != MainGame.sign(Actor.player.velocity)) {
                    Actor.player.velocity = 0;
                }
                if (MainGame.axisX(keys) != 0 && Actor.player.velocity == 0) {
                    Actor.player.velocity++;
                }
                Actor.player.velocity = MainGame.clamp(Actor.player.velocity, -0x1e, 0x28);
            }
            Actor.step();
            updateMessages();
        }
        // The road shift follows the player's x and the camera looks ahead in proportion to
        // velocity; both ease in with 70/256 of the gap per frame. Off road, every other moving
        // frame the shift changes by a pixel and scrollY jitters.
        Actor.targetShift = (Actor.player.x - (Actor.player.width() >> 1) << 8) / 0x2e << 3 >> 9;
        Actor.cameraLimit = Actor.player.y + (0xa0 - (Actor.player.getHeight() >> 1)) * Actor.player.velocity / 0x50;
        Actor.shiftX += (Actor.targetShift - Actor.shiftX) * 70 >> 8;
        if (Actor.player.velocity != 0 && Actor.offRoad && (frameCount & 1) == 0) {
            Actor.shiftX += Actor.player.x < 0 ? 1 : -1;
            Actor.scrollY += (frameTimer.getElapsed() & 3) - 2;
        }
        Actor.scrollY += (Actor.cameraLimit - Actor.scrollY) * 70 >> 8;
        // In the arrival sequence (session state 2) the actors still step here although moveActor
        // is false.
        if (currentSession.state == 2) {
            Actor.step();
        }
        if (getGoalDistance() != 0) {
            // Turns progress along the road into blocks walked from the origin: player.y over the
            // distance in 16.16, times the block count. Example: 5 blocks (115 units) and y = 46
            // give 26214, and 5 * 26214 >> 16 = 2 blocks. The walk covers x first, then y, and
            // setOrigin stores the block reached.
            int bx = (Actor.player.y << 16) / getGoalDistance();
            int xSteps = MainGame.abs(getGoalDistance() / 0x17 * bx >> 16);
            byte nx = originX, ny = originY;
            int dx = goalX - nx, dy = goalY - ny;
            while (xSteps > 0) {
                if (nx != goalX) {
                    if (dx < 0) nx--;
                    else nx++;
                } else if (ny != goalY) {
                    if (dy < 0) ny--;
                    else ny++;
                }
                xSteps--;
            }
            setOrigin(nx, ny);
        }
        // Arrival is when the current block equals the goal. The order's kind becomes the minigame
        // mode and its index the one settled by endMinigame.
        if (moveActor && countUnits(startX, startY, goalX, goalY) <= 0) {
            byte slot = activeSlot;
            rewardSlot = slot;
            mode2 = unitKinds[slot];
            if (currentLevel == 6) {
                difficulty = currentLevel - 1;
            } else {
                difficulty = currentLevel;
            }
            // Fresher orders give longer minigames: age up to 853 gives 240 + 480 = 720 ticks, age
            // 1706 gives 480, and age 2559 or more gives 240.
            timeLimit = 240 + 480 * (1706 - MainGame.max(0, unitAge[slot] - 853)) / 1706;
            colorScheme = MainGame.randomInt(7);
            eventFired = true;
            MainGame.setState(0x2b);
        }
    }

    /**
     * 把数字键状态转换为方向位掩码；moveActor 为 true 时斜向键也计入。
     */
    static int readInput(boolean moveActor) {
        int keys = 0;
        // Key codes are the digit characters. Keys 2, 4, 6 and 8 give single direction bits; with
        // moveActor the corner keys 1, 3, 7 and 9 add two bits each, so 9 sets 0x04 and 0x02.
        if (moveActor && MainGame.isKeyDown(0x37) || MainGame.isKeyDown(0x38) || moveActor && MainGame.isKeyDown(0x39)) {
            keys = 0x04;
        }
        if (moveActor && MainGame.isKeyDown(0x31) || MainGame.isKeyDown(0x32) || moveActor && MainGame.isKeyDown(0x33)) {
            keys |= 0x01;
        }
        if (moveActor && MainGame.isKeyDown(0x33) || MainGame.isKeyDown(0x36) || moveActor && MainGame.isKeyDown(0x39)) {
            keys |= 0x02;
        }
        if (moveActor && MainGame.isKeyDown(0x31) || MainGame.isKeyDown(0x34) || moveActor && MainGame.isKeyDown(0x37)) {
            keys |= 0x08;
        }
        return keys;
    }

    /**
     * 把金额格式化为带千位分隔符和 '$' 的文本，写在 buf 尾部，返回起始下标。
     */
    private static int formatNumber(int score, char[] buf, boolean withSign) {
        // Digits go in from the end of buf, with the separator from text 0x66 before each further
        // group of three. Example: -12345 without sign gives "-$12", the separator, then "345".
        // The return value is the index of the first char.
        char sep = MainGame.getText(0x66).charAt(0);
        int v = MainGame.abs(score);
        int group = 0, lp = buf.length;
        // Zero writes a single '0', since the loop below does nothing for it.
        if (v == 0) buf[--lp] = '0';
        while (v > 0) {
            if (group != 0 && group % 3 == 0) buf[--lp] = sep;
            group++;
            buf[--lp] = (char) (48 + v % 10);
            v /= 10;
        }
        buf[--lp] = '$';
        if (score < 0) buf[--lp] = '-';
        else if (withSign) buf[--lp] = '+';
        return lp;
    }

    public static void resetPending() {
        MainGame.setLevel(0);
    }

    public final void resetAllPublic() {
        resetAll();
    }

    /**
     * 重置加载进度。
     */
    public static void resetAll() {
        // Three steps in total for the loading bar, one already counted.
        stage = 0;
        MainGame.loadStats[0] = 3;
        MainGame.loadStats[1] = 1;
    }

    private static boolean isFirstPhase() {
        return stage == 1;
    }

    private static boolean isIdleLong() {
        return stage > 1 && MainGame.stateTime() > 1000;
    }

    private static void advancePhase() {
        // Only the first two steps count, so loadStats[1] reaches exactly the total of 3 set by
        // resetAll.
        if (stage < 2) {
            MainGame.loadStats[1]++;
        }
        stage++;
    }

    public static void saveGameDataStep() {
        // Called once per frame: the first call only advances, the second writes the record, and
        // later calls switch to state 0x32 once the state has lasted over 1000 ms.
        if (isFirstPhase()) {
            MainGame.saveRecord("gamedata");
        } else if (isIdleLong()) {
            MainGame.setState(0x32);
        }
        advancePhase();
    }

    /**
     * Same stepping as saveGameDataStep, but it marks a save as present and writes both records.
     */
    public static void saveAllStep() {
        if (isFirstPhase()) {
            wasSaved = true;
            MainGame.saveRecord("gamedata");
            MainGame.saveRecord("emmagf");
        } else if (isIdleLong()) {
            MainGame.setState(0x32);
        }
        advancePhase();
    }

    public static void startTimer() {
        frameTimer.start();
    }

    public static void updateTimer() {
        frameTimer.update();
        updateView(true, true);
    }

    public static void pauseTimer() {
        frameTimer.stop();
    }

    public static void stopTimer() {
        frameTimer.reset();
    }

    public static void flushEvents() {
        drainAll();
    }

    /**
     * 从随机数池中取出 width 位随机值，用完时重新取一个随机数。
     */
    static int randomBits(int width) {
        // Takes width bits starting at bit randBits. When the pool has fewer left below bit 31, a
        // new seed is drawn, its low bits are ORed into the result and randBits restarts past
        // them. Example: randBits 29 and width 4 draw a new seed and leave randBits at 2.
        int mask = (1 << width) - 1;
        int v = randSeed >> randBits & mask;
        if (randBits + width > 31) {
            randSeed = GameClock.random();
            randBits = width - (31 - randBits);
            v |= randSeed & (1 << randBits) - 1;
        } else {
            randBits += width;
        }
        return v;
    }

    /**
     * 首次调用时创建特效对象，之后的调用移除所有活动特效。
     */
    private static void loadEffects() {
        if (effectsReady) {
            // The loop needs each removeFromWorld call to lower effectCount.
            while (effectCount != 0) {
                effects[0].removeFromWorld();
            }
            return;
        }
        // Created in reverse, ids 15 down to 0, one per entry.
        for (int l = 15; l >= 0; l--) {
            effects[l] = new Particle(MainGame.app, l);
        }
        effectCount = 0;
        effectsReady = true;
    }

    /**
     * 绘制星形爆闪特效，t 为帧序号。
     */
    static void drawEffect(Particle ef, int t, int seed) {
        Graphics g = MainGame.graphics;
        g.setColor(0xffcc33);
        int cx = pixelX(ef.position);
        int cy = pixelY(ef.position);
        // The radius shrinks with t: t = 0 gives (17 << 3) / 12 = 11, t = 4 gives 56 / 12 = 4.
        int r = (12 - (t * 10 >> 2) + 5 << 3) / 12;
        int w = r << 1;
        // Four 26-degree wedges about 90 degrees apart, rotated by r + seed.
        g.fillArc(cx - r + 1, cy - r, w, w, 0x4b + (r + seed), 0x1a);
        g.fillArc(cx - r, cy - r, w, w, 0xa5 + (r + seed), 0x1a);
        g.fillArc(cx - r + 1, cy - r, w, w, 0xff + (r + seed), 0x1a);
        g.fillArc(cx - r + 1, cy - r, w, w, 0x159 + (r + seed), 0x1a);
        g.fillRect(cx - 2, cy - 2, 5, 5);
        // A cross of two lines is added for t below 3, and a core square at t == 2.
        if (t < 3) {
            g.setColor(0xff8822);
            MainGame.drawLine(g, cx - MainGame.cos(r + t, 3), cy - MainGame.sin(r + t, 3),
                    cx + MainGame.cos(r + t, 3), cy + MainGame.sin(r + t, 3));
            MainGame.drawLine(g, cx - MainGame.cos(r + 0x5a + t, 3), cy - MainGame.sin(r + 0x5a + t, 3),
                    cx + MainGame.cos(r + 0x5a + t, 3), cy + MainGame.sin(r + 0x5a + t, 3));
        }
        if (t == 2) {
            g.setColor(0xff2200);
            g.fillRect(cx - 1, cy - 1, 3, 3);
        }
    }

    /**
     * 绘制上浮的金额文字。
     */
    static void drawFxText(Particle eff, int t) {
        int start = formatNumber(eff.speed, digitBuf, false);
        Graphics g = MainGame.graphics;
        int len = digitBuf.length - start;
        // Kept 10 pixels inside the view; the text rises by ((t * t >> 8) * 9) >> 8 pixels.
        int x = MainGame.clamp(pixelX(eff.position), viewX + 10, viewX + 128 - 10);
        MainGame.drawText(0, g, digitBuf, start, len, x, pixelY(eff.position) - ((t * t >> 8) * 9 >> 8), 3);
    }

    /**
     * 绘制沿直线飞出的火花。
     */
    static void drawFxSpark(Particle eff, int t) {
        int cx = pixelX(eff.position);
        int cy = pixelY(eff.position);
        // The low 16 bits of speed drive x and the high bits drive y, each less lifetime2 and
        // scaled by t / 256; t >> 7 selects the sprite frame.
        int x = cx + (((eff.speed & 0xffff) - eff.lifetime2) * t >> 8);
        int y = cy + (((eff.speed >> 0x10) - eff.lifetime2) * t >> 8);
        MainGame.drawSprite(MainGame.graphics, 0x18, x, y, t >> 7);
    }

    public static boolean isSolidEnabled() {
        // phase is non-zero from startMinigame until endMinigame.
        return phase != 0;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void activate() {
        this.active = true;
        // Input held from before activation is dropped.
        MainGame.clearKeys();
        MainGame.clearPressed();
    }

    public final void deactivate() {
        this.active = false;
    }

    public final void deactivateFully() {
        this.active = false;
        timeUp = false;
    }

    /**
     * 准备小游戏：清理对象，重绘背景缓冲区并初始化小游戏状态。
     */
    public final void startMinigame() {
        // Clears actors, effects and objects, puts the camera at the fixed arena position, then
        // paints the mode's static background into backBuffer once, so paintMinigame only has to
        // copy it each frame.
        timeUp = false;
        animTime = 0;
        tick = 0;
        timeLeft = 0;
        Actor.clearAll();
        loadEffects();
        drainAll();
        hudOffset = 0;
        if (backGraphics != null) {
            backGraphics.setClip(0, 0, 136, 168);
        }
        resetLevelState();
        drainAll();
        // Each case paints into the shared back buffer; mode 2 also creates the player marker.
        switch (mode2) {
            case 0: {
                for (int i = cellState.length; --i >= 0; ) {
                    cellState[i] = 0;
                }
                backGraphics.setColor(13493499);
                backGraphics.fillRect(0, 0, 136, 168);
                // Discards four bits from the random pool.
                randomBits(4);
                backGraphics.setColor(12303274);
                // drawGauge ignores its arguments, fills rows 121..159 and returns 13; the second
                // call paints the same area again in the second colour.
                drawGauge(backGraphics, 0, 134);
                backGraphics.setColor(8947831);
                drawGauge(backGraphics, 0, 134);
                drawGradient(backGraphics, 120);
                drawBuilding(backGraphics);
                break;
            }
            case 1: {
                Board app = MainGame.app;
                for (int i = cellState.length; --i >= 0; ) {
                    cellState[i] = 0;
                }
                // Aim and spray start at the same packed point.
                app.aimPos = 1688849860755456L;
                app.sprayPos = 1688849860755456L;
                app.burningCount = 0;
                backGraphics.setColor(13493499);
                // Only the side strips are cleared; drawBuilding covers the middle.
                backGraphics.fillRect(0, 0, 12, 160);
                backGraphics.fillRect(116, 0, 12, 160);
                randomBits(4);
                backGraphics.setColor(8947831);
                int groundHeight = drawGauge(backGraphics, 0, 134);
                drawGradient(backGraphics, 134 - groundHeight);
                drawBuilding(backGraphics);
                break;
            }
            case 2: {
                Board app = MainGame.app;
                MainGame.setClip(backGraphics, 0, 0, 128, 160);
                // Fills 17 x 21 tiles of 8 pixels, then the roadside tiles mirrored left and right
                // and top and bottom, then three lane dividers at x 40, 63 and 86, dashed every 16
                // pixels.
                for (int row = 0; row <= 0x14; row++) {
                    for (int col = 0; col <= 0x10; col++) {
                        MainGame.drawSprite(backGraphics, 18, col << 3, row << 3, 1);
                    }
                }
                int y = 0;
                do {
                    y += 8;
                    app.drawRoadsideTiles(backGraphics, 18, 8, MainGame.highInt(startPos), y, 2, 2, 3, 3);
                    int x = MainGame.highInt(startPos);
                    while (x > 0) {
                        x -= 8;
                        app.drawRoadsideTiles(backGraphics, 18, 8, x, y, 0, 0, 0, 0);
                    }
                } while (y < 160);
                backGraphics.setColor(16772829);
                int dividerX = 0x28;
                for (int lane = 0; lane < 3; lane++) {
                    for (int dashY = 5; dashY < 160; dashY += 16) {
                        backGraphics.fillRect(dividerX, dashY, 1, 4);
                    }
                    dividerX += 0x17;
                }
                app.marker = Marker.createPlayer(MainGame.app);
                break;
            }
            default:
                break;
        }
        // phase 1 marks the minigame as set up; resetMinigame then sets the mode's own rules.
        phase = 1;
        resetMinigame();
    }

    /**
     * 在左右两侧对称地绘制路边图块。
     */
    private void drawRoadsideTiles(Graphics g, int sprite, int size, int off, int y, int c1, int c2, int c3, int c4) {
        // The right copy sits at 128 - off - 8, mirroring the left tile across the 128-pixel
        // width; the sprite and size passed on are fixed at 18 and 8.
        drawMirroredTile(g, 18, 8, off, y, c1, c2);
        drawMirroredTile(g, 18, 8, 128 - off - 8, y, c3, c4);
    }

    /**
     * 在 y 处和与之上下对称的位置各绘制一个图块。
     */
    private static void drawMirroredTile(Graphics g, int sprite, int size, int x, int y, int c1, int c2) {
        MainGame.drawSprite(g, sprite, x, y, c1);
        // The second copy is at 160 - y - size, mirrored across the 160-pixel height.
        MainGame.drawSprite(g, sprite, x, 160 - y - size, c2);
    }

    /**
     * 把相机放回小游戏场地的固定位置。
     */
    private static void resetLevelState() {
        // camX and camY are 16 px in fixed units (98304); the view centre sits 64 and 80 px
        // further on, which updateScene turns into viewX = viewY = 16.
        camX = 16 * 0xc000 / 8;
        camY = 16 * 0xc000 / 8;
        setViewport(MainGame.packLong(camX + 64 * 0xc000 / 8, camY + 80 * 0xc000 / 8));
        updateScene();
    }

    /**
     * 把视口中心限制在地图范围内。
     */
    private static void setViewport(long n) {
        int px = MainGame.highInt(n);
        int py = MainGame.lowInt(n);
        // Keeps the centre within 64..104 px horizontally and 80..120 px vertically
        // (393216..638976 and 491520..737280 fixed units).
        long next = MainGame.packLong(MainGame.clamp(px, 393216, 638976), MainGame.clamp(py, 491520, 737280));
        // Unchanged values leave viewport as it was.
        if (next == viewport) return;
        viewport = next;
    }

    /**
     * 结束小游戏：恢复行驶视图并结算订单。
     */
    public static void endMinigame() {
        loadEffects();
        drainAll();
        // The message bar offset is taken first so updateScene leaves room for it.
        hudOffset = getMessageOffset();
        currentSession.placeAt(0, 0);
        lastView = 0L;
        // The view goes to the session position plus three times half of its lifetime value, added
        // as packed pairs.
        lastView = MainGame.divPacked(MainGame.addPacked(currentSession.lifetime, lastView), 2);
        setViewport(MainGame.addPacked(currentSession.position, MainGame.mulXY(lastView, 3)));
        updateScene();
        if (backGraphics != null) {
            backGraphics.setClip(0, 0, 136, 168);
        }
        displayScore = score;
        // timeUp goes in as the delivered flag. When it is set the order pays animTime; otherwise
        // a penalty is charged and stored in animTime for the result text.
        int reward = finishJob(rewardSlot, timeUp, false);
        if (!timeUp) {
            animTime = reward;
        }
        displayScore = score;
        switch (mode2) {
            case 2:
                MainGame.app.marker = null;
                break;
            default:
                break;
        }
        // phase 0 turns isSolidEnabled off.
        phase = 0;
    }

    public final void restartLoading() {
        resetAll();
    }

    public static void requestMinigameAssets() {
        int flags;
        if (mode2 == 0) {
            flags = 65536;
        } else if (mode2 == 1) {
            flags = 16384;
        } else {
            flags = 262144;
        }
        // A fixed set of asset flags plus one bit chosen by mode2; state 0x32 is entered only when
        // beginLoad returns true.
        if (MainGame.beginLoad(0x1002 | flags | 0x80000)) {
            MainGame.setState(0x32);
        }
    }

    public static void startMinigameTimer() {
        gameTimer.start();
        phase = 2;
    }

    public static void stopMinigameTimer() {
        gameTimer.stop();
        phase = 3;
    }

    public static void resetMinigameTimer() {
        gameTimer.reset();
        phase = 4;
    }

    /**
     * 小游戏的每帧更新。
     */
    public static void updateMinigame() {
        tick++;
        gameTimer.update();
        // The countdown measures ticks since endTick; when it runs out, timeUp is set and state 37
        // takes over before anything else updates.
        if ((timeLeft = endTick + timeLimit - tick) < 0) {
            timeUp = true;
            MainGame.setState(37);
            return;
        }
        updateAll();
        switch (mode2) {
            case 0: {
                // t is offset by two less than the shortest period, so that period first spawns at
                // tick 2.
                int t = tick + MainGame.min(MainGame.min(periodA, periodB), periodC) - 2;
                if (t % periodA == 0) {
                    spawnInWindow(1);
                }
                if (t % periodB == 0) {
                    spawnInWindow(2);
                }
                if (t % periodC == 0) {
                    spawnInWindow(3);
                }
                // flash falls every tick; paintMinigame tints the side bands while it is above 0.
                flash--;
                for (int i = 0; i < cellState.length; i++) {
                    if ((cellState[i] & 0xf) != 0) {
                        // Ages each occupied window by one. An unhit kind 2 fires its penalty at
                        // threshold; a hit sets bit 3, so the low nibble is no longer 2 and the
                        // check fails.
                        int age = (cellState[i] & 0xff0) >> 4;
                        age++;
                        if ((cellState[i] & 0xf) == 2 && age == threshold) {
                            int wx = 20 + (i & 3) * 24 + 2 + 4;
                            int wy = 36 + (i >> 2) * 43;
                            // The penalty shakes the cursor by random kicks of -1024..1023 in 8.8
                            // units, charges table 9 row 2 column 3 at the bottom of the screen,
                            // spawns effect 42 at the window and starts a 7-tick flash.
                            scrollX += randomBits(11) - 1024;
                            scrollY += randomBits(11) - 1024;
                            int sx = 64 - (64 - cursorScreenX >> 2);
                            addMinigameScore(MainGame.packLong(camX + sx * 0xc000 / 8, camY + 148 * 0xc000 / 8),
                                    -MainGame.getData(9, 2, 3));
                            Particle.spawn(42, 0, 0L,
                                    MainGame.packLong(camX + wx * 0xc000 / 8, camY + (wy + 6 + 4) * 0xc000 / 8), 0,
                                    MainGame.randomInt(360));
                            flash = 7;
                        }
                        // An unhit kind 2 lasts until past age 46, everything else until past 30;
                        // then the window empties and activeCount drops.
                        if (age > ((cellState[i] & 0xf) == 2 ? 46 : 30)) {
                            cellState[i] = 0;
                            activeCount--;
                        } else {
                            cellState[i] = cellState[i] & ~0xff0 | age << 4;
                        }
                    }
                }
                // A press kicks the cursor up and widens the crosshair by 2, capped at 3. It
                // scores only on an occupied window whose target has risen above cy - 2 and was
                // not hit yet.
                if (MainGame.isActionPressed(8) || MainGame.isKeyDown(53)) {
                    int cx = cursorScreenX;
                    int cy = cursorScreenY;
                    scrollY -= 250;
                    if ((pulse += 2) > 3) {
                        pulse = 3;
                    }
                    int cell;
                    int state;
                    if ((cell = cellAt(cx, cy)) != -1 && (state = cellState[cell]) != 0 && windowPopY(cell) < cy - 2
                            && (state & 8) == 0) {
                        int wx = 20 + (cell & 3) * 24 + 2 + 4;
                        int wy = 36 + (cell >> 2) * 43;
                        int fade;
                        // Kinds 1 and 2 pay table 9 row 2 column 0, or column 1 for a kind 2 older
                        // than 32; other kinds charge column 2. The age is set to 15 or 18,
                        // leaving 15 or 12 ticks before removal at 30.
                        if ((state & 7) != 1 && (state & 7) != 2) {
                            fade = 15;
                            addMinigameScore(MainGame.packLong(camX + wx * 0xc000 / 8, camY + wy * 0xc000 / 8),
                                    -MainGame.getData(9, 2, 2));
                        } else {
                            fade = 18;
                            addMinigameScore(MainGame.packLong(camX + wx * 0xc000 / 8, camY + wy * 0xc000 / 8),
                                    MainGame.getData(9, 2, (state & 7) == 2 && (cellState[cell] & 0xff0) >> 4 > 32 ? 1 : 0));
                        }
                        // A late kind 2 hit becomes kind 4 with the hit flag; others keep their
                        // kind and gain the flag.
                        if ((state & 7) == 2 && (cellState[cell] & 0xff0) >> 4 > 32) {
                            cellState[cell] = cellState[cell] & ~0xfff | fade << 4 | 4 | 8;
                        } else {
                            cellState[cell] = cellState[cell] & ~0xff0 | fade << 4 | 8;
                        }
                    }
                } else if (pulse > 0) {
                    pulse--;
                }
                int keys = readInput(false) | MainGame.getKeys();
                MainGame.clearKeys();
                MainGame.clearPressed();
                if (keys != 0) {
                    // Cursor moves are clamped to the 4 x 3 window grid.
                    cursorCol = MainGame.clamp(cursorCol + MainGame.axisX(keys), 0, 3);
                    cursorRow = MainGame.clamp(cursorRow + MainGame.axisY(keys), 0, 2);
                }
                return;
            }
            case 1: {
                Board app = MainGame.app;
                // The aim drifts by a fixed packed step every tick and is clamped to the 128 x 160
                // field in fixed units.
                int driftX = MainGame.clamp(MainGame.highInt(2730L), 0, 128 * 0xc000 / 8);
                int driftY = MainGame.clamp(MainGame.lowInt(2730L), 0, 160 * 0xc000 / 8);
                app.aimPos = MainGame.subPacked(app.aimPos, MainGame.packLong(driftX, driftY));
                int aimX = MainGame.clamp(MainGame.highInt(app.aimPos), 0, 128 * 0xc000 / 8);
                app.aimPos = MainGame.packLong(aimX, MainGame.clamp(MainGame.lowInt(app.aimPos), 0, 160 * 0xc000 / 8));
                int keys;
                if ((keys = readInput(false) | MainGame.getKeys()) != 0) {
                    // Input moves the aim by one packed step per axis unit.
                    app.aimPos = MainGame.addPacked(app.aimPos, MainGame.axisX(keys) * 93823560581120L);
                    app.aimPos = MainGame.addPacked(app.aimPos, MainGame.axisY(keys) * 21845L);
                }
                // 水流落点以 1/15 的比例追随瞄准点
                long step = MainGame.divPacked(MainGame.packLong(
                        MainGame.highInt(app.sprayPos) - MainGame.highInt(app.aimPos),
                        MainGame.lowInt(app.sprayPos) - MainGame.lowInt(app.aimPos)), 15);
                long moved = MainGame.subPacked(app.sprayPos, step);
                int landX = MainGame.clamp(MainGame.highInt(moved), 0, 128 * 0xc000 / 8);
                app.sprayPos = MainGame.packLong(landX, MainGame.clamp(MainGame.lowInt(moved), 0, 160 * 0xc000 / 8));
                int length = cellState.length;
                while (--length >= 0) {
                    int cell;
                    if ((cell = cellState[length]) != 0) {
                        // Stage 1 heat rises toward 58, where it turns into stage 2; at 292 the
                        // fire burns out with a penalty from table 9 row 0 column 3. Stage 2 heat
                        // rises to 88 and then drops back to stage 1.
                        int fireStage = cell >> 24;
                        int target = cell >> 16 & 0xff;
                        int heat = cell & 0xffff;
                        if (fireStage == 1) {
                            if (++heat == 58) {
                                fireStage = 2;
                            } else if (heat == 292) {
                                app.extinguish(length);
                                int wx = 20 + 24 * (length & 3) + 2 + 4;
                                int wy = 36 + 43 * (length >> 2);
                                addMinigameScore(MainGame.packLong(wx * 0xc000 / 8 + camX, wy * 0xc000 / 8 + camY),
                                        -MainGame.getData(9, 0, 3));
                                continue;
                            }
                        }
                        if (fireStage == 2 && ++heat == 88) {
                            fireStage = 1;
                        }
                        // Above heat 128 the fire may spread: a neighbour up, left or right is
                        // stored in bits 16-23, and each tick it catches with a 1 in 128 chance
                        // while empty. A stored 0 counts as no pick, so one is picked again.
                        if (heat > 128) {
                            int from = length;
                            int next;
                            if ((next = cellState[from] >> 16 & 0xff) == 0) {
                                int col;
                                int row;
                                // Retries until the neighbour lies inside the grid; downward is
                                // never chosen.
                                do {
                                    col = from & 3;
                                    row = from >> 2;
                                    int dir;
                                    if ((dir = randomBits(2)) == 0) {
                                        row--;
                                    } else if (dir == 1) {
                                        col--;
                                    } else {
                                        col++;
                                    }
                                } while (col < 0 || col > 3 || row < 0);
                                next = row << 2 | col;
                            }
                            if (cellState[next] == 0 && randomBits(7) == 8) {
                                // A spread fire starts at stage 1 with heat 17 (1 << 24 | 17).
                                cellState[next] = 16777233;
                                app.burningCount++;
                            }
                            target = next;
                        }
                        cellState[length] = fireStage << 24 | target << 16 | heat;
                    }
                }
                // Four sprayAt calls around the landing point, at 135, 45, 225 and 315 degrees;
                // prevOffset holds targetSoak from before them.
                int prevOffset = app.targetSoak;
                app.sprayAt(spriteWidth(MainGame.highInt(app.sprayPos)) + 4, spriteWidth(MainGame.lowInt(app.sprayPos)), 135);
                app.sprayAt(spriteWidth(MainGame.highInt(app.sprayPos)) + 4, spriteWidth(MainGame.lowInt(app.sprayPos)) + 2, 45);
                app.sprayAt(spriteWidth(MainGame.highInt(app.sprayPos)) + 2, spriteWidth(MainGame.lowInt(app.sprayPos)), 225);
                app.sprayAt(spriteWidth(MainGame.highInt(app.sprayPos)) + 2, spriteWidth(MainGame.lowInt(app.sprayPos)) + 2, 315);
                // targetSoak counts frames spent spraying the empty target window. Crossing -40 costs
                // points once and jumps it to -50.
                if (prevOffset >= -40 && app.targetSoak < -40 && cellState[app.slotI] == 0) {
                    app.targetSoak = -50;
                    addMinigameScore(MainGame.packLong(MainGame.highInt(app.sprayPos) + camX, MainGame.lowInt(app.sprayPos) + camY),
                            -MainGame.getData(9, 0, 2));
                }
                // The round is lost when fire in the target window passes heat 58; this is charged
                // once and stamps the tick.
                if (app.targetState == 1 && app.slotI != -1 && (cellState[app.slotI] & 0xffff) > 58 && app.targetState == 1) {
                    app.targetState = 2;
                    app.targetStateTick = tick;
                    int wx = 20 + 24 * (app.slotI & 3) + 2 + 4;
                    int wy = 36 + 43 * (app.slotI >> 2);
                    addMinigameScore(MainGame.packLong(wx * 0xc000 / 8 + camX, wy * 0xc000 / 8 + camY),
                            -MainGame.getData(9, 0, 2));
                }
                // Fires are lit until the round's quota from table 10 is reached. 33554490 is
                // stage 2 (2 << 24) with heat 58. randomBits(7) gives 0..127 and only picks below
                // 10 count, so while nothing burns the pick is reduced modulo 10 to light a fire
                // straight away.
                if (app.firesLit < MainGame.getData(10, difficulty, 0)) {
                    int pick = randomBits(7);
                    if (app.burningCount == 0) {
                        pick %= 10;
                    }
                    if (pick < 10 && app.slotI != pick && cellState[pick] == 0) {
                        cellState[pick] = 33554490;
                        app.firesLit++;
                        app.burningCount++;
                    }
                } else if (tick - app.targetStateTick >= 12 && app.burningCount == 0 && (app.targetState == 3 || app.targetState == 2)) {
                    app.newFireRound();
                }
                // Per tick the four sprayAt calls can lower targetSoak by up to four and this line
                // raises it by one, so it only falls while the spray stays on the empty target.
                if (app.targetSoak < 0) {
                    app.targetSoak++;
                    break;
                }
                if (app.targetSoak < -50) {
                    app.targetSoak = -50;
                }
                return;
            }
            case 2: {
                Board app = MainGame.app;
                // Spawn period from table 11 column 0 for this difficulty.
                if (tick % MainGame.getData(11, difficulty, 0) == 0) {
                    int lane;
                    // Rolls again only when the lane has already repeated once, so one lane gets
                    // at most two cars in a row.
                    while ((lane = GameClock.random() & 3) == app.lastLane && app.laneRepeats >= 1) {
                    }
                    if (lane == app.lastLane) {
                        app.laneRepeats++;
                    } else {
                        app.lastLane = lane;
                        app.laneRepeats = 0;
                    }
                    long speed = MainGame.packLong(0, 8106);
                    int entryY = -(7 * 0xc000 / 8);
                    // Even lanes move up from 7 px below the field, odd lanes down from 7 px above
                    // it; x is lane * 23 + 29 px from the camera.
                    if ((lane & 1) == 0) {
                        speed = MainGame.packLong(0, -8106);
                        entryY = 160 * 0xc000 / 8 + 7 * 0xc000 / 8;
                    }
                    long start = MainGame.packLong((lane * 23 + 18 + 11) * 0xc000 / 8 + camX, entryY + camY);
                    Marker.spawnLaneCar(MainGame.app, start, speed, lane);
                }
                // A bonus appears every 80 ticks, starting at tick 30.
                if ((tick - 30) % 80 == 0) {
                    Marker.spawnBonus(MainGame.app);
                }
                break;
            }
            default:
                break;
        }
    }

    public static void updateMinigameEnd() {
        MainGame.clearKeys();
        MainGame.clearPressed();
        // Animates timeLeft back up by a sixth of the gap, at least 1, for the end screen; after
        // 2900 ms endTick restarts the countdown and state 38 follows.
        if (timeLeft < timeLimit) {
            timeLeft += MainGame.max((timeLimit - timeLeft) / 6, 1);
        }
        if (MainGame.stateTime() > 2900) {
            endTick = tick;
            MainGame.setState(38);
        }
    }

    public static void updateMinigameFail() {
        // Like updateMinigameEnd, but closes a quarter of the gap and goes on to state 40.
        if (timeLeft < timeLimit) {
            timeLeft += MainGame.max((timeLimit - timeLeft) / 4, 1);
        }
        if (MainGame.stateTime() > 2900) {
            endTick = tick;
            MainGame.setState(40);
        }
    }

    public static void updateMinigameResult() {
        gameTimer.update();
        // After 4500 ms the countdown restarts and state 41 follows.
        if (MainGame.stateTime() > 4500) {
            endTick = tick;
            MainGame.setState(41);
        }
    }

    /**
     * 按当前小游戏类型初始化其状态。
     */
    public static void resetMinigame() {
        tick = 0;
        animTime = 0;
        switch (mode2) {
            case 0: {
                combo = 0;
                for (int i = cellState.length; --i >= 0; ) {
                    cellState[i] = 0;
                }
                activeCount = 0;
                flash = 0;
                pulse = 0;
                // Periods are table values * 16 / 10, e.g. 20 gives 32 ticks. threshold is 30 plus
                // three eighths of periodB, capped at 32; periodB 32 gives min(32, 30 + 12) = 32.
                periodA = (MainGame.getData(12, difficulty, 0) << 4) / 10;
                periodB = (MainGame.getData(12, difficulty, 1) << 4) / 10;
                periodC = (MainGame.getData(12, difficulty, 2) << 4) / 10;
                threshold = MainGame.min(32, 30 + ((periodB >> 1) + (periodB >> 2) >> 1));
                return;
            }
            case 1: {
                combo = 0;
                Board app = MainGame.app;
                removeMinigameObjects();
                app.newFireRound();
                return;
            }
            case 2: {
                combo = 0;
                Board app = MainGame.app;
                app.lastLane = -1;
                removeMinigameObjects();
                Marker.spawnMask = 0;
                Marker.spawnCount = 0;
                // Three lanes are initialised and table 11 column 1 becomes Marker.mask; the
                // player marker starts at home, paused.
                Marker.initLane(MainGame.app, 0);
                Marker.initLane(MainGame.app, 1);
                Marker.initLane(MainGame.app, 2);
                Marker.mask = (byte) MainGame.getData(11, difficulty, 1);
                app.marker.placeAtHome();
                app.marker.setPaused(true);
                break;
            }
            default:
                break;
        }
    }

    public static void tickMinigameTimer() {
        gameTimer.update();
    }

    public final String minigameResultText() {
        resetTextBuffer(MainGame.getText(93));
        // The five arguments: score before the minigame, its reward, the new score, the level goal
        // from table 13 column 3, and score minus goal.
        int beforeStart = formatNumber(score - animTime, digitBuf, false);
        MainGame.insertArg(textBuffer, 0, String.valueOf(digitBuf, beforeStart, 11 - beforeStart));
        int rewardStart = formatNumber(animTime, digitBuf, false);
        MainGame.insertArg(textBuffer, 1, String.valueOf(digitBuf, rewardStart, 11 - rewardStart));
        int scoreStart = formatNumber(score, digitBuf, false);
        MainGame.insertArg(textBuffer, 2, String.valueOf(digitBuf, scoreStart, 11 - scoreStart));
        int goalStart = formatNumber(MainGame.getData(13, currentLevel, 3), digitBuf, false);
        MainGame.insertArg(textBuffer, 3, String.valueOf(digitBuf, goalStart, 11 - goalStart));
        int diffStart = formatNumber(score - MainGame.getData(13, currentLevel, 3), digitBuf, false);
        MainGame.insertArg(textBuffer, 4, String.valueOf(digitBuf, diffStart, 11 - diffStart));
        return textBuffer.toString();
    }

    static void drawPointer(long pos, boolean first) {
        MainGame.drawSprite(MainGame.graphics, 19, spriteWidth(MainGame.highInt(pos)) - 4,
                spriteWidth(MainGame.lowInt(pos)) - 7, first ? 0 : 1);
    }

    /**
     * 移除除类型 9、12、17 以外的所有对象。
     */
    private static void removeMinigameObjects() {
        GameObject s = headNode;
        while (s != null) {
            GameObject t = s;
            s = s.findNextActive();
            if (t.type != 9 && t.type != 12 && t.type != 17) {
                t.removeFromWorld();
            }
        }
    }

    private static void drawGetReady() {
        MainGame.pushRect(0, 0, 128, 160);
        String s = MainGame.getText(128);
        int y = 80;
        // For 1.5 s the text bounces: MainGame.sin gets an angle running 0..540 and an amplitude
        // falling from 80 to 0, and y is 80 minus its absolute value.
        if (MainGame.stateTime() < 1500) {
            y = 80 - MainGame.abs(MainGame.sin(540 * MainGame.stateTime() / 1500, 80 * (1500 - MainGame.stateTime()) / 1500));
        }
        MainGame.drawString(0, MainGame.graphics, s, 64, y, 17);
        MainGame.popRegion();
    }

    private static int drawGauge(Graphics g, int x, int y) {
        g.fillRect(0, 134, 128, 26);
        g.fillRect(0, 121, 128, 13);
        return 13;
    }

    /**
     * 绘制周期性上下移动的两行文字。
     */
    private static void drawBouncingText(String top, String bottom, int period) {
        MainGame.pushRect(0, 0, 128, 160);
        int angle;
        // The angle runs 0..290 over a period; 90..180 is held at 90 and higher values drop by 90,
        // so the text moves, pauses and moves on, clamped at 180. Past 90 the y is mirrored to 160
        // - y.
        if ((angle = MainGame.stateTime() % period * 290 / period) > 90 && angle <= 180) {
            angle = 90;
        } else if (angle > 180) {
            angle -= 90;
        }
        int clamped = MainGame.clamp(angle, 0, 180);
        int y = MainGame.abs(MainGame.cos(clamped, 80));
        if (clamped > 90) {
            y = 160 - y;
        }
        if (top != null) {
            MainGame.drawString(0, MainGame.graphics, top, 64, y, 3);
        }
        if (bottom != null) {
            MainGame.drawString(0, MainGame.graphics, bottom, 64, y + MainGame.fontHeight(0), 3);
        }
        MainGame.popRegion();
    }

    private static void drawGradient(Graphics g, int h) {
        drawGradientBands(g, h, 12, 116, 2263278, 13493499);
    }

    /**
     * 在左右两侧绘制 16 段由 from 渐变到 to 的色带。
     */
    private static void drawGradientBands(Graphics g, int height, int left, int right, int from, int to) {
        int y = 0;
        // Sixteen bands of height / 16 pixels; 120 gives 7-pixel bands over 112 rows. Green and
        // blue are moved up to red's bit position so every channel has 16 fraction bits and the
        // per-band step keeps its fraction.
        int band = height >> 4;
        int red = from & 0xff0000;
        int green = (from & 0xff00) << 8;
        int blue = (from & 0xff) << 16;
        int dRed = (to & 0xff0000) - red >> 4;
        int dGreen = ((to & 0xff00) << 8) - green >> 4;
        int dBlue = ((to & 0xff) << 16) - blue >> 4;
        for (int i = 0; i < 16; i++) {
            g.setColor(red & 0xff0000 | green >> 16 << 8 | blue >> 16);
            g.fillRect(0, y, 12, band);
            g.fillRect(right, y, 128 - right, band);
            y += band;
            red += dRed;
            green += dGreen;
            blue += dBlue;
        }
    }

    /**
     * 绘制楼房正面及 3x4 个窗户。
     */
    private static void drawBuilding(Graphics g) {
        MainGame.saveClip(g);
        g.setClip(12, 0, 104, 160);
        g.setColor(MainGame.getData(8, colorScheme, 2));
        g.fillRect(12, 0, 104, 160);
        MainGame.restoreClip(g);
        g.setColor(0);
        MainGame.vLine(g, 12, 0, 160);
        MainGame.vLine(g, 116, 0, 160);
        g.setColor(MainGame.getData(8, colorScheme, 0));
        MainGame.vLine(g, 13, 0, 160);
        MainGame.vLine(g, 115, 0, 160);
        // Three rows of four 8 x 10 windows at x = 22 + 24 * col and y = 36 + 43 * row; cellAt,
        // windowPopY and the drawing code use the same grid.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                int x = 20 + col * 24 + 2;
                int y = 36 + row * 43;
                g.setColor(7829367);
                g.fillRect(x, y, 8, 10);
                g.setColor(4473924);
                g.fillRect(x + 1, y + 2, 6, 8);
                g.setColor(7829367);
                g.fillRect(x + 1, y + 2, 1, 1);
                g.fillRect(x + 1 + 6 - 1, y + 2, 1, 1);
                g.setColor(16777215);
                g.fillRect(x - 2, y - 2, 12, 2);
                g.fillRect(x - 2, y - 2, 2, 12);
                g.fillRect(x + 8, y - 2, 2, 12);
                g.setColor(13382451);
                g.fillRect(x - 3, y + 10 + 1, 14, 3);
                g.setColor(10030090);
                MainGame.hLine(g, x - 1, y + 10 + 3, x + 8 + 1);
            }
        }
    }

    private static void drawWindowLight(Graphics g, int col, int row, int color) {
        int x = 20 + col * 24 + 2;
        int y = 36 + row * 43;
        g.setColor(color);
        g.fillRect(x + 1, y + 1, 6, 8);
        // Masking with 0xfefefe before the shift halves each channel without a bit moving into the
        // next one.
        g.setColor((color & 0xfefefe) >> 1);
        g.fillRect(x + 1, y + 5, 6, 5);
        g.setColor(color);
        g.fillRect(x + 1, y + 5, 1, 1);
        g.fillRect(x + 1 + 6 - 1, y + 5, 1, 1);
    }

    /**
     * 小游戏得分（按 5 倍计入）并在 pos 处显示。
     */
    static void addMinigameScore(long pos, int amount) {
        // Minigame points are multiplied by 5 and go into animTime, not score. finishJob adds
        // animTime to score when the order counts as delivered.
        int points = amount * 5;
        animTime += points;
        Particle.spawnScore(MainGame.highInt(pos), MainGame.lowInt(pos), points);
    }

    private static void drawFlames(int x, int y, int size) {
        Graphics g = MainGame.graphics;
        // Random frames on every call make the flames change each frame; the clip ends 2 pixels
        // below y.
        int frame1 = randomBits(4) % 3;
        int frame2 = randomBits(4) % 6;
        int frame3 = randomBits(4) % 6;
        int frame4 = randomBits(4) % 3 + 3;
        // Flame height from size: size 14 gives 6, and fy lowers the sprites by 6 - h.
        int h = size * 6 / 14;
        MainGame.saveClip(g);
        MainGame.clipRect(g, 0, 0, 128, y + 2);
        int fy = y + (1 + (6 - h));
        MainGame.drawSprite(g, 21, x, fy, frame1);
        x += 3;
        MainGame.drawSprite(g, 22, x, fy, frame2);
        x += 3;
        MainGame.drawSprite(g, 22, x, fy, frame3);
        x += 3;
        MainGame.drawSprite(g, 21, x, fy, frame4);
        MainGame.restoreClip(g);
    }

    /**
     * 水流打到 (x,y)：给对应窗户降温，熄灭时计分，并不时产生水花。
     */
    private void sprayAt(int x, int y, int angle) {
        int cell;
        if ((cell = cellAt(x, y)) == -1) {
            return;
        }
        int state = cellState[cell];
        // Spraying the empty target window while the round is open counts targetSoak down.
        if (targetState == 1 && cell == slotI && state == 0) {
            targetSoak--;
        }
        // Empty windows stop here, after the targetSoak check above.
        if (state == 0) {
            return;
        }
        int fireStage = state >> 24;
        int target = state >> 16 & 0xff;
        int heat = state & 0xffff;
        // Only stage 1 is cooled: each hit lowers heat, and reaching 0 or exactly 58 puts the fire
        // out.
        if (fireStage == 1) {
            if (--heat > 0 && heat != 58) {
                cellState[cell] = fireStage << 24 | target << 16 | heat;
            } else {
                extinguish(cell);
                // When this was the last fire of a full quota and the target was not lost, the
                // target window pays table 9 row 0 column 1 times firesLit; every fire put out
                // also pays column 0 at the hit point.
                if (burningCount == 0 && firesLit == MainGame.getData(10, difficulty, 0) && targetState != 2) {
                    int wx = 20 + (slotI & 3) * 24 + 2 + 4;
                    int wy = 36 + (slotI >> 2) * 43;
                    addMinigameScore(MainGame.packLong(camX + wx * 0xc000 / 8, camY + wy * 0xc000 / 8),
                            MainGame.getData(9, 0, 1) * firesLit);
                }
                addMinigameScore(MainGame.packLong(x * 0xc000 / 8 + camX, y * 0xc000 / 8 + camY), MainGame.getData(9, 0, 0));
            }
        }
        // Every fourth tick a splash particle leaves at angle plus GameClock.random() % 65; its
        // sin and cos parts, each raised by size, are packed high and low into one int.
        if ((tick & 3) == 0) {
            long at = MainGame.packLong(x * 0xc000 / 8 + camX, y * 0xc000 / 8 + camY);
            int size = 6 + randomBits(5) % 5;
            int dir;
            int cosPart = MainGame.cos(dir = angle + GameClock.random() % 65, size) + size;
            Particle.spawn(46, 0, 0L, at, size, MainGame.sin(dir, size) + size << 16 | cosPart);
        }
    }

    private void extinguish(int cell) {
        burningCount--;
        cellState[cell] = 0;
        // The round counts as cleared only when the quota was reached and the target is still
        // open.
        if (burningCount == 0 && targetState == 1 && firesLit == MainGame.getData(10, difficulty, 0)) {
            targetState = 3;
            targetStateTick = tick;
        }
    }

    /**
     * 返回包含像素点 (x,y) 的窗户编号，不在窗户内则返回 -1。
     */
    private static int cellAt(int x, int y) {
        for (int col = 0; col < 4; col++) {
            int wx = 20 + col * 24 + 2;
            // Edges are excluded: column 0 covers x 23..29 and row 0 covers y 37..45.
            if (x > wx && x < wx + 8) {
                for (int row = 0; row < 3; row++) {
                    int wy = 36 + row * 43;
                    if (y > wy && y < wy + 10) {
                        return row << 2 | col;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 清空所有窗户并随机选择新的目标窗户。
     */
    private void newFireRound() {
        for (int i = cellState.length; --i >= 0; ) {
            cellState[i] = 0;
        }
        burningCount = 0;
        firesLit = 0;
        // The new target differs from the previous one and from the window under the spray.
        int under = cellAt(spriteWidth(MainGame.highInt(sprayPos)), spriteWidth(MainGame.lowInt(sprayPos)));
        int pick;
        do {
            pick = MainGame.randomInt(12);
        } while (slotI == pick || under == pick);
        slotI = pick;
        targetStateTick = tick;
        targetState = 1;
        targetSoak = 0;
    }

    private void drawTargetWindow(int col, int row) {
        int cx = spriteWidth(MainGame.highInt(sprayPos));
        int cy = spriteWidth(MainGame.lowInt(sprayPos));
        int wx = 20 + col * 24 + 2;
        int wy = 36 + row * 43;
        MainGame.saveClip(MainGame.graphics);
        MainGame.clipRect(MainGame.graphics, wx, wy, 8, 10);
        // While the spray lands on it, the target jitters by a pixel.
        if (cx > wx && cx < wx + 8 && cy > wy && cy < wy + 10) {
            wx += GameClock.random() % 2;
            wy += randomBits(1);
        }
        // The target window slides in over 4 ticks, sinks once lost, and is pushed lower when
        // targetSoak is below -10.
        if (tick - targetStateTick < 4 && targetState == 1) {
            wy += (4 - (tick - targetStateTick)) * 9 >> 2;
        } else if (targetState == 2) {
            wy += (tick - targetStateTick + 1) * 9 >> 4;
        }
        // Example: targetSoak -10 adds 0 pixels and -40 adds 9.
        if (targetSoak < -10) {
            wy += 9 - ((targetSoak + 40 << 8) / 30 * 9 >> 8);
        }
        // In state 3 the frame counts ticks since the round was cleared; otherwise frame 0.
        MainGame.drawSpriteArea(MainGame.graphics, 28, wx, wy, 8, 10, targetState == 3 ? tick - targetStateTick : 0);
        MainGame.restoreClip(MainGame.graphics);
    }

    /**
     * 在随机空窗户中放入 kind 类型的目标（最多 11 个）。
     */
    private static void spawnInWindow(int kind) {
        // The search below needs an empty window; activeCount stops new targets at 11 of the 12.
        if (activeCount >= 11) {
            return;
        }
        int i;
        do {
            // randomBits(7) % 12 can pick any window, windows 0..7 slightly more often than 8..11.
            i = randomBits(7) % 12;
        } while (cellState[i] != 0);
        activeCount++;
        cellState[i] = kind;
    }

    /**
     * 窗户中目标当前的绘制 y 坐标（含升起/落下动画）。
     */
    private static int windowPopY(int cell) {
        int y = 36 + 43 * (cell >> 2);
        int state = cellState[cell];
        int kind = state & 7;
        int age = (state & 0xff0) >> 4;
        int lift = 0;
        // A hit target drops: age 18 gives 1 pixel, age 30 gives 13 + 3 = 16.
        if ((state & 8) != 0) {
            if (kind == 1 || kind == 2 || kind == 4) {
                int d;
                lift = (d = 12 - (30 - age) + 1) + (d >> 2);
            }
        } else {
            // Unhit targets rise over the first 4 ages (lift 12 at age 0, 3 at age 3) and sink
            // over the last 4 before removal: after 42 for kinds 2 and 4, after 26 for the rest.
            if (age < 4) {
                lift = (4 - age) * 12 >> 2;
            }
            if ((state & 8) == 0 && (kind == 2 || kind == 4)) {
                if (age > 42) {
                    lift = (4 - (46 - age)) * 12 >> 2;
                }
            } else if (age > 26) {
                lift = (4 - (30 - age)) * 12 >> 2;
            }
        }
        return y + lift;
    }

    static void drawLaneCar(int x, int y, int kind, boolean lit) {
        int frame = 0;
        switch (kind) {
            case 1:
                frame = 3;
                break;
            case 2:
                frame = 2;
                break;
            case 4:
                frame = 1;
                break;
            default:
                break;
        }
        int px = spriteWidth(x);
        int py = spriteWidth(y);
        // Kind 4 draws sprite 34 under the body, other kinds draw it on top.
        if (kind == 4) {
            MainGame.drawSprite(MainGame.graphics, 34, px, py, frame);
        }
        MainGame.drawSprite(MainGame.graphics, 32, px, py, frame);
        if (lit) {
            MainGame.drawSprite(MainGame.graphics, 33, px, py, frame);
        }
        if (kind != 4) {
            MainGame.drawSprite(MainGame.graphics, 34, px, py, frame);
        }
    }

    public static void drawMarker(int x, int y, int frame) {
        int px = spriteWidth(x);
        int py = spriteWidth(y);
        // frame -1 draws only the base sprite 29.
        if (frame != -1) {
            MainGame.drawSprite(MainGame.graphics, 30, px, py, frame);
        }
        MainGame.drawSprite(MainGame.graphics, 29, px, py);
        if (frame != -1) {
            MainGame.drawSprite(MainGame.graphics, 31, px, py, frame);
        }
    }

    public static void drawFlag(int x, int y, boolean waving) {
        MainGame.drawSprite(MainGame.graphics, 35, x, y, waving ? tick >> 1 : 0);
    }

    private static String formatAmount(int value) {
        int start = formatNumber(value, digitBuf, false);
        // Integer.MIN_VALUE has no digits after abs, so text 106 is shown instead.
        if (value != Integer.MIN_VALUE) {
            return String.valueOf(digitBuf, start, 11 - start);
        }
        return MainGame.getText(106);
    }

    public final String minigameTitle() {
        int id;
        if (mode2 == 0) {
            id = 48;
        } else if (mode2 == 1) {
            id = 47;
        } else {
            id = 49;
        }
        return MainGame.getText(id);
    }

    public final String minigameHelp() {
        int id;
        if (mode2 == 0) {
            id = 90;
        } else if (mode2 == 1) {
            id = 89;
        } else {
            id = 91;
        }
        return MainGame.getText(id);
    }

    public final String totalsText() {
        // Sums all seven level scores and all seven goals from table 13 column 3; arguments 2..4
        // are blanked.
        int total = sumScores(levelScores, 6, 0);
        int goal = 0;
        for (int i = 0; i < 7; i++) {
            goal += MainGame.getData(13, i, 3);
        }
        resetTextBuffer(MainGame.getText(99));
        MainGame.insertArg(textBuffer, 0, formatAmount(goal));
        MainGame.insertArg(textBuffer, 1, formatAmount(total));
        for (int idx = 2; idx <= 4; idx++) {
            MainGame.insertArg(textBuffer, idx, "");
        }
        return textBuffer.toString();
    }

    public static boolean isGameCompleted() {
        return gameCompleted;
    }

    public static void enableHelp() {
        helpEnabled = true;
    }

    public static void disableHelp() {
        helpEnabled = false;
    }

    public static boolean isHelpEnabled() {
        return helpEnabled;
    }

    /**
     * 把 "emmagf" 记录中的数据恢复为默认值。
     */
    private static void resetSave() {
        currentLevel = 0;
        score = 0;
        levelStart = 0;
        for (int i = 0; i < 7; i++) {
            levelScores[i] = 0;
        }
        if (currentSession != null && currentSession.alive) {
            currentSession.removeFromWorld();
        }
        jobCount = 0;
        spawnCounter = 0;
    }

    public static void continueAfterLevel() {
        if (levelPassed) {
            gameState = 2;
            return;
        }
        gameState = 3;
    }

    public static void setGameRunning() {
        gameState = 1;
    }

    public static void resetMenuIndex() {
        // Continuing from the current position is offered only while the session is alive.
        if (currentSession.alive) {
            menuIndex = 0;
            return;
        }
        menuIndex = 1;
    }

    /**
     * 从 from 起按 step 方向循环查找下一个属于 tier 的订单。
     */
    private static byte nextJobOfTier(int tier, int from, int step) {
        // Wraps around the open orders starting at from + step; an order of that tier must exist,
        // or the search never stops.
        int idx;
        for (idx = wrapJob(from, step); tierOf(unitKinds[idx]) != tier; idx = wrapJob(idx, step)) {
        }
        return (byte) idx;
    }

    private static final int wrapJob(int index, int step) {
        int n;
        // Made for steps of -1, 0 or 1: below 0 wraps to the last order, past the end to the
        // first.
        if ((n = index + step) < 0) {
            return jobCount - 1;
        }
        if (n >= jobCount) {
            return 0;
        }
        return n;
    }

    public static void handleJobKeys() {
        int keys = MainGame.getKeys();
        boolean up = (keys & 1) != 0;
        boolean down = (keys & 4) != 0;
        // Cycling runs only with two or more orders of the tier; after a change the pager text and
        // screen are refreshed.
        if (jobsOfTier(currentTier()) > 1 && (up || down)) {
            selectedUnit = nextJobOfTier(currentTier(), selectedUnit, MainGame.axisY(keys));
            TextPager pager;
            if ((pager = MainGame.getPager()) != null) {
                pager.setText(MainGame.app.jobText());
            }
            MainGame.markDirty(true);
            MainGame.clearKeys();
            MainGame.clearPressed();
        }
    }

    public static void handleDepotKeys() {
        int keys = MainGame.getKeys();
        boolean left = (keys & 8) != 0;
        boolean right = (keys & 2) != 0;
        // Cycles menuIndex through 0..3, skipping 0 when there is no session to continue. Example:
        // no session, index 3 and right gives 1; index 1 and left gives 3.
        if (left || right) {
            if (right && ++menuIndex > 3) {
                menuIndex = currentSession.alive ? 0 : 1;
            }
            if (left && --menuIndex < (currentSession.alive ? 0 : 1)) {
                menuIndex = 3;
            }
            TextPager pager;
            if ((pager = MainGame.getPager()) != null) {
                pager.setText(MainGame.app.depotText());
            }
            MainGame.markDirty(true);
            MainGame.clearKeys();
            MainGame.clearPressed();
        }
    }

    public static void selectFirstJob() {
        // Starts the search at 0 with step 1, so order 0 itself is checked last.
        selectedUnit = nextJobOfTier(currentTier(), 0, 1);
    }

    private static boolean isGoalReached() {
        return score >= MainGame.getData(13, currentLevel, 3);
    }

    public static boolean isLevelPassed() {
        return levelPassed;
    }

    public static void checkLevelResult() {
        // A passed level records its score and moves currentLevel on, raising maxLevel when the
        // level is new.
        if (levelPassed = isGoalReached()) {
            levelScores[currentLevel] = score;
            if (++currentLevel > maxLevel) {
                maxLevel = (byte) currentLevel;
            }
        }
    }

    public static void completeGame() {
        wasSaved = false;
        gameCompleted = true;
    }

    /**
     * 按所选出发点和订单开始一段送货路程。
     */
    public static void startDelivery() {
        boolean changed;
        int depot;
        // menuIndex 0 keeps the vehicle and position; otherwise the route restarts at depot
        // menuIndex - 1 with that tier's vehicle.
        if (menuIndex == 0) {
            changed = false;
            depot = currentSession.type;
        } else {
            changed = true;
            depot = menuIndex - 1;
        }
        // A fresh trip, or a depot change, rebuilds the road from the depot.
        if (!currentSession.alive || changed) {
            currentSession.type = depot;
            setTarget(depotX[depot], depotY[depot]);
            changed = true;
        }
        resetLevelState();
        // The road is rebuilt from the current block when the selected order or its destination
        // differs from the stored goal.
        if (changed || activeSlot != selectedUnit
                || destX[currentTier()][unitSlots[selectedUnit]] != goalX
                || destY[currentTier()][unitSlots[selectedUnit]] != goalY) {
            setGoal(selectedUnit, destX[currentTier()][unitSlots[selectedUnit]],
                    destY[currentTier()][unitSlots[selectedUnit]]);
            setTarget(startX, startY);
        }
        displayScore = score;
    }

    public static void prepareBonus() {
        resetLevelState();
        drawBonusBackground();
        displayScore = score;
    }

    public static void requestLevelAssets() {
        // Flag 32 << currentLevel picks the level's own asset group.
        if (MainGame.beginLoad(0x12 | 32 << currentLevel)) {
            MainGame.setState(50);
        }
    }

    public static void loadLevelAssets() {
        int flags = 0x12 | 32 << currentLevel;
        // pendingFlags 2 asks getFlagsPending to queue the level data and is cleared when
        // beginLoad returns true. New games, retries and continues after an ended level go to
        // state 46; other continues go to 45.
        pendingFlags = 2;
        if (MainGame.beginLoad(flags)) {
            pendingFlags = 0;
            if (saveMode == 0 || saveMode == 1) {
                MainGame.setState(46);
                return;
            }
            if (gameState == 2 || gameState == 3 || gameState == 4) {
                MainGame.setState(46);
                return;
            }
            MainGame.setState(45);
        }
    }

    /**
     * 开始新关卡：清零分数并生成初始订单。
     */
    private static final void initLevel() {
        // Table 13 per level: columns 0..2 are cumulative chances for order kinds, 3 the goal, 4
        // the minimum order count, 5 the order cap, 6 the base delay between orders.
        score = 0;
        levelStart = frameCount;
        spawnCounter = 0;
        jobCount = 0;
        int initial = MainGame.getData(13, currentLevel, 4);
        for (int i = 0; i < initial; i++) {
            addJob(false);
        }
        goalScore = MainGame.getData(13, currentLevel, 3);
    }

    public static boolean isResumable() {
        return gameState == 2 || gameState == 1 || gameState == 4;
    }

    public static boolean hasSave() {
        return wasSaved;
    }

    public static void setContinueMode() {
        saveMode = 2;
    }

    public static void setRetryMode() {
        saveMode = 1;
    }

    public static void setNewGameMode() {
        saveMode = 0;
    }

    public static boolean isLastLevelDone() {
        return currentLevel >= 7;
    }

    public final String depotText() {
        int tier = currentTier();
        int id;
        if (menuIndex == 0) {
            id = tier + 113;
        } else {
            id = tier + 110;
        }
        resetTextBuffer(MainGame.getText(id));
        MainGame.insertArg(textBuffer, 0, String.valueOf(jobsOfTier(tier)));
        return textBuffer.toString();
    }

    private static int currentTier() {
        if (menuIndex == 0) {
            // The tier is the vehicle's when continuing, else the chosen depot's.
            return currentSession.type;
        }
        return menuIndex - 1;
    }

    public static boolean hasJobsForTier() {
        return jobsOfTier(currentTier()) > 0;
    }

    public final String jobText() {
        resetTextBuffer(MainGame.getText(107 + currentTier()));
        byte fromX;
        byte fromY;
        // Distance is measured from the current block or from the chosen depot.
        if (menuIndex == 0) {
            fromX = startX;
            fromY = startY;
        } else {
            fromX = depotX[menuIndex - 1];
            fromY = depotY[menuIndex - 1];
        }
        byte toX = destX[currentTier()][unitSlots[selectedUnit]];
        byte toY = destY[currentTier()][unitSlots[selectedUnit]];
        MainGame.insertArg(textBuffer, 0, String.valueOf(countUnits(fromX, fromY, toX, toY)));
        return textBuffer.toString();
    }

    /**
     * 两点间的街区距离（每格 23 单位）。
     */
    private static int countUnits(int x1, int y1, int x2, int y2) {
        // Example: (2, 3) to (5, 1) is (3 + 2) * 23 = 115.
        return (MainGame.abs(x2 - x1) + MainGame.abs(y2 - y1)) * 23;
    }

    public final String levelGoalText() {
        resetTextBuffer(MainGame.getText(82 + currentLevel));
        MainGame.insertArg(textBuffer, 1, MainGame.getText(94));
        MainGame.insertArg(textBuffer, 0, formatAmount(MainGame.getData(13, currentLevel, 3)));
        return textBuffer.toString();
    }

    private static int sumScores(int[] values, int last, int total) {
        for (int i = 0; i <= last; i++) {
            if (values[i] != Integer.MIN_VALUE) {
                total += values[i];
            }
        }
        return total;
    }

    public final String levelResultText() {
        resetTextBuffer(MainGame.getText(95));
        int goal = MainGame.getData(13, currentLevel, 3);
        MainGame.insertArg(textBuffer, 0, formatAmount(goal));
        MainGame.insertArg(textBuffer, 1, formatAmount(score));
        MainGame.insertArg(textBuffer, 2, formatAmount(score - goal));
        // Earlier levels' scores plus the current score; argument 3 is not filled.
        int total = sumScores(levelScores, currentLevel - 1, score);
        MainGame.insertArg(textBuffer, 4, formatAmount(total));
        MainGame.insertArg(textBuffer, 5, "");
        return textBuffer.toString();
    }

    public final String currentMessage() {
        String s;
        if ((s = messages[0]) == null) {
            return "";
        }
        return s;
    }

    public final String statusMessage() {
        return currentMessage();
    }

    public final String driveMessage() {
        return currentMessage();
    }

    public final String mapMessage() {
        return currentMessage();
    }

    public static void startArrival() {
        hintTime = 0;
        // timerRunning false holds back new messages during arrival; session state 2 lets
        // updateView keep stepping the actors.
        timerRunning = false;
        frameTimer.start();
        currentSession.state = 2;
        MainGame.clearKeys();
        MainGame.clearPressed();
    }

    public static void endArrival() {
        frameTimer.stop();
        timerRunning = true;
        currentSession.state = 0;
    }

    public static void updateArrival() {
        frameTimer.update();
        updateView(false, true);
        updateMessages();
        // Once no message is running and either the session lifetime is zero or 5 s have passed,
        // hintTime starts a 300 ms slide; when scaleProgress reaches 51, state 50 follows.
        if (messageStart <= 0 && (currentSession.lifetime == 0L || MainGame.stateTime() > 5000)) {
            if (hintTime == 0) {
                hintTime = frameTimer.getElapsed();
                TextPager pager;
                if ((pager = MainGame.getPager()) != null) {
                    pager.setText("");
                }
            }
            if (scaleProgress(frameTimer.getElapsed() - hintTime) == 51) {
                MainGame.setState(50);
            }
        }
    }

    public static boolean isBonusPending() {
        return bonusPending;
    }

    public static void setBonusPending() {
        bonusPending = true;
    }

    public final void startBonus() {
        bonusPending = false;
        resetLevelState();
        drawBonusBackground();
        animTime = 0;
    }

    private static int jobsOfTier(int tier) {
        int count = 0;
        for (int i = 0; i < jobCount; i++) {
            if (tierOf(unitKinds[i]) == tier) {
                count++;
            }
        }
        return count;
    }

    /**
     * 生成一个新订单（未达上限时），可选地发出提示消息，并安排下一次生成时间。
     */
    private static void addJob(boolean announce) {
        int limit;
        // After 1280 frames (3840 - 2560) the cap becomes 5, except while level 0 has delivered
        // fewer than 3 orders; before that it is table 13 column 5.
        if (frameCount > levelStart + 3840 - 2560 && (currentLevel != 0 || currentLevel == 0 && spawnCounter >= 3)) {
            limit = 5;
        } else {
            limit = MainGame.getData(13, currentLevel, 5);
        }
        if (jobCount < limit) {
            byte kind;
            // Level 0 opens with kinds 0, 2 and 1, one for each tier.
            if (currentLevel == 0 && spawnCounter < 3) {
                if (spawnCounter == 0) {
                    kind = 0;
                } else if (spawnCounter == 1) {
                    kind = 2;
                } else {
                    kind = 1;
                }
            } else {
                // Otherwise the kind counts how many of columns 0..2 the roll reaches. Example:
                // columns 50, 80 and 100 with roll 65 give kind 1.
                int roll = MainGame.randomInt(100);
                int k = 0;
                for (int i = 0; i <= 2 && roll >= MainGame.getData(13, currentLevel, i); i++) {
                    k++;
                }
                kind = (byte) k;
            }
            byte tier = tierOf(kind);
            // Levels 0-1 use group 0, levels 2-3 groups 0-1, and level 4 on all three.
            int range = MainGame.clamp(currentLevel / 2, 0, 2);
            int count = 0;
            for (int i = 0; i <= range; i++) {
                count += gridCounts[tier][i];
            }
            int chosen = -1;
            while (true) {
                // Picks until a destination is unused by other orders of this tier and lies more
                // than 5 blocks from the current block on at least one axis; without such a
                // destination the loop does not end.
                int pick = MainGame.randomInt(count);
                boolean taken = false;
                for (int i = 0; i < jobCount; i++) {
                    if (tierOf(unitKinds[i]) == tier && unitSlots[i] == pick) {
                        taken = true;
                        break;
                    }
                }
                if (!taken && (MainGame.abs(destX[tier][pick] - startX) > 5
                        || MainGame.abs(destY[tier][pick] - startY) > 5)) {
                    chosen = pick;
                }
                if (chosen != -1) {
                    byte slot = (byte) chosen;
                    unitSlots[jobCount] = slot;
                    unitKinds[jobCount] = kind;
                    unitAge[jobCount] = 0;
                    byte px = destX[tier][slot];
                    byte py = destY[tier][slot];
                    jobCount++;
                    if (announce) {
                        resetTextBuffer(MainGame.getText(tier + 121));
                        // The area text depends on where the destination lies: 116 for the central
                        // box 40..70 by 25..55, 120 for the left area between two diagonals, 118
                        // for the matching right area, then 117 for y up to 25 and 119 otherwise.
                        MainGame.insertArg(textBuffer, 0,
                                MainGame.getText(px >= 40 && px <= 70 && py >= 25 && py <= 55 ? 116
                                : px <= 40 && !crossesLine(px, py, 0, 0, 40, 25) && crossesLine(px, py, 0, 80, 40, 55) ? 120
                                : px >= 70 && !crossesLine(px, py, 70, 25, 110, 0) && crossesLine(px, py, 70, 55, 110, 80) ? 118
                                : py <= 25 ? 117 : 119));
                        addMessage(textBuffer.toString(), tier);
                    }
                    break;
                }
            }
        }
        boolean late = frameCount > levelStart + 3840 - 2560;
        // The next order comes after 16 * (column 6 + 0..10) frames, a third of that in the late
        // part of the level.
        nextJobTick = frameCount + 16 * (MainGame.getData(13, currentLevel, 6) + MainGame.randomInt(11)) / (late ? 3 : 1);
    }

    /**
     * 订单类型所属的出发点（0..2）。
     */
    private static byte tierOf(int kind) {
        // Kinds 0 and 3 map to tier 0, 2 and 5 to tier 1, others to tier 2.
        if (kind != 0 && kind != 3) {
            if (kind != 2 && kind != 5) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * 结束第 index 个订单：送达时得到小游戏分数，否则扣分；返回分数变化。
     */
    private static int finishJob(int index, boolean delivered, boolean announce) {
        // isTarget is taken before the arrays shift.
        boolean isTarget = index == activeSlot;
        int points;
        if (!delivered) {
            // A failed order costs 9..15 times 50, so -450..-750.
            points = -(9 + MainGame.randomInt(7)) * 50;
        } else {
            spawnCounter++;
            points = animTime;
        }
        // A failure message is queued only when announcing and the order is not the active target.
        if (announce && !delivered && !isTarget) {
            byte tier = tierOf(unitKinds[index]);
            addMessage(MainGame.getText(103), tier);
        }
        // Closes the gap; when the active order moves down one index, activeSlot follows so it
        // still names the same order.
        for (int i = index + 1; i < jobCount; i++) {
            unitAge[i - 1] = unitAge[i];
            unitSlots[i - 1] = unitSlots[i];
            unitKinds[i - 1] = unitKinds[i];
            if (activeSlot == i) {
                setGoal((byte) (activeSlot - 1), goalX, goalY);
            }
        }
        jobCount--;
        // Losing the active target switches to state 42.
        if (!delivered && isTarget) {
            MainGame.setState(42);
        }
        // Refills up to the minimum in table 13 column 4 before the points are added.
        if (jobCount < MainGame.getData(13, currentLevel, 4)) {
            addJob(announce);
        }
        score += points;
        return points;
    }

    public static void resetRecord(String name) {
        if (name.equals("gamedata")) {
            resetGameData();
            return;
        }
        if (name.equals("emmagf")) {
            resetSave();
        }
    }

    public static int readRecord(String name, byte[] data, int length) {
        if (name.equals("gamedata")) {
            int pos = 0;
            // gamedata is five bytes: gameState, maxLevel and three flags.
            gameState = data[pos++];
            maxLevel = data[pos++];
            wasSaved = data[pos++] != 0;
            soundOn = data[pos++] != 0;
            gameCompleted = data[pos++] != 0;
            return pos;
        }
        if (name.equals("emmagf")) {
            int pos = 0;
            // emmagf layout: level byte, score, elapsed level frames, seven level scores (ints
            // assembled low byte first), seven bytes of route and order counters, then five orders
            // of slot, kind and int age; 74 bytes in all.
            currentLevel = data[pos++];
            score = data[pos++] & 0xff | data[pos++] << 8 & 0xff00 | data[pos++] << 16 & 0xff0000
                    | data[pos++] << 24 & ~0xffffff;
            // The stored elapsed time turns back into levelStart relative to the current
            // frameCount.
            levelStart = frameCount - (data[pos++] & 0xff | data[pos++] << 8 & 0xff00 | data[pos++] << 16 & 0xff0000
                    | data[pos++] << 24 & ~0xffffff);
            for (int i = 0; i < 7; i++) {
                levelScores[i] = data[pos++] & 0xff | data[pos++] << 8 & 0xff00 | data[pos++] << 16 & 0xff0000
                        | data[pos++] << 24 & ~0xffffff;
            }
            startX = data[pos++];
            startY = data[pos++];
            goalX = data[pos++];
            goalY = data[pos++];
            activeSlot = data[pos++];
            jobCount = data[pos++];
            spawnCounter = data[pos++];
            for (int i = 0; i < 5; i++) {
                unitSlots[i] = data[pos++];
                unitKinds[i] = data[pos++];
                unitAge[i] = data[pos++] & 0xff | data[pos++] << 8 & 0xff00 | data[pos++] << 16 & 0xff0000
                        | data[pos++] << 24 & ~0xffffff;
            }
            return pos;
        }
        return 0;
    }

    public static int writeRecord(String name, byte[] data, int length) {
        if (name.equals("gamedata")) {
            int pos = 0;
            data[pos++] = gameState;
            data[pos++] = maxLevel;
            data[pos++] = (byte) (wasSaved ? 1 : 0);
            data[pos++] = (byte) (soundOn ? 1 : 0);
            data[pos++] = (byte) (gameCompleted ? 1 : 0);
            return pos;
        }
        if (name.equals("emmagf")) {
            int pos = 0;
            data[pos++] = (byte) currentLevel;
            // writeInt calls are chained through their return value; its byte order has to match
            // the order readRecord assembles.
            int at = MainGame.writeInt(data, MainGame.writeInt(data, pos, score), frameCount - levelStart);
            for (int i = 0; i < 7; i++) {
                at = MainGame.writeInt(data, at, levelScores[i]);
            }
            data[at++] = startX;
            data[at++] = startY;
            data[at++] = goalX;
            data[at++] = goalY;
            data[at++] = activeSlot;
            data[at++] = jobCount;
            data[at++] = spawnCounter;
            for (int i = 0; i < 5; i++) {
                data[at++] = unitSlots[i];
                data[at++] = unitKinds[i];
                at = MainGame.writeInt(data, at, unitAge[i]);
            }
            return at;
        }
        return 0;
    }

    public final void resetProgress() {
        resetGameData();
        resetSave();
        // Runs one step of the staged save; later steps come from further saveAllStep calls.
        saveAllStep();
    }

    static final int pixelX(long pos) {
        return (MainGame.highInt(pos) << 3) / 0xc000;
    }

    static final int pixelY(long pos) {
        return (MainGame.lowInt(pos) << 3) / 0xc000;
    }

    /**
     * 绘制排序键位于 [from, to] 的可见对象。
     */
    private static void renderRange(int from, int to) {
        GameObject next;
        for (GameObject s = headNode; s != null; s = next) {
            next = s.findNextActive();
            int key;
            // Objects are drawn in list order, lowest key first, with both bounds included.
            if (s.visible && (key = s.getPriority()) >= from && key <= to) {
                s.draw();
            }
        }
    }

    /**
     * 由视口中心计算可见区域的像素偏移和图块行列范围。
     */
    private static void updateScene() {
        viewCellX = spriteWidth(MainGame.highInt(viewport));
        viewCellY = spriteWidth(MainGame.lowInt(viewport));
        // The view's top-left is the centre minus half the screen; the tile ranges use the values
        // before viewX and viewY are clamped at 0.
        viewX = viewCellX - 64;
        rowEnd = lastVisible(rowStart = (viewY = viewCellY - 80) / 8, viewY, 160 - hudOffset);
        colEnd = lastVisible(colStart = viewX / 8, viewX, 128);
        viewX = MainGame.max(viewX, 0);
        viewY = MainGame.max(viewY, 0);
    }

    private static int lastVisible(int first, int offset, int size) {
        int rest;
        // Counts the tiles after the partial first one, rounding up. Example: offset 16, size 128,
        // first 2: rest 120 gives 15, so the last tile is 17.
        int count = (rest = size - (8 - offset % 8)) / 8;
        if (rest % 8 != 0) {
            count++;
        }
        return first + count;
    }

    /**
     * 绘制行驶画面：路面、车辆、前方障碍预警、时间条与进度条。
     */
    private static void drawRoad(boolean updateHud, boolean full, boolean showMessage, boolean withPager, boolean compact) {
        Graphics g = MainGame.graphics;
        if (updateHud) {
            // The offset is not allowed below 0 here.
            hudOffset = MainGame.max(0, getMessageOffset());
        }
        MainGame.pushRect(0, 0, 128, 160 - hudOffset);
        // The 136-pixel buffer moves by shiftX - 4 and by the sub-tile part of scrollY, so
        // scrolling is a plain image copy.
        g.drawImage(backBuffer, -4 + Actor.shiftX, Actor.scrollY % 8 - 8, 0);
        g.setColor(16772829);
        int lx = -4 + Actor.shiftX + 68 - 23;
        for (int i = 0; i < 3; i++) {
            // Lane dashes 23 px apart, 6 px long every 16 px, phased by scrollY so they scroll
            // with the road.
            for (int ly = ((Actor.scrollY / 8 & 1) << 3) + Actor.scrollY % 8 - 8; ly < 168; ly += 16) {
                g.fillRect(lx, ly, 1, 6);
            }
            lx += 23;
        }
        Actor first;
        // Moves on from the player while the next actor is still on screen (its screen y + 17
        // above 0); the layers are drawn from that actor.
        for (first = Actor.player; first.next != null && first.next.getScreenY() + 17 > 0; first = first.next) {
        }
        Actor.drawLayer(first, 0);
        Actor.drawLayer(first, 0);
        Actor.drawLayer(first, 1);
        Actor.drawLayer(first, 2);
        Actor.drawLayer(first, 3);
        Actor cur = Actor.player;
        // Looks ahead for traffic and untriggered obstacles within range of the screen top; the
        // walk stops at the first such actor beyond range.
        int base = Actor.player.y + Actor.player.getScreenY();
        int range = 320 - Actor.player.getScreenY();
        while (cur.next != null) {
            cur = cur.next;
            boolean warn;
            switch (cur.type) {
                case 2:
                case 5:
                    warn = true;
                    break;
                case 3:
                    warn = !cur.hasTriggered;
                    break;
                default:
                    warn = false;
                    break;
            }
            if (!warn) {
                continue;
            }
            int dist;
            if ((dist = cur.y - base) > range) {
                break;
            }
            if (cur.getScreenY() + cur.getHeight() < 0) {
                // 屏幕外前方的障碍：越近顶部红条越浓越高
                int t = (range - dist << 8) / range;
                int sx = cur.getScreenX();
                int w = cur.width();
                // t runs from 0 far away to 256 at the screen edge; t = 128 gives colour 0xff7f7f
                // and a 3-pixel bar.
                MainGame.graphics.setColor(0xff0000 | 255 - t << 8 | 255 - t);
                MainGame.graphics.fillRect(sx, 0, w, t * 7 >> 8);
            }
        }
        g.translate(-viewX, -viewY);
        renderRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
        g.translate(viewX, viewY);
        MainGame.popRegion();
        MainGame.pushRegion(8388768L);
        // Time bar for the level's remaining frames out of 3840; no amount is drawn here.
        drawTimeBar(false, 3840 - (frameCount - levelStart), 3840, score, false, 3840, score >= goalScore, 16745472, false);
        MainGame.popRegion();
        Graphics g2 = MainGame.graphics;
        MainGame.pushRegionAt(33777108874625104L, 0, 0);
        g2.setColor(16777215);
        g2.fillRect(0, 1, MainGame.regionWidth, MainGame.regionHeight - 2);
        g2.fillRect(1, 0, MainGame.regionWidth - 2, 1);
        g2.fillRect(1, MainGame.regionHeight - 1, MainGame.regionWidth - 2, 1);
        g2.setColor(13428735);
        g2.fillRect(1, 1, MainGame.regionWidth - 2, MainGame.regionHeight - 2);
        MainGame.popRegion();
        MainGame.pushRegionAt(33495633898045520L, 0, 0);
        g2.setColor(16745472);
        // Progress marker: the square rises with player.y over the route length, computed in
        // 16.16.
        g2.fillRect(0, MainGame.max(0, MainGame.regionHeight - 5
                - ((Actor.player.y << 16) / getGoalDistance() * (MainGame.regionHeight - 5) >> 16) - MainGame.regionWidth),
                MainGame.regionWidth, MainGame.regionWidth);
        MainGame.popRegion();
        // While a message is fully shown the header bar is drawn; otherwise it is drawn at its
        // slide offset.
        if (showMessage && messageCount > 0) {
            int elapsed;
            if ((elapsed = frameTimer.getElapsed() - messageStart) >= 300 && elapsed < 2300) {
                drawHeader(messageKinds[0], false);
                return;
            }
            drawMessage(getMessageOffset(), messageKinds[0]);
        }
    }

    /**
     * 把奖励关的背景图块绘制到背景缓冲区。
     */
    private static void drawBonusBackground() {
        Graphics g = backGraphics;
        int x = 22;
        g.setColor(16777215);
        g.setClip(0, 0, 136, 168);
        g.fillRect(0, 0, 136, 168);
        int col = 11;
        while (--col >= 0) {
            int y = 0;
            int n = 21;
            while (--n >= 0) {
                // Eleven columns of 21 tiles from x 22, the last with frame 2, then a column of
                // frame 3 at x 106 and frame 4 on both sides.
                MainGame.drawSprite(g, 18, x, y, col == 10 ? 2 : 1);
                y += 8;
            }
            x += 8;
        }
        int y = 0;
        int n = 21;
        while (--n >= 0) {
            MainGame.drawSprite(g, 18, 106, y, 3);
            y += 8;
        }
        int lx = 22;
        int cols = 14;
        while (--cols >= 0) {
            lx -= 8;
            int ly = 0;
            int rows = 21;
            while (--rows >= 0) {
                MainGame.drawSprite(g, 18, lx, ly, 4);
                ly += 8;
            }
        }
        for (int rx = 114; rx < 136; rx += 8) {
            for (int ry = 0; ry < 168; ry += 8) {
                MainGame.drawSprite(g, 18, rx, ry, 4);
            }
        }
    }

    public static void addScoreAt(int x, int y, int amount) {
        score += amount;
        Particle.spawnScore(x, y, amount);
    }

    /**
     * 按当前车型绘制车辆和两个车轮。
     */
    static final void drawVehicle(int x, int y) {
        Graphics g = MainGame.graphics;
        int wheelA = 0;
        int wheelB = 0;
        int wheelY = 0;
        // Each vehicle type has its own body sprite and wheel positions; the wheels take
        // frameCount as their frame.
        switch (currentSession.type) {
            case 0:
                MainGame.drawSprite(g, 6, x, y);
                wheelA = x + 2;
                wheelB = x + 6;
                wheelY = y + 4;
                break;
            case 1:
                MainGame.drawSprite(g, 7, x, y);
                wheelA = x + 1;
                wheelB = x + 7;
                wheelY = y;
                break;
            case 2:
                wheelA = x + 2;
                wheelB = x + 7;
                wheelY = y + 1;
                MainGame.drawSprite(g, 8, x, y);
                break;
            default:
                break;
        }
        MainGame.drawSprite(g, 17, wheelA, wheelY, frameCount);
        MainGame.drawSprite(g, 16, wheelB, wheelY, frameCount);
    }

    static final void drawHouse(int x, int y, boolean lit) {
        MainGame.drawSprite(MainGame.graphics, 9, x, y, lit ? 1 : 0);
    }

    static final void drawPointerAt(int x, int y, boolean first) {
        MainGame.drawSprite(MainGame.graphics, 19, x, y, first ? 1 : 0);
    }

    static final void drawObstacle(int x, int y) {
        MainGame.drawSprite(MainGame.graphics, 11, x, y);
    }

    static final void drawPickup(int x, int y) {
        MainGame.drawSprite(MainGame.graphics, 10, x, y);
    }

    /**
     * 绘制时间条（剩余较少时闪烁）及可选的金额显示。
     */
    private static void drawTimeBar(boolean minigame, int value, int max, int amount, boolean steady, int scale,
            boolean withSign, int color, boolean showAmount) {
        Graphics g = MainGame.graphics;
        MainGame.pushRegion(4222154722377734L);
        g.setColor(16777215);
        g.fillRect(0, 0, MainGame.regionWidth - 1, MainGame.regionHeight);
        g.fillRect(MainGame.regionWidth - 1, 1, 1, MainGame.regionHeight - 2);
        MainGame.popRegion();
        MainGame.pushRegion(4222159017279492L);
        g.setColor(13428735);
        g.fillRect(0, 0, MainGame.regionWidth - 1, MainGame.regionHeight);
        g.fillRect(MainGame.regionWidth - 1, 1, 1, MainGame.regionHeight - 2);
        int now = minigame ? gameTimer.getElapsed() : frameTimer.getElapsed();
        // The bar disappears every other 300 ms once a sixth or less remains, unless steady; 600
        // of 3840 blinks because 600 * 6 <= 3840.
        if (steady || value * 6 > max || (now / 300 & 1) != 0) {
            g.setColor(color);
            int w;
            if (max != 0) {
                // Width is value / scale of the region; max 0 gives width 0.
                w = MainGame.regionWidth * value / scale;
            } else {
                w = 0;
            }
            g.fillRect(0, 0, w - 1, MainGame.regionHeight);
            g.fillRect(w - 1, 1, 1, MainGame.regionHeight - 2);
        }
        MainGame.popRegion();
        MainGame.pushRegion(8388768L);
        MainGame.drawSprite(MainGame.graphics, 3, 10, 10);
        MainGame.popRegion();
        if (showAmount) {
            MainGame.pushRegion(16888575916048402L);
            displayScore = amount;
            int start = formatNumber(amount, digitBuf, withSign);
            MainGame.drawText(0, MainGame.graphics, digitBuf, start, digitBuf.length - start, MainGame.regionWidth,
                    MainGame.regionHeight, 40);
            MainGame.popRegion();
            return;
        }
        displayScore = amount;
    }

    /**
     * 在当前区域内绘制三角形箭头；up 为 true 时箭头朝上。
     */
    private static void drawArrow(boolean up, int outer, int inner) {
        Graphics g = MainGame.graphics;
        // Row i is inset by i on each side, so the triangle narrows by 2 px per row and the inner
        // colour sits a pixel further in; up flips the rows.
        for (int i = 0; i < MainGame.regionHeight; i++) {
            g.setColor(outer);
            int w;
            if ((w = MainGame.regionWidth - (i << 1)) > 0) {
                g.fillRect(i, up ? MainGame.regionHeight - i - 1 : i, w, 1);
            }
            if (i >= 1) {
                g.setColor(inner);
                int w2;
                if ((w2 = MainGame.regionWidth - (i + 1 << 1)) > 0) {
                    g.fillRect(i + 1, up ? MainGame.regionHeight - i - 1 : i, w2, 1);
                }
            }
        }
    }

    /**
     * 绘制文本翻页器及翻页提示（箭头或省略点）。
     */
    private static void drawPager(boolean arrows, boolean dots) {
        TextPager pager;
        if ((pager = MainGame.getPager()) != null) {
            pager.render(MainGame.graphics);
            if (arrows) {
                MainGame.pushRegion(18014999805362181L);
                // Arrows appear when the pager has text below or can scroll back.
                if (TextPager.hasMoreBelow()) {
                    drawArrow(false, 1040, 14758191);
                }
                MainGame.popRegion();
                MainGame.pushRegion(16326149945098245L);
                if (TextPager.canScrollBack()) {
                    drawArrow(true, 1040, 14758191);
                }
                MainGame.popRegion();
                return;
            }
            if (dots && TextPager.hasMoreBelow()) {
                MainGame.pushRegion(519699431454L);
                MainGame.graphics.setColor(0, 0, 0);
                int x = MainGame.regionWidth / 2 - 3 + 1;
                for (int i = 0; i < 3; i++) {
                    MainGame.graphics.fillRect(x, MainGame.regionHeight - 2 - 1, 2, 2);
                    x += 3;
                }
                MainGame.popRegion();
            }
        }
    }

    public static int menuItemState(int item) {
        if (MainGame.slotAt(item) == 25) {
            // Item type 25 is the sound toggle: 0x10000000 asks drawMenu for a box and bit 0 for
            // the tick.
            return 0x10000000 | (soundOn ? 1 : 0);
        }
        return 0;
    }

    /**
     * 绘制标题背景及一行或两行标题文字。
     */
    private static void drawTitle(boolean useDefault, String top, String bottom) {
        String title = top;
        if (useDefault) {
            title = MainGame.getText(66);
        }
        Graphics g = MainGame.graphics;
        MainGame.pushRegion(8388651L);
        MainGame.fillRegion(1998225);
        g.setColor(1998225);
        g.fillRect(0, MainGame.regionHeight * 3 / 4 + 1, 128, MainGame.regionHeight / 4);
        if (title != null || bottom != null) {
            MainGame.pushRegionAt(281496459804705L, 0, 0);
            MainGame.pushRegion(562975731351583L);
            g.setColor(16695305);
            g.fillRect(1, 0, MainGame.regionWidth - 2, MainGame.regionHeight + 4);
            MainGame.vLine(g, 0, 1, MainGame.regionHeight - 2);
            MainGame.vLine(g, MainGame.regionWidth - 1, 1, MainGame.regionHeight - 2);
            MainGame.popRegion();
            // Two strings go on separate lines; a single one is wrapped and centred.
            if (title != null && bottom != null) {
                MainGame.pushRegion(844450707931154L);
                MainGame.drawRegionText(1, title, 3);
                MainGame.popRegion();
                MainGame.pushRegion(844515132440594L);
                MainGame.drawRegionText(1, bottom, 3);
                MainGame.popRegion();
            } else {
                MainGame.pushRegion(562975731351583L);
                MainGame.drawWrappedCentered(g, 0, 1, MainGame.regionWidth, MainGame.regionHeight, title, 1, 1, 3);
                MainGame.popRegion();
            }
            MainGame.popRegion();
        }
        MainGame.popRegion();
        MainGame.pushRegionAt(8388768L, 0, 43);
        MainGame.fillRegion(1998225);
        MainGame.popRegion();
    }

    private static void drawSoftKeys(boolean fill, int color) {
        if (fill) {
            MainGame.pushRegionAt(609893744658L, 0, 0);
            MainGame.fillRegion(color);
            MainGame.popRegion();
        }
        MainGame.pushRegion(609893744658L);
        MainGame.pushRegion(282084870324242L);
        MainGame.drawRegionText(0, MainGame.leftSoftLabel(), 6);
        MainGame.drawRegionText(0, MainGame.rightSoftLabel(), 10);
        MainGame.popRegion();
        MainGame.popRegion();
    }

    /**
     * 绘制最多显示 5 项的滚动菜单。
     */
    private static void drawMenu(boolean useDefault, String top, String bottom) {
        // Title and soft keys are repainted only on a full repaint or when the selection changed.
        if (MainGame.isRepaintAll() || MainGame.menuSelection() != lastDrawn) {
            drawTitle(useDefault, top, bottom);
            drawSoftKeys(true, 1998225);
            lastDrawn = MainGame.menuSelection();
        }
        int sel = MainGame.menuSelection();
        int count = MainGame.menuCount();
        // Keeps the selection inside a 5-row window. Example: 8 items, selection 6 and scroll 0
        // give scroll 2, showing rows 2..6.
        if (sel < listScroll) {
            listScroll = sel;
        }
        if (sel >= listScroll + 5) {
            listScroll = sel - 5 + 1;
        }
        if (listScroll + 5 > count) {
            listScroll = MainGame.max(0, count - 5);
        }
        int rows = MainGame.min(5, MainGame.menuCount());
        MainGame.pushRegion(563100285534312L);
        for (int i = 0; i < rows; i++) {
            int item = i + listScroll;
            boolean selected = item == MainGame.menuSelection();
            MainGame.pushRegionAt(563100285534228L, 0, i * MainGame.rectHeight(563100285534228L) + 2);
            int fill;
            int topEdge;
            int bottomEdge;
            int sideEdge;
            int shine;
            if (selected) {
                fill = 14823468;
                topEdge = 9386800;
                bottomEdge = 7939883;
                sideEdge = 9974069;
                shine = 16756124;
            } else {
                fill = 2930899;
                topEdge = 3966115;
                bottomEdge = 3046026;
                sideEdge = 3966876;
                shine = 7463934;
            }
            Graphics g = MainGame.graphics;
            MainGame.pushRegion(7037033338306579L);
            g.setColor(fill);
            g.fillRect(1, 0, MainGame.regionWidth - 1, MainGame.regionHeight);
            MainGame.vLine(g, 0, 1, MainGame.regionHeight - 2);
            g.setColor(topEdge);
            MainGame.hLine(g, 1, 0, MainGame.regionWidth);
            g.setColor(sideEdge);
            MainGame.vLine(g, 0, 1, MainGame.regionHeight - 2);
            g.setColor(bottomEdge);
            MainGame.hLine(g, 1, MainGame.regionHeight - 1, MainGame.regionWidth);
            g.setColor(shine);
            MainGame.hLine(g, 2, 1, MainGame.regionWidth);
            MainGame.vLine(g, 1, 2, MainGame.regionHeight / 4);
            MainGame.popRegion();
            MainGame.pushRegion(8444412516499474L);
            MainGame.drawRegionText(0, MainGame.itemLabel(item), 6);
            MainGame.popRegion();
            int flags = MainGame.itemValue(item);
            // Top nibble 0x10000000 adds a box around the icon area, 0x80000000 uses the area
            // without it; bit 0 draws sprite 2.
            switch (flags & 0xf0000000) {
                case 0x80000000:
                case 0x10000000:
                    MainGame.pushRegion(563104573554706L);
                    if ((flags & 0xf0000000) == 0x10000000) {
                        Graphics g2;
                        (g2 = MainGame.graphics).setColor(1310720);
                        MainGame.hLine(g2, 2, 1, 16);
                        MainGame.hLine(g2, 2, 17, 16);
                        MainGame.vLine(g2, 1, 2, 16);
                        MainGame.vLine(g2, 17, 2, 16);
                    }
                    if ((flags & 1) != 0) {
                        MainGame.drawSprite(MainGame.graphics, 2, 12, 8);
                    }
                    MainGame.popRegion();
                    break;
                default:
                    break;
            }
            MainGame.popRegion();
        }
        MainGame.popRegion();
        // Both arrows are drawn whenever the list is scrolled or has rows below.
        if (listScroll > 0) {
            MainGame.pushRegion(16326149945098245L);
            drawArrow(true, 1040, 14758191);
            MainGame.popRegion();
            MainGame.pushRegion(18014999805362181L);
            drawArrow(false, 1040, 14758191);
            MainGame.popRegion();
        }
        if (listScroll < MainGame.menuCount() - 5) {
            MainGame.pushRegion(18014999805362181L);
            drawArrow(false, 1040, 14758191);
            MainGame.popRegion();
            MainGame.pushRegion(16326149945098245L);
            drawArrow(true, 1040, 14758191);
            MainGame.popRegion();
        }
    }

    private static void drawTextScreen(boolean useDefault, String top, String bottom) {
        if (MainGame.isRepaintAll()) {
            drawTitle(useDefault, top, bottom);
            TextPager pager;
            if ((pager = MainGame.getPager()) != null) {
                MainGame.pushRegion(563134645141597L);
                MainGame.fillRegion(15591376);
                MainGame.popRegion();
            }
            drawSoftKeys(true, 1998225);
            drawPager(true, false);
        }
    }

    /**
     * 绘制加载进度条。
     */
    private static void drawLoading(String text) {
        if (MainGame.isRepaintAll()) {
            drawTitle(false, null, null);
            drawSoftKeys(true, 1998225);
        }
        Graphics g = MainGame.graphics;
        if (text != null) {
            MainGame.pushRegion(343605772306L);
            MainGame.drawRegionText(0, text, 3);
            MainGame.popRegion();
        }
        MainGame.pushRegion(2252083288866829L);
        MainGame.fillRegion(0);
        g.setColor(16777215);
        g.drawRect(0, 0, MainGame.regionWidth - 1, MainGame.regionHeight - 1);
        int total = MainGame.loadStats[0];
        int done = MainGame.loadStats[1];
        // With no total set the bar shows 3 of 5.
        if (total == 0) {
            done = 3;
            total = 5;
        }
        // Example: total 3 and done 2 fill two thirds of the inner width.
        int w = (MainGame.regionWidth - 4) * MainGame.min(done, total) / total;
        g.setColor(16777215);
        g.fillRect(2, 2, w, MainGame.regionHeight - 4);
        MainGame.popRegion();
    }

    /**
     * 绘制底部信息栏及车辆图标，offset 为向下滑出的距离。
     */
    private static void drawBottomBar(int offset, int frame, boolean unused, boolean force, boolean dots) {
        Graphics g = MainGame.graphics;
        // The bar background is refilled only while it slides, on a full repaint, or when forced;
        // the pager is drawn only at rest.
        if (offset != 0 || MainGame.isRepaintAll() || force) {
            MainGame.pushRegionAt(519699431454L, 0, offset);
            MainGame.fillRegion(15591376);
            MainGame.popRegion();
            MainGame.pushRegionAt(609893744658L, 0, offset);
            MainGame.fillRegion(15591376);
            MainGame.popRegion();
        }
        if (offset == 0) {
            drawPager(false, dots);
        }
        MainGame.pushRegionAt(468153204767L, 0, offset);
        MainGame.drawSprite(g, 13, 0, 0, frame);
        MainGame.popRegion();
    }

    private static void drawBox(int x1, int y1, int x2, int y2) {
        MainGame.graphics.drawRect(x1, y1, x2 - x1, y2 - y1);
    }

    public final void paintIntro() {
        paintIntroScreen();
    }

    public static void paintIntroScreen() {
        if (MainGame.getState() == 2) {
            drawTextScreen(false, MainGame.getText(26), MainGame.getText(41));
            return;
        }
        drawTextScreen(false, null, null);
    }

    public static void paintLoadingBare() {
        drawLoading(null);
    }

    public static void paintLoading() {
        drawLoading(MainGame.getText(1));
    }

    public static void paintLoadingMenu() {
        drawLoading(MainGame.getText(1));
    }

    public static void paintMainMenu() {
        drawMenu(true, null, null);
        // Painting the main menu clears goalScore.
        goalScore = 0;
    }

    public static void paintOptionsMenu() {
        drawMenu(false, MainGame.getText(30), null);
    }

    public static void paintOptions() {
        drawTextScreen(false, MainGame.getText(30), null);
    }

    public static void paintPauseScreen() {
        drawTextScreen(false, MainGame.getText(0), null);
    }

    public static void paintTitle() {
        drawTextScreen(true, null, null);
    }

    public final void paintAbout() {
        paintAboutScreen();
    }

    public static void paintAboutScreen() {
        drawTextScreen(false, MainGame.getState() == 50 ? MainGame.getText(29) : null, null);
    }

    public static void paintHelpMenu() {
        drawMenu(false, MainGame.getText(26), null);
    }

    public static void paintOptionsText() {
        drawTextScreen(false, MainGame.getText(30), null);
    }

    public static void paintQuitText() {
        drawTextScreen(false, MainGame.getText(24), null);
    }

    public static void paintLoadingGame() {
        drawLoading(MainGame.getText(1));
    }

    public static void paintConfirmMenu() {
        drawMenu(false, MainGame.getText(0), null);
    }

    public static void paintLoadingLevel() {
        drawLoading(MainGame.getText(1));
    }

    public final void paintMinigameCountdown() {
        paintMinigame();
        // The countdown text id is 124 plus the whole seconds the state has lasted.
        drawBouncingText(MainGame.getText(MainGame.stateTime() / 1000 + 124), "", 1000);
    }

    public final void paintMinigameIntro() {
        paintMinigame();
        resetTextBuffer(MainGame.getText(-1));
        int start = formatNumber(combo, digitBuf, false);
        MainGame.insertArg(textBuffer, 0, String.valueOf(digitBuf, start, 11 - start));
        String s = textBuffer.toString();
        resetTextBuffer(MainGame.getText(-1));
        MainGame.insertArg(textBuffer, 0, String.valueOf(difficulty + 1));
        drawBouncingText(textBuffer.toString(), s, 3000);
    }

    /**
     * 按小游戏类型绘制画面，再绘制时间条和软键。
     */
    public static void paintMinigame() {
        switch (mode2) {
            case 0: {
                Graphics g = MainGame.graphics;
                MainGame.pushRect(0, 0, 128, 160);
                g.drawImage(backBuffer, 0, 0, 20);
                if (flash > 0) {
                    // During a flash the side bands are repainted in a colour blended by the flash
                    // count.
                    int color = MainGame.blendColor(2263278, 7 - flash, 15606323, flash);
                    drawGradientBands(g, 120, 12, 117, color, 13493499);
                }
                // Two easing stages in 8.8 fixed units: scroll keeps 110/256 (x) or 130/256 (y) of
                // its gap to the cursor cell each frame, and smooth follows scroll with the same
                // factors.
                scrollX = (cursorCol << 8) + ((scrollX - (cursorCol << 8)) * 110 >> 8);
                scrollY = (cursorRow << 8) + ((scrollY - (cursorRow << 8)) * 130 >> 8);
                smoothX = scrollX + ((smoothX - scrollX) * 110 >> 8);
                smoothY = scrollY + ((smoothY - scrollY) * 130 >> 8);
                // Column 0 lands at (5120 + 512 + 1024) >> 8 = 26, the window centre 22 + 4; row 0
                // at (9216 + 1920) >> 8 = 43.
                int sx = 5120 + 24 * smoothX + 512;
                int sy = 9216 + 43 * smoothY;
                sx += 1024;
                sy += 1920;
                cursorScreenX = sx >> 8;
                cursorScreenY = sy >> 8;
                Graphics g2 = MainGame.graphics;
                for (int i = 0; i < cellState.length; i++) {
                    int state;
                    if ((state = cellState[i]) != 0) {
                        int kind = state & 7;
                        int age = (state & 0xff0) >> 4;
                        // Kind 1 uses sprite 25, kinds 2 and 4 sprite 26, others sprite 28.
                        int sprite = kind == 1 ? 25 : kind != 2 && kind != 4 ? 28 : 26;
                        if (kind == 1) {
                            sprite += state >> 24 & 3;
                        }
                        // A hit kind 3 blinks: it is drawn only when age & 3 is 0 or 1.
                        if ((state & 8) == 0 || kind != 3 || (age & 3) <= 1) {
                            int py = windowPopY(i);
                            int px = 20 + 24 * (i & 3) + 2;
                            // A kind 2 dips 2 px at threshold and 1 px the tick after, the moment
                            // its penalty fires.
                            if (kind == 2 && age == threshold) {
                                py += 2;
                            } else if (kind == 2 && age == threshold + 1) {
                                py++;
                            }
                            MainGame.saveClip(g2);
                            // Clipped to a 20-pixel band around the row, so a rising or sinking
                            // target is cut off at the band edges.
                            MainGame.clipRect(g2, 0, 36 + 43 * (i >> 2) - 10, 128, 20);
                            MainGame.drawSpriteArea(g2, sprite, px, py, 8, 10, 0);
                            MainGame.restoreClip(g2);
                        }
                    }
                }
                int cx = cursorScreenX;
                int cy = cursorScreenY;
                g.setColor(3211056);
                // The crosshair arms move out by pulse.
                g.fillRect(cx - 6 - pulse, cy - 1, 3, 2);
                g.fillRect(cx + 3 + pulse, cy - 1, 3, 2);
                g.fillRect(cx - 1, cy - 6 - pulse, 2, 3);
                g.fillRect(cx - 1, cy + 3 + pulse, 2, 3);
                MainGame.drawLine(g, cx - 3 - pulse, cy - 3, cx - 3, cy - 3 - pulse);
                MainGame.drawLine(g, cx + 2 + pulse, cy - 3, cx + 2, cy - 3 - pulse);
                MainGame.drawLine(g, cx - 3 - pulse, cy + 2, cx - 3, cy + 2 + pulse);
                MainGame.drawLine(g, cx + 2 + pulse, cy + 2, cx + 2, cy + 2 + pulse);
                g.translate(-viewX, -viewY);
                renderRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
                g.translate(viewX, viewY);
                // Sprite 27 moves by a quarter of the cursor's offset from the centre, plus row
                // and pulse.
                MainGame.drawSpriteArea(g, 27, -(64 - cursorScreenX) >> 2, cursorRow + pulse, 128, 160, 0);
                MainGame.popRegion();
                break;
            }
            case 1: {
                Board app = MainGame.app;
                MainGame.pushRect(0, 0, 128, 160);
                Graphics g;
                (g = MainGame.graphics).drawImage(backBuffer, 0, 0, 20);
                Graphics g2 = MainGame.graphics;
                for (int i = 0; i < cellState.length; i++) {
                    int state;
                    if ((state = cellState[i]) == 0) {
                        if (app.slotI == i) {
                            app.drawTargetWindow(app.slotI & 3, app.slotI >> 2);
                        }
                    } else {
                        int fireStage = state >> 24;
                        int heat = state & 0xffff;
                        int wx = 20 + 24 * (i & 3) + 2;
                        int wy = 36 + 43 * (i >> 2);
                        if (fireStage == 2) {
                            // Stage 2 below heat 74 only glows with random flicker; from 74 the
                            // flames grow to size 17 at heat 78 and shrink afterwards.
                            if (heat < 74) {
                                int mix = MainGame.min(255, heat + randomBits(9) % heat);
                                drawWindowLight(g2, i & 3, i >> 2, MainGame.blendColor(7829367, 256 - mix, 16753957, mix));
                            } else {
                                int size;
                                if (heat < 78) {
                                    size = ((4 - (78 - heat)) * 450 >> 7) + 1;
                                } else if (heat == 78) {
                                    size = 17;
                                } else {
                                    size = 10 - (heat - 78) + 3 + randomBits(1);
                                }
                                drawFlames(wx, wy, size);
                                int mix = 128 + randomBits(7);
                                drawWindowLight(g2, i & 3, i >> 2, MainGame.blendColor(7829367, 256 - mix, 16753957, mix));
                            }
                        } else if (heat < 58) {
                            // Stage 1 below 58 glows; at 58 and above it glows harder with flames,
                            // and above 128 two columns of sprite 23 grow beside the window.
                            int mix = heat + randomBits(8) % (255 - heat);
                            drawWindowLight(g2, i & 3, i >> 2, MainGame.blendColor(7829367, 256 - mix, 16753957, mix));
                        } else {
                            int mix = 128 + randomBits(7);
                            drawWindowLight(g2, i & 3, i >> 2, MainGame.blendColor(7829367, 256 - mix, 16753957, mix));
                            if (heat > 128) {
                                MainGame.saveClip(g2);
                                MainGame.clipRect(g2, wx - 2, wy, 12, 10);
                                MainGame.drawSpriteArea(g2, 23, wx + 1 - 2 + 3, wy, 4,
                                        MainGame.min(10, 10 * (heat - 128) / 164 + (tick + i + 1 & 1)), tick);
                                MainGame.drawSpriteArea(g2, 23, wx - 1 + 8 - 2 - 3, wy, 4,
                                        MainGame.min(10, 10 * (heat - 128) / 164 + (tick + i + 1 & 1)), tick + 1);
                                MainGame.restoreClip(g2);
                            }
                            if (heat < 128) {
                                drawFlames(wx, wy, 5 + ((heat - 58 << 8) * 10 / 70 >> 8) + MainGame.randomInt(2));
                            } else {
                                drawFlames(wx, wy, 13 + randomBits(4) % 3);
                            }
                        }
                        if (app.slotI == i) {
                            app.drawTargetWindow(app.slotI & 3, app.slotI >> 2);
                        }
                    }
                }
                g.translate(-viewX, -viewY);
                renderRange(0, 1000);
                g.translate(viewX, viewY);
                // 从地面喷口到落点绘制抛物线水流
                Graphics g3 = MainGame.graphics;
                int hx = spriteWidth(MainGame.highInt(app.sprayPos)) << 8;
                int hy = spriteWidth(MainGame.lowInt(app.sprayPos)) << 8;
                // The stream runs 15 steps from the landing point toward (10, 160) px in 8.8
                // units; lift adds an arc from two cos terms, and the blob size shrinks each step.
                int dx = (2560 - hx) / 15;
                int dy = (40960 - hy) / 15;
                g3.setColor(16777215);
                int arc = 46080;
                int px = hx;
                int py = hy;
                GameClock.random();
                int size = 2048;
                app.streamFrame++;
                g3.setColor(12303359);
                int n = 15;
                while (--n >= 0) {
                    int lift = MainGame.cos((arc >> 8) * (arc >> 8) / 180, 2048) + MainGame.cos(arc >> 8, 2048);
                    int s = size >> 8;
                    if (n < 7) {
                        g3.fillRect(px + hx >> 9, py + (hy - lift) >> 9, 2, 2);
                    }
                    g3.fillRect((hx >> 8) - (n + app.streamFrame & 1), (hy - lift >> 8) - (n + app.streamFrame & 1),
                            2 + (s >> 2), 2 + (s >> 2));
                    px = hx;
                    py = hy - lift;
                    hx += dx;
                    hy += dy;
                    arc -= 2048;
                    size -= 136;
                }
                MainGame.drawSpriteArea(MainGame.graphics, 20,
                        3 + (64 - spriteWidth(MainGame.highInt(app.sprayPos)) >> 4),
                        4 + (80 - spriteWidth(MainGame.lowInt(app.sprayPos)) >> 5), 128, 160, 0);
                g.translate(-viewX, -viewY);
                // Objects with keys from 1000 up are drawn over the stream.
                renderRange(1000, Integer.MAX_VALUE);
                g.translate(viewX, viewY);
                MainGame.popRegion();
                break;
            }
            case 2: {
                MainGame.pushRect(0, 0, 128, 160);
                Graphics g;
                (g = MainGame.graphics).drawImage(backBuffer, 0, 0, 20);
                g.translate(-viewX, -viewY);
                renderRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
                g.translate(viewX, viewY);
                MainGame.popRegion();
                break;
            }
            default:
                break;
        }
        MainGame.pushRegion(8388768L);
        // Time bar scaled to 720, the longest timeLimit; it blinks only in state 15.
        drawTimeBar(true, timeLeft, timeLimit, animTime, MainGame.getState() != 15, 720, false, 14758191, false);
        MainGame.popRegion();
        drawSoftKeys(false, 15591376);
    }

    public final void paintMinigameReady() {
        paintMinigame();
        drawGetReady();
    }

    public final void paintMinigameResume() {
        paintMinigame();
        drawGetReady();
    }

    public static void paintMinigameScore() {
        drawTextScreen(false, MainGame.getText(92), null);
    }

    public static void paintLoadingMinigame() {
        drawLoading(MainGame.getText(2));
    }

    public static void paintLoadingBonus() {
        drawLoading(MainGame.getText(2));
    }

    public static void paintLoadingSave() {
        drawLoading(MainGame.getText(1));
    }

    public static void paintMinigameHelp() {
        int id;
        if (mode2 == 0) {
            id = 43;
        } else if (mode2 == 1) {
            id = 42;
        } else {
            id = 44;
        }
        drawTextScreen(false, MainGame.getText(id), null);
    }

    public static void paintQuitMenu() {
        drawMenu(false, MainGame.getText(24), null);
    }

    public static void paintQuitScreen() {
        drawTextScreen(false, MainGame.getText(24), null);
    }

    public static void paintLoadingMenuReturn() {
        drawLoading(MainGame.getText(1));
    }

    public static void paintLevelIntro() {
        int level = currentLevel;
        if (MainGame.isRepaintAll()) {
            // Title is text 68 + level and the subtitle text 75 + level.
            drawTitle(false, MainGame.getText(level + 68), MainGame.getText(level + 75));
        }
    }

    public final void paintDepotMap() {
        drawMap(true);
    }

    public static void paintJobMap() {
        drawMap(false);
    }

    /**
     * 绘制城市地图：出发点、当前位置以及订单位置。
     */
    private static final void drawMap(boolean overview) {
        int depot;
        if (menuIndex == 0) {
            depot = currentSession.type;
        } else {
            depot = menuIndex - 1;
        }
        boolean fromCurrent = menuIndex == 0;
        byte selected = overview ? (byte) 0 : selectedUnit;
        boolean filter = !overview;
        Graphics g = MainGame.graphics;
        boolean full;
        // The map background is redrawn on a full repaint or every 16 ticks; order markers are
        // drawn on every call.
        if (full = MainGame.isRepaintAll() || MainGame.tick % 16 == 0) {
            MainGame.pushRegion(8388729L);
            MainGame.fillRegion(9394979);
            // Map units scale by 118 / 110 horizontally and 100 / 80 vertically, offset by (5,
            // 19).
            int cellW = MainGame.regionWidth / 7;
            int cellH = MainGame.regionHeight / 6;
            g.setColor(12154157);
            for (int x = cellW * 6 / 7; x < MainGame.regionWidth; x += cellW) {
                MainGame.vLine(g, x, 0, MainGame.regionHeight);
            }
            for (int y = cellH / 3; y < MainGame.regionHeight; y += cellH) {
                MainGame.hLine(g, 0, y, MainGame.regionWidth);
            }
            g.setColor(13931341);
            for (int i = 0; i <= 6; i++) {
                g.fillRect(5 + (MainGame.regionWidth - 10 - 1) * i / 6, 19, 1, 100);
                g.fillRect(5, 19 + i * 99 / 6, MainGame.regionWidth - 10, 1);
            }
            // The current position is mark 3, shown only while the session is alive.
            int marks = currentSession.alive ? 4 : 3;
            for (int i = 0; i < marks; i++) {
                if (i == 3) {
                    if (overview || fromCurrent) {
                        int mx = 118 * startX / 110 + 5;
                        int my = 100 * startY / 80 + 19;
                        boolean framed = overview && fromCurrent;
                        MainGame.drawSprite(MainGame.graphics, 4, mx, my, currentSession.type);
                        if (framed) {
                            MainGame.graphics.setColor(16770048);
                            drawBox(mx - 3 - 1, my - 2 - 1, mx + 3 + 1, my + 2 + 1);
                        }
                    }
                } else if (overview || !fromCurrent && depot == i) {
                    int mx = 118 * depotX[i] / 110 - 2 + 5;
                    int my = 100 * depotY[i] / 80 - 2 + 19;
                    int color = levelColors[i];
                    boolean framed = overview && !fromCurrent && depot == i;
                    Graphics g2 = MainGame.graphics;
                    MainGame.pushRect(mx - 5, my - 5, 10, 10);
                    drawArrow(true, 0, color);
                    MainGame.popRegion();
                    if (framed) {
                        g2.setColor(16770048);
                        drawBox(mx - 5 - 1, my - 1, mx + 5, my + 5);
                    }
                }
            }
            MainGame.popRegion();
            // Every 16 ticks the shown amount alternates between score and goal.
            boolean blink = MainGame.tick / 16 % 2 == 0;
            int shown = blink ? score : goalScore;
            displayScore = shown;
            MainGame.pushRegion(8388768L);
            drawTimeBar(false, 3840 - (frameCount - levelStart), 3840, shown, true, 3840, blink && score >= goalScore,
                    10329501, true);
            MainGame.popRegion();
        }
        MainGame.pushRegion(8388729L);
        for (int i = 0; i < jobCount; i++) {
            byte tier = tierOf(unitKinds[i]);
            if (!filter || depot == tier) {
                byte slot = unitSlots[i];
                byte jx = destX[tier][slot];
                byte jy = destY[tier][slot];
                int age = unitAge[i];
                int level = 1;
                // Marker level 1..3 from the order's age against sizes.
                for (int k = 0; k < 2 && age >= sizes[k]; k++) {
                    level++;
                }
                int px = jx * 118 / 110 + 5;
                int py = jy * 100 / 80 + 19;
                boolean ofDepot = tier == depot;
                int base = levelColors[tier];
                int color;
                if (!ofDepot) {
                    color = base;
                } else {
                    int t;
                    // Orders of the chosen depot's tier pulse toward black on a 1 s triangle wave.
                    if ((t = MainGame.stateTime() % 1000) > 500) {
                        t = 1000 - t;
                    }
                    color = MainGame.blendColor(base, t, 0, 500 - t);
                }
                g.setColor(color);
                boolean framed = filter && i == selected;
                Graphics g2 = MainGame.graphics;
                int r;
                int d = (r = (2 + (level - 1 << 3) / 9) / 2) << 1;
                g2.fillRect(px - r, py - r, d + 1, d + 1);
                g2.setColor(0);
                MainGame.hLine(g2, px - r, py - r - 1, px + r);
                MainGame.hLine(g2, px - r, py + r + 1, px + r);
                MainGame.vLine(g2, px - r - 1, py - r, py + r);
                MainGame.vLine(g2, px + r + 1, py - r, py + r);
                if (framed) {
                    g2.setColor(16770048);
                    drawBox(px - r - 2, py - r - 2, px + r + 2, py + r + 2);
                }
            }
        }
        MainGame.popRegion();
        if (full) {
            drawBottomBar(0, depot, true, false, true);
            // Up and down arrows show when there is something to cycle through.
            if (overview || jobsOfTier(currentTier()) > 1) {
                MainGame.pushRegion(7881857693974535L);
                drawArrow(true, 0, 0);
                MainGame.popRegion();
                MainGame.pushRegion(34340505504776199L);
                drawArrow(false, 0, 0);
                MainGame.popRegion();
            }
            drawSoftKeys(false, 1998225);
        }
    }

    private static final void drawDriving() {
        // Repaints only on a full repaint or when score changed since the last bar was drawn.
        if (MainGame.isRepaintAll() || displayScore != score) {
            hudOffset = 39;
            drawRoad(false, true, true, true, false);
            drawBottomBar(0, currentSession.type, true, false, false);
            drawSoftKeys(false, 15591376);
        }
    }

    public static void paintDriving() {
        drawDriving();
    }

    public static void paintDrivingPause() {
        drawDriving();
    }

    public static void paintDrivingMessage() {
        drawDriving();
    }

    public static void paintDrivingStatic() {
        drawRoad(true, true, true, true, false);
        drawSoftKeys(false, 15591376);
    }

    private static final void drawArrival() {
        if (hintTime != 0) {
            int elapsed;
            int off;
            // After the hint starts, the bar slides by scaleProgress - 12, held at 0 while
            // negative; from 300 ms on, the header is drawn.
            if ((off = scaleProgress(elapsed = frameTimer.getElapsed() - hintTime) - 12) >= 0) {
                hudOffset = off;
            } else {
                hudOffset = 0;
            }
            drawRoad(false, true, false, true, false);
            if (elapsed >= 300) {
                drawHeader(currentSession.type, true);
                return;
            }
            drawMessage(off, currentSession.type);
        } else {
            drawRoad(true, true, true, true, false);
        }
    }

    public static void paintArrival() {
        drawArrival();
    }

    public static void paintArrivalPause() {
        drawArrival();
    }

    public static void paintArrivalEnd() {
        drawArrival();
    }

    public static void paintGameOver() {
        drawTextScreen(false, MainGame.getText(39), MainGame.getText(28));
    }

    public static void paintNotice() {
        drawTextScreen(false, MainGame.getText(0), null);
    }

    public static void paintNoticeAlt() {
        drawTextScreen(false, MainGame.getText(0), null);
    }

    public final void paintHelpTopic() {
        paintHelpTopicScreen();
    }

    public static void paintHelpTopicScreen() {
        if (MainGame.getState() == 48) {
            drawTextScreen(false, MainGame.getText(26), MainGame.getText(40 + MainGame.optionCursor));
            return;
        }
        drawTextScreen(false, null, null);
    }

    public final void paintMinigameQuit() {
        paintMinigameQuitScreen();
    }

    public static void paintMinigameQuitScreen() {
        int id;
        if (mode2 == 0) {
            id = 43;
        } else if (mode2 == 1) {
            id = 42;
        } else {
            id = 44;
        }
        if (MainGame.getState() == 5) {
            drawTextScreen(false, MainGame.getText(26), MainGame.getText(id));
            return;
        }
        drawTextScreen(false, null, null);
    }

    public static void paintLevelStart() {
        drawTextScreen(false, MainGame.getText(101), MainGame.getText(75 + currentLevel));
    }

    public static void paintLevelEnd() {
        drawTextScreen(false, MainGame.getText(isGoalReached() ? 104 : 105), MainGame.getText(75 + currentLevel));
    }

    public static void paintLoadingNext() {
        drawLoading(MainGame.getText(2));
    }

    public static void paintLoadingRetry() {
        drawLoading(MainGame.getText(2));
    }

    public static void paintCongratulations() {
        drawTextScreen(false, MainGame.getText(98), null);
    }

    public final void paintLevelResultMenu() {
        boolean passed = levelPassed;
        // After a pass currentLevel was already increased, so - 1 names the level just played.
        drawMenu(false, MainGame.getText(passed ? 104 : 105), MainGame.getText(75 + currentLevel + (passed ? -1 : 0)));
    }

    public final void paintLevelResult() {
        boolean passed = levelPassed;
        drawTextScreen(false, MainGame.getText(passed ? 104 : 105), MainGame.getText(75 + currentLevel + (passed ? -1 : 0)));
    }
}
