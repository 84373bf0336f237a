/*
 * Runs one level of a grid puzzle. Level and machine resources are read into per-cell byte arrays
 * indexed row * columns + column, and the tool handlers place belts, switchers, linked pairs and
 * multi-cell pieces into those arrays. Each placement goes through recalcCell, connectNeighbor and
 * clearCell, which rewrite the direction bits and shapes. retraceFlow then walks the flow from the
 * entry piece and marks every cell it reaches. The constructor's call order is required; after it,
 * update and paint drive a mode machine through the intro message, camera tour, timed play and
 * score report. Every method first compares an integrityKey field with GuardTable.keys and returns
 * a default value when they differ.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One level of the game: the tile grid, the pieces placed on it and the cursor used to place them.
 *
 * Play-field state. Per-cell arrays are indexed row * columns + column; cellIndex holds a cellDefs
 * position for each cell, or -1 when the cell has none.
 */
public final class Board {

    /**
     * Owner screen. The report branch of update opens the theme and level menus through it and
     * reads its currentMenu and themeIndex.
     */
    public GameScreen game;
    /**
     * Set by the constructor to the newest board. clearPauseFlag is static, so it reaches the
     * board's mode and startTime through this field; it checks for null first.
     */
    public static Board instance;
    /**
     * Screen state read by update and paint. 1 is set by startLevel, 2 while the intro message
     * shows, 3 during the scripted camera tour, 4 during timed play and 5 on the score report.
     * Mode 0 does nothing in either method.
     */
    public int mode;
    /**
     * Screen size in pixels. It is used to centre a small map, clamp the camera, lay out the tab
     * strip and size the message box and report.
     */
    public int screenWidth = 176;
    public int screenHeight = 220;
    /**
     * Set by loadLevel only when the map is smaller than the screen. paint translates the map by
     * offsetX and offsetY and fills the top margin and the bottomBarHeight strip in black; they
     * stay 0 otherwise.
     */
    private int offsetX, offsetY, bottomBarHeight;
    /**
     * Camera goal as the top-left of the view in map pixels. setScrollTarget clamps it to the map
     * and updateScroll eases scrollX and scrollY toward it a fraction per update.
     */
    private int scrollTargetX, scrollTargetY;
    /**
     * Current top-left of the view in map pixels. drawBoard subtracts it from object positions,
     * and updateScroll converts it into the clip range of cells.
     */
    public int scrollX, scrollY;
    /**
     * Tool code per strip slot, built by loadLevel. selectTab copies it into currentTool, and
     * useTool dispatches on it: 0 useBeltTool, 1 useSwitcherTool, 2 usePairTool, 3 rerouteBelt, 4
     * removeAtCursor and 5 useMachineTool.
     */
    private byte[] tabTools;
    /**
     * Per slot, how many direction values keys 0 and 1 of handleInput cycle through. A 0 leaves
     * direction unchanged, so belts and the last two slots have no rotation.
     */
    private byte[] directionCounts;
    /**
     * Pieces still available per slot, in the same order as tabTools. useTool takes one on placing
     * and gives one back on removing. The two trailing slots hold -1, and drawCellStrip prints no
     * count for them.
     */
    private byte[] itemsLeft;
    /**
     * selectedTab indexes tabTools, itemsLeft and directionCounts. direction is the facing or
     * rotation used by the current tool. selectedMachine is selectedTab - firstMachineTab while a
     * type-5 slot is chosen. firstMachineTab is the first such slot.
     */
    private byte selectedTab, currentTool, direction, selectedMachine, firstMachineTab;
    /**
     * machineTotal sums the per-machine counts of the level; spawnProduct reads it when it picks a
     * bank. bankCount is set by loadProductSprites.
     */
    public byte machineTotal, bankCount;
    /**
     * Start of the ten-minute clock in System.currentTimeMillis terms. startPlay sets it one
     * second ahead. clearPauseFlag moves it forward by the paused span while mode is 4, so pauses
     * do not use up time.
     */
    public long startTime;
    /**
     * Milliseconds left, recomputed by stepWorld in mode 4 and clamped at 0. levelScore is derived
     * from it, and prepareReport turns it into elapsedTime.
     */
    private long timeLeft;
    /**
     * Loaded in loadAssets and indexed by a masked rotation in markCell; a value equal to the flow
     * direction adds the 0x20 mark to that cell.
     */
    private static byte[] directionTable;
    /**
     * Indexed by direction when usePairTool moves from stage 1 to stage 2. The value becomes
     * pairExitDir, the first exit side offered for the far end.
     */
    private static byte[] pairExitDirs;
    /**
     * columns and mapHeight include the two-cell border on each side. pixelWidth and pixelHeight
     * give the map size in pixels. The four clip values are the inclusive range of cells drawBoard
     * draws; updateScroll sets them.
     */
    public int columns, mapHeight, pixelWidth, pixelHeight, clipLeft, clipRight, clipTop, clipBottom;
    /**
     * Per-cell bits. 1 up, 2 right, 4 down and 8 left are joins. 0x10 marks a belt with no join
     * and a pair near end. 0x20 marks cells covered by a placed machine shape. 0x40 marks cells
     * isLinked reports, such as entry, exit, chain, gem and switcher cells and the shape cell
     * beside each connector.
     */
    public byte[] cellFlags;

    /**
     * Masks with 31, so the 0x10 marker stays and 0x20 and 0x40 drop; flags 0x45 give 5 and 0x50
     * give 16. Callers use the result both as join bits and as the tile type in nextDirection.
     */
    public final byte getDirectionBits(int cellNum) {
        // Returns 0 whenever integrityKey1 differs from GuardTable.keys[1]; the other checked
        // methods do the same with their own keys.
        if (integrityKey1 != GuardTable.keys[1]) {
            return 0;
        }
        return (byte) (cellFlags[cellNum] & 31);
    }

    /**
     * Per-cell shape for drawBelt, -1 when the cell has none. The low four bits come from
     * shapeForBits. markCell adds 0x10 for reached and 0x20 for reached in the table's direction,
     * and retraceFlow strips both before each trace.
     */
    public byte[] cellRotations;
    /**
     * Per-cell slot in cellDefs, -1 for none, stored as a byte. Several cells can point at one
     * piece, such as the three cells beside a switcher, both sides of a gem or a machine's two
     * connector cells.
     */
    public byte[] cellIndex;
    /**
     * cursorCellX and cursorCellY hold the cursor in map cells. cursorStartX and cursorStartY are
     * set by loadLevel two cells out from the entry, and startLevel moves the cursor there.
     */
    public int cursorCellX, cursorCellY, cursorStartX, cursorStartY;
    /**
     * Parts of the theme portal image from split(3). Index 0 sets the centring offsets, and the
     * callers pick 0 to 2 from beltFrame or a frame argument.
     */
    public static Sprite[] portalSprites;
    /**
     * Animation step that updateRun advances 0, 1, 2 while products run. drawBelt uses it only on
     * cells with the 0x10 reached mark and draws frame 0 on the others.
     */
    public int beltFrame;
    /**
     * Objects of type 1, kept by updateObjectLists. The list is static and recreated by
     * loadAssets, so it always belongs to the newest board.
     */
    public static Vector machines;
    /**
     * Per-type lists kept by updateObjectLists: switchers holds type 6, gems type 3, chains type
     * 4, pairNearEnds type 7 and pairFarEnds type 8. retraceFlow and resetRun reset markers
     * through them.
     */
    public static Vector switchers, gems, chains, pairNearEnds, pairFarEnds;
    /**
     * Objects of types 1, 3, 4, 6, 7, 8, 9 and 10 in the order they were added; cellIndex values
     * point into it. Removal only sets the type to -1 and leaves the entry in place, so later
     * slots keep their numbers.
     */
    public Vector cellDefs;
    /**
     * Type-0 objects created by spawnProduct. confirmAction follows the first one,
     * reorderDrawOrder adjusts each, and resetRun empties the list and removes them from
     * allEntities.
     */
    public Vector products;
    /**
     * Objects to draw, sorted by bottom edge in addToDrawOrder and adjusted by reorderDrawOrder.
     * drawBoard walks the list and draws tile rows between the objects.
     */
    public Vector drawOrder;
    /**
     * Every object added through addObject; stepWorld calls tick on each one, twice per update in
     * fast mode.
     */
    public Vector allEntities;
    /**
     * Type-9 object on the entry cell. spawnProduct places new products on it, and retraceFlow
     * starts each trace from its cell in entryDirection.
     */
    public Cache entryPiece;
    /**
     * Entry and exit in map cells; loadLevel adds 2 to the file values to skip the border.
     */
    public int entryCellX, entryCellY, exitCellX, exitCellY;
    public byte entryDirection, exitDirection;
    /**
     * Camera tour as x, y pairs in map cells. loadLevel appends the exit pair and then the cursor
     * start as the last two pairs, so the tour ends where editing begins.
     */
    private byte[] scriptPoints;
    /**
     * Pairs of (tour step, text offset). update shows text 140 + offset when the camera reaches
     * that step.
     */
    private byte[] scriptCaptions;
    /**
     * scriptPos is the next scriptPoints index advanceScript reads. spawnTimer counts down updates
     * until updateRun spawns the next product.
     */
    private int scriptPos, spawnTimer;
    /**
     * productsToSpawn starts at 5 in resetRun, and the fifth delivery ends the level. actionMode
     * is 0 while editing, 1 while products run, 2 while they run fast and 3 while a failure is
     * shown. freeCamera 1 lets the arrows pan instead of following.
     */
    public int productsToSpawn, productsDelivered, actionMode, freeCamera;
    /**
     * Product the camera follows while running. confirmAction sets it to the first product, so
     * spawning must have happened first.
     */
    public Cache followedProduct;
    /**
     * messageOpen freezes the world and draws the box. messagePending turns into messageOpen at
     * the end of the current stepWorld.
     */
    public boolean messageOpen, messagePending;
    /**
     * Wrapped lines of the open message, shown a page at a time by scrollText.
     */
    private String[] messageLines;
    /**
     * messageSide 0 uses the owner portrait, 1 the failure portrait and 2 the hint portrait.
     * closeMessage resets the run when messageCloseAction is 1 and starts the tour when it is 2.
     * introIndex selects text 127 + introIndex, -1 for none. ownerTextWidth is the wrap width
     * beside the owner portrait.
     */
    private int messageSide, firstMessageLine, lastMessageLine, messageCloseAction, introIndex, ownerTextWidth;
    /**
     * Wrap width beside the failure and hint portraits, and how many lines one page of the box
     * holds; setTheme sets both from the portrait sizes.
     */
    private int portraitTextWidth, linesPerPage;
    /**
     * The owner portrait depends on the theme and is reloaded by setTheme; the failure and hint
     * portraits are loaded once in loadAssets.
     */
    private static Sprite ownerPortrait, failurePortrait, hintPortrait;
    private static Sprite cursorSprite;
    /**
     * failureId, set by failRun, is the offset from text 84 shown once the camera arrives;
     * resetRun returns it to -1. blinkTimer and blinkCount drive the blink that stepWorld runs
     * while the failure message is open.
     */
    private int failureId, failureCellX, failureCellY, blinkTimer, blinkCount;
    /**
     * blinking stays true until blinkCount runs out; blinkOn flips every 2 updates meanwhile.
     */
    public boolean blinking, blinkOn;
    /**
     * Product that caused the failure. updateRun reads its linked piece's state[4] for the
     * message, and stepWorld clears it when the blink ends.
     */
    public Cache failedProduct;
    /**
     * softKeyDelay blocks confirm and page keys for 10 updates after a message opens or closes.
     * hintState 1 waits hintDelay updates, 2 slides the hint up through hintOffsetY and 0 hides
     * it. topTextWidth is the wrap width at the top, and hintHeight is the hint's height in
     * pixels.
     */
    private int softKeyDelay, hintState, hintDelay, hintOffsetY, topTextWidth, hintHeight;
    /**
     * Tool hint wrapped by selectTab when GameScreen.hintsEnabled is set.
     */
    private String[] hintLines;
    /**
     * Text 83 wrapped once in loadAssets. drawHud shows it instead of the hint while messageTimer
     * is above 0.
     */
    private String[] noneLeftLines;
    /**
     * During mode 4 this is the time score, 1000 with ten minutes left and falling linearly to 0.
     * prepareReport adds the theme reward to it.
     */
    public int levelScore;
    /**
     * reportPage 0 shows the score page, and 1 the summary built on the first key press.
     * elapsedTime is 600000 minus timeLeft.
     */
    private int reportPage, elapsedTime;
    /**
     * timeBonus is the time score, finalScore is that plus the reward, and newRank is the new rank
     * index or -1 when the rank did not rise.
     */
    private int timeBonus, finalScore, newRank;
    /**
     * isNewRecord is true when the level's stored score was beaten. bonusUnlocked is true when
     * nine levels of a theme below 2 are done. gameCompleted is true when this result made every
     * level done.
     */
    private boolean isNewRecord, bonusUnlocked, gameCompleted;
    private String reportText;
    /**
     * Shared images. farEndSprites is split into 4 parts for theme 0, and gemSprites into width /
     * 24 parts. panelSprites and dotSprites hold four colour variants each, indexed by chain
     * colour.
     */
    public static Sprite[] farEndSprites, gemSprites, panelSprites, dotSprites;
    /**
     * Both stay -1 until setTheme and loadLevel run. setTheme compares with currentTheme and
     * reloads the theme sprites only when it changes.
     */
    public int currentTheme = -1, levelNumber = -1;
    /**
     * Set at the end of loadAssets; while it is true, a further loadAssets call only rebuilds the
     * lists.
     */
    public boolean assetsLoaded = false;
    /**
     * Per machine, the tile layout in four rotations, row-major, with -1 for cells outside the
     * shape. Rotation 0 comes from the file and rotations 1 to 3 from rotateShape. Odd rotations
     * swap width and height.
     */
    public byte[][][] machineShapes;
    /**
     * Per machine and rotation, overlay ids drawn above raised cells. The layout matches
     * machineShapes, and -1 means no overlay.
     */
    public byte[][][] machineOverlays;
    /**
     * 8 bytes per machine: width, height, then x, y and side of the first connector and x, y and
     * side of the second.
     */
    private byte[] machineTable;
    /**
     * Strip icons per machine, built by loadMachine. machineIcons is drawn on the selected tab and
     * machineIconShadows on the others.
     */
    private Sprite[] machineIcons, machineIconShadows;
    /**
     * Strip animation. scrollAccum holds the remaining scroll in pixels, stripHideOffset how far
     * the strip sits below its place, and selectedTabOffset how far the selected tab rises.
     * messageTimer counts down the no-items warning.
     */
    private int scrollAccum, stripHideOffset, selectedTabOffset, tabWidth, tabHeight, selectedTabHeight, messageTimer;
    /**
     * When the first current pause reason arrived; clearPauseFlag measures the paused span from
     * it.
     */
    private static long pauseStartTime;
    /**
     * True while any pause reason bit remains; stepWorld stops the clock while it is set.
     */
    private static boolean isPaused;
    /**
     * Pause reasons as bits. confirmAction sets 4 for a run, showMessage sets 8, and closeMessage
     * clears 12.
     */
    private static byte pauseFlags;
    /**
     * Time of the last tab switch. handleInput recentres on the cursor once 400 ms have passed,
     * and a cursor move sets it back to 0.
     */
    private long tabSwitchTime;
    /**
     * Direction bits in the order recalcCell tries them: left, right, up, down.
     */
    private final static int[] dirBits = new int[]{8, 2, 1, 4};
    /**
     * Index into dirBits where the next recalcCell starts. It is kept between calls so the
     * tie-break between neighbours rotates, and rerouteBelt steps it to try other joins.
     */
    private int startDirIndex;
    /**
     * Cleared by retraceFlow and set by passThroughPiece when the trace reaches the exit.
     */
    public boolean exitReached;
    /**
     * branchCount numbers the branches a switcher opens within one trace. pairStage, pairDistance,
     * baseX, baseY and pairExitDir hold the pair tool's progress: the near end at (baseX, baseY),
     * the far end pairDistance cells away and its exit side.
     */
    private int branchCount, pairStage, pairDistance, baseX, baseY, pairExitDir;
    /**
     * Per corner icon, the overlay frame drawConnector draws one cell below it, or -1 for none.
     */
    public static byte[] cornerOverlays;
    /**
     * Offset that centres a portal frame in a 24-pixel cell, set by setTheme from the first portal
     * frame.
     */
    public static int portalOffsetX, portalOffsetY;
    /**
     * Two 9-bit patterns per theme at index theme * 2 and theme * 2 + 1. drawChain reads each one
     * low bit first as a 3 × 3 grid.
     */
    private static final short[] dotPatterns = new short[]{341, 170, 414, 97, 311, 473};
    /**
     * drawTrolley uses frame 2 for tiles whose tileGroups entry equals this value, and frame 1
     * otherwise.
     */
    private static byte highlightGroup = 1;
    private static byte[] tileGroups;
    /**
     * Line colour per theme, set by drawChain before the two hanging lines.
     */
    public static final int[] colors = new int[]{2959872, 2829099, 1646136};
    /**
     * Result of computeCursorAction. 0 means the tool can place here, 1 that it would remove or
     * cancel something here, 2 that the action is not allowed, and 3 that the erase tool can
     * remove something here. It indexes cursorOutlineSets and cursorIconSets.
     */
    private int cursorAction;
    /**
     * Maps a shape tile id to its id after a quarter turn; rotateShape applies it to
     * machineShapes.
     */
    private static byte[] shapeTurnTable;
    /**
     * Built from shapeTurnTable in loadAssets and applied to machineOverlays.
     */
    private static byte[] overlayTurnTable;
    /**
     * Per raised tile, an icon drawRow draws one cell lower, or -1 for none.
     */
    private static byte[] secondaryIcons;
    /**
     * Per raised tile, 1 when drawRow adds a cap chosen by the tile above it.
     */
    private static byte[] anchorTable;
    /**
     * Product frames cut from the theme's product image.
     */
    public Sprite[] productFrames;
    /**
     * Palette-patched copies of productFrames. An entry stays null when no _nopal resource exists
     * or when the frame comes from the palette-free image.
     */
    public Sprite[] recoloredProductFrames;
    /**
     * Per block, 8 facings × parts × (frame, transform, dx, dy) bytes.
     */
    private byte[][] frameBlocks;
    /**
     * Subtracted from the draw position in drawFrameGroup, so callers pass the product's anchor
     * point.
     */
    private int productOriginX, productOriginY;
    /**
     * Index group * 8 + facing gives the list of block ids drawFrameGroup draws.
     */
    private byte[][] frameGroups;
    /**
     * tileIds holds the floor or shape tile per cell, -1 for none. overlayIds is set under machine
     * shapes. savedTileIds keeps the tile a piece covered, -1 when there is none, so it can be
     * restored on removal.
     */
    public byte[] tileIds, overlayIds, savedTileIds;
    /**
     * Kind per tile id. isFloor treats kind 1 as floor, and drawRow uses kinds 1, 2 and 4.
     */
    public static byte[] tileKinds;
    /**
     * Per floor tile of kind 2, an edge frame drawRow adds under a raised or kind-1/4 neighbour;
     * -1 for none.
     */
    private static byte[] tileAltIcons;
    /**
     * Set by useTool when the new cursorAction is not 0, except for tool 3 and a pair in progress.
     * drawCursor then draws nothing until a move or key clears it.
     */
    public boolean cursorHidden;
    /**
     * Tab and direction that keys 5 and 6 jump back to.
     */
    private byte savedTab, savedDirection;
    /**
     * maxVisibleCells counts strip cells, and visibleTabs is how many fit on screen. startOffsetX
     * is the x of the left arrow. firstVisible to lastVisible is the window of tabs shown.
     */
    private int maxVisibleCells, visibleTabs, startOffsetX, firstVisible, lastVisible;
    /**
     * layoutStrip allows an even visibleTabs only up to this value.
     */
    public static int maxEvenTabs = 3;

    /**
     * True when the cell has join bits or the 0x10 marker and a shape. Cells with only 0x20 or
     * 0x40 do not count.
     */
    public final boolean hasBelt(int cellNum) {
        if (integrityKey3 != GuardTable.keys[3]) {
            return false;
        }
        /* true when the cell holds a tile type and has a rotation set */
        // Rotation -1 is the empty value loadLevel writes into every cell.
        if (((cellFlags[cellNum] & 31) != 0) && (cellRotations[cellNum] != -1)) {
            return true;
        }
        return false;
    }

    /**
     * Reward per theme, added to the level score in prepareReport and shown on the report page.
     */
    public final static int[] levelRewards = new int[]{100, 400, 800};
    public final static int[] rankScores = new int[]{10000, 20000, 37000, 50000, 70000, 90000};
    /**
     * Text ids for the pair tool's name, one per theme, used in hints and failure messages.
     */
    private final static int[] pairNameIds = new int[]{95, 99, 100};
    /**
     * Per cursorAction, the sprite set for outlines (cursorOutlineSets) and for the overlay icon
     * (cursorIconSets).
     */
    private static byte[] cursorOutlineSets;
    private static byte[] cursorIconSets;
    /**
     * Frame numbers of the last three frames of sprite set 0, set by setTheme.
     */
    private static byte borderSideId, borderTopId, borderBottomId;
    /**
     * Sprite sets by id, 24 slots. spriteSets holds the frames, frameIndices maps animation and
     * pose to a frame number, and frameOffsets holds per-frame x and y offsets when the set has
     * them.
     */
    public static Sprite[][] spriteSets;
    public static byte[][][] frameIndices;
    public static byte[][][] frameOffsets;
    /**
     * Static read position and value width (1 or 2 bytes) shared by setReader and readValue;
     * decodeSprites and loadProductSprites both reset them.
     */
    private static int readerPos, readerWidth;

    static {
        /* unused tables */
        int[] colorsA = {12255232, 47872, 187, 12255419};
        int[] colorsB = {16711680, 65280, 255, 16711935};
        byte[] sizes = {23, 23, 12, 12, 12};
    }

    /**
     * -1 is rejected before tileKinds is indexed, so a cell whose tile was set to -1 never counts
     * as floor.
     */
    public final boolean isFloor(int tileType) {
        if (integrityKey0 != GuardTable.keys[0]) {
            return false;
        }
        /* checks whether the tile is floor or not */
        if ((tileType >= 0) && (tileKinds[tileType] == 1)) {
            return true;
        }
        return false;
    }

    /**
     * A free tile has no piece, no flag bits of any kind and floor underneath. The signed byte is
     * passed, so tile -1 is never free.
     */
    public final boolean isFreeTile(int cellNum) {
        if (integrityKey0 != GuardTable.keys[0]) {
            return false;
        }
        /* finds whether the tile is free - i.e. floor and with nothing placed on it */
        if (((cellIndex[cellNum] == -1) && (cellFlags[cellNum] == 0)) && (isFloor(tileIds[cellNum]) == true)) {
            return true;
        }
        return false;
    }
    /**
     * Compared with GuardTable.keys by position in the first line of each method; a mismatch makes
     * that method return its default.
     */
    public static int integrityKey0 = 19488;
    public static int integrityKey1 = 47527;
    public static int integrityKey2 = 47521;
    public static int integrityKey3 = 65403;
    public static int integrityKey4 = 35105;
    public static int integrityKey5 = 40361;
    public static int integrityKey6 = 41874;
    public static int integrityKey7 = 33950;

    /**
     * Maps join bits to a frame of sprite set 0. Straight runs 5 and 10 give 0 and 2. Corners 3,
     * 6, 9 and 12 give 7, 4, 6 and 5. Single ends give the straight frame of their axis. 16, a
     * belt with no join, gives 2.
     */
    public final byte shapeForBits(int bits) {
        if (integrityKey3 != GuardTable.keys[3]) {
            return 0;
        }
        // Unlisted kinds fall through to -1, the same as bits 0.
        switch (bits) {
            case 0:
                return -1;
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 7;
            case 4:
                return 0;
            case 5:
                return 0;
            case 6:
                return 4;
            case 8:
                return 2;
            case 9:
                return 6;
            case 10:
                return 2;
            case 12:
                return 5;
            case 16:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Main constructor of Board
     *
     * @param game - Instance of GameScreen
     * @param theme - theme of the game
     * @param level - level number to load
     */
    public Board(GameScreen game, int theme, int level) {
        // instance and Cache.board are set before loadLevel creates any Cache objects.
        this.game = game;
        instance = this;
        Cache.board = this;
        // Cleared for each new board; the report branch of update sets it again when the player
        // leaves the report.
        GameScreen.pendingWin = false;
        // Order matters: setTheme reads failurePortrait and sprite set 2, both loaded by loadAssets,
        // and loadLevel reads the currentTheme that setTheme sets.
        loadAssets();
        setTheme(theme);
        loadLevel(theme, level);
        loadProductSprites(theme);
        startLevel();
    }

    /**
     * Creates the shared lists and loads the shared images once.
     */
    public final void loadAssets() {
        if (integrityKey4 != GuardTable.keys[4]) {
            return;
        }
        // The lists are recreated before the assetsLoaded test, so they start empty on every call,
        // while the images below load only once.
        machines = new Vector(1);
        switchers = new Vector(1);
        gems = new Vector(1);
        chains = new Vector(1);
        pairNearEnds = new Vector(1);
        pairFarEnds = new Vector(1);
        allEntities = new Vector(5);
        products = new Vector(5);
        drawOrder = new Vector(5);
        cellDefs = new Vector(5);

        if (assetsLoaded) {
            return;
        }
        // Lookup tables read straight from resources; their users index them by tile id, icon,
        // cursorAction or direction.
        tileGroups = GameScreen.getResourceBytes(65726);
        anchorTable = GameScreen.getResourceBytes(65727);
        cursorIconSets = GameScreen.getResourceBytes(65728);
        cursorOutlineSets = GameScreen.getResourceBytes(65729);
        directionTable = GameScreen.getResourceBytes(65731);
        GameScreen.getResourceBytes(65732);
        secondaryIcons = GameScreen.getResourceBytes(65733);
        shapeTurnTable = GameScreen.getResourceBytes(65734);
        cornerOverlays = GameScreen.getResourceBytes(65735);
        pairExitDirs = GameScreen.getResourceBytes(65736);
        tileKinds = GameScreen.getResourceBytes(65737);
        tileAltIcons = GameScreen.getResourceBytes(65738);

        // Each overlay entry is the next shape entry minus one, so the table is one shorter. For
        // example, shapeTurnTable {0, 3, 5} gives {2, 4}.
        overlayTurnTable = new byte[shapeTurnTable.length - 1];
        for (int i = 0; i < overlayTurnTable.length; i++) {
            overlayTurnTable[i] = (byte) (shapeTurnTable[i + 1] - 1);
        }
        GameScreen.loadGlyphs(3);
        GameScreen.loadGlyphs(4);
        // Sets 7 and 8 reuse the description and sheet of set 6 with a palette resource patched
        // into the sheet bytes. Sets 10, 11 and 12 reuse those of 9 the same way, and set 23
        // patches a different sheet.
        loadSprite(6, 65591, 65592, false);
        loadSpriteFromSheet(7, 65591, 65592, 65608, false);
        loadSpriteFromSheet(8, 65591, 65592, 65607, false);
        loadSprite(9, 65551, 65552, false);
        loadSpriteFromSheet(10, 65551, 65552, 65600, false);
        loadSpriteFromSheet(11, 65551, 65552, 65599, false);
        loadSpriteFromSheet(23, 65553, 65554, 65601, false);
        loadSpriteFromSheet(12, 65551, 65552, 65601, false);
        loadSprite(16, 65618, 65617, false);
        // Room at the top left for hint text: the screen width minus the score panel (frame 15 of
        // set 16) minus 2.
        topTextWidth = screenWidth - spriteSets[16][15].width - 2;
        noneLeftLines = GameScreen.wrapText(83, topTextWidth, 3);
        // Frame 0 of set 16 is the selected tab and frame 1 the others. Both heights are stored 3
        // pixels smaller than the sprites.
        tabWidth = spriteSets[16][0].width;
        tabHeight = spriteSets[16][1].height - 3;
        selectedTabHeight = spriteSets[16][0].height - 3;
        loadSprite(13, 65583, 65584, false);
        cursorSprite = new Sprite(65568);
        byte[] digitBase = GameScreen.getResourceBytes(65560);
        // Entry 0 is the base image and entries 1 to 3 are palette patches of it. drawChain picks
        // one by chain colour, and dotSprites follows the same scheme.
        panelSprites = new Sprite[]{new Sprite(digitBase),
                new Sprite(GameScreen.patchBytes(digitBase, GameScreen.getResourceBytes(65602))),
                new Sprite(GameScreen.patchBytes(digitBase, GameScreen.getResourceBytes(65604))),
                new Sprite(GameScreen.patchBytes(digitBase, GameScreen.getResourceBytes(65603)))};
        byte[] cursorBase = GameScreen.getResourceBytes(65561);
        dotSprites = new Sprite[]{new Sprite(cursorBase),
                new Sprite(GameScreen.patchBytes(cursorBase, GameScreen.getResourceBytes(65602))),
                new Sprite(GameScreen.patchBytes(cursorBase, GameScreen.getResourceBytes(65604))),
                new Sprite(GameScreen.patchBytes(cursorBase, GameScreen.getResourceBytes(65603)))};

        Sprite fontBase = new Sprite(65572);
        // drawGem uses frames 0 to 2 and checks for a fourth frame.
        gemSprites = fontBase.split(fontBase.width / 24);
        loadSprite(1, 65581, 65582, false);
        loadSprite(2, 65542, 65543, false);
        failurePortrait = new Sprite(65555);
        hintPortrait = new Sprite(65556);
        assetsLoaded = true;
    }

    public final void setTheme(int theme) {
        if (integrityKey4 != GuardTable.keys[4]) {
            return;
        }
        // currentTheme starts at -1, so the first call always loads; later calls with the same theme
        // keep the current sprites.
        if (theme == currentTheme) {
            return;
        }
        currentTheme = theme;
        // Set 0 holds the shapes drawBelt draws; its last three frames are the seam pieces whose
        // numbers are stored below.
        loadSpriteByKeys(0, "conveyor_sprite.dat", "conveyor_sprite_t" + currentTheme + ".png", false);
        portalSprites = new Sprite("conveyor_portal_t" + currentTheme + ".png").split(3);
        borderSideId = (byte) (spriteSets[0].length - 3);
        borderTopId = (byte) (spriteSets[0].length - 2);
        borderBottomId = (byte) (spriteSets[0].length - 1);
        // Centres the first portal frame horizontally in a 24-pixel cell and sets its top 7 pixels
        // above the cell's bottom; a 20 × 10 frame gives offsets 2 and 7.
        portalOffsetX = (24 - portalSprites[0].width) >> 1;
        portalOffsetY = (24 - portalSprites[0].height) - 7;
        loadSpriteByKeys(21, "walls_floor_sprite.dat", "walls_floor_sprite_t" + currentTheme + ".png", false);
        loadSpriteByKeys(20, "machinetiles_sprite.dat", "machinetiles_t" + currentTheme + ".png", false);
        loadSpriteByKeys(3, "gate_sprite.dat", "gate_t" + currentTheme + ".png", false);
        // Theme-specific sets: set 5 and the far-end frames for theme 0, sets 14 and 19 for theme
        // 1, and set 15 for any other theme.
        if (currentTheme == 0) {
            loadSprite(5, 65575, 65576, false);
            farEndSprites = (new Sprite(65538)).split(4);
        } else if (currentTheme == 1) {
            loadSprite(14, 65589, 65590, false);
            loadSprite(19, 65569, 65570, false);
        } else {
            loadSprite(15, 65573, 65574, false);
        }
        // The message box widths depend on the theme's owner portrait. linesPerPage is (height -
        // 12) / (line height + 2), so a 64-pixel portrait with 10-pixel lines gives 52 / 12 = 4.
        ownerPortrait = new Sprite("icon_owner_t" + currentTheme + ".png");
        portraitTextWidth = screenWidth - 4 - failurePortrait.width - 8;
        ownerTextWidth = screenWidth - ownerPortrait.width - getSprite(2, 1, 2).width - 8;
        linesPerPage = ((ownerPortrait.height - 4 - 4) - 4) / (GameScreen.lineHeights[3] + 2);
    }

    public final void loadLevel(int theme, int levelNum) {

        if (integrityKey0 != GuardTable.keys[0]) {
            return;
        }
        // Header, in order: intro text index, entry x, y and direction, exit x, y and direction,
        // the belt, pair and switcher counts, and the number of tour steps.
        levelNumber = levelNum;

        byte[] data = GameScreen.getResourceByName("level_t" + theme + "_" + levelNum + ".dat");
        int offset = 0;
        introIndex = data[offset++];
        entryCellX = data[offset++] + 2;
        entryCellY = data[offset++] + 2;
        entryDirection = data[offset++];
        exitCellX = data[offset++] + 2;
        exitCellY = data[offset++] + 2;
        exitDirection = data[offset++];
        byte beltCount = data[offset++];
        byte pairCount = data[offset++];
        byte switcherCount = data[offset++];
        byte stepCount = data[offset++];

        // Two spare pairs are reserved for the exit and the cursor start. The +2 loop also touches
        // those four bytes, but they are overwritten below.
        this.scriptPoints = new byte[stepCount * 2 + 4];
        System.arraycopy(data, offset, this.scriptPoints, 0, this.scriptPoints.length - 4);
        for (int i = 0; i < this.scriptPoints.length; i++) {
            this.scriptPoints[i] += 2;
        }

        this.scriptPoints[this.scriptPoints.length - 4] = (byte) this.exitCellX;

        this.scriptPoints[this.scriptPoints.length - 3] = (byte) this.exitCellY;

        // Only the file's pairs are skipped; the spare pairs are not in the file.
        offset += this.scriptPoints.length - 4;

        // Caption count, then two bytes per caption.
        byte entryCount = data[offset++];

        this.scriptCaptions = new byte[entryCount * 2];
        System.arraycopy(data, offset, this.scriptCaptions, 0, this.scriptCaptions.length);

        offset += this.scriptCaptions.length;

        // In the demo build, theme 1 level 22 swaps the first two coordinate pairs and replaces
        // scriptCaptions with {0, 0, 1, 1}.
        if (GameScreen.isDemo() && (theme == 1) && (levelNum == 22)) {
            byte swapX = this.scriptPoints[0];
            byte swapY = this.scriptPoints[1];
            this.scriptPoints[0] = this.scriptPoints[2];
            this.scriptPoints[1] = this.scriptPoints[3];
            this.scriptPoints[2] = swapX;
            this.scriptPoints[3] = swapY;
            this.scriptCaptions = new byte[]{0, 0, 1, 1};
        }
        // Number of machine entries; entryCount is reused for it and keeps this value for the
        // machine arrays below.
        entryCount = data[offset++];

        // Four bytes per entry; the second byte is the count later copied into itemsLeft.
        byte[] machineEntries = new byte[entryCount * 4];
        System.arraycopy(data, offset, machineEntries, 0, machineEntries.length);
        offset += machineEntries.length;

        // The inner area plus a two-cell border on each side; a 10 × 8 file area becomes 14 × 12.
        columns = data[offset++] + 4;
        mapHeight = data[offset++] + 4;
        pixelWidth = Cache.cellToPixel(columns);
        pixelHeight = Cache.cellToPixel(mapHeight);

        // A map narrower than the screen is centred: pixelWidth 144 on a 176-pixel screen gives
        // offsetX 16. bottomBarHeight takes the remainder, so 147 on 220 gives 36 on top and 37 at
        // the bottom.
        if (pixelWidth < screenWidth) {
            offsetX = (screenWidth - pixelWidth) >> 1;
        }
        if (pixelHeight < screenHeight) {
            offsetY = (screenHeight - pixelHeight) >> 1;
            bottomBarHeight = screenHeight - pixelHeight - offsetY;
        }

        // All per-cell arrays share this size and the row * columns + column indexing.
        int totalCells = columns * mapHeight;
        cellFlags = new byte[totalCells];
        cellRotations = new byte[totalCells];
        cellIndex = new byte[totalCells];
        savedTileIds = new byte[totalCells];

        // -1 marks no rotation, no object and no base flag; isFreeTile and hasBelt test
        // against this state.
        for (int k = cellFlags.length - 1; k >= 0; k--) {
            cellFlags[k] = 0;
            cellRotations[k] = -1;
            cellIndex[k] = -1;
            savedTileIds[k] = -1;
        }

        tileIds = new byte[totalCells];
        overlayIds = new byte[totalCells];

        // Last pose of animation 0 in set 21, used for border cells and for file entries of -1.
        byte defaultTile = (byte) ((frameIndices[21][0].length - 1));
        int col = 0;
        int row = 0;

        // Only inner cells consume a file byte; the two outer rows and columns on each side get
        // defaultTile. With columns 14, columns 0, 1, 12 and 13 are border.
        for (int k = 0; k < tileIds.length; k++) {
            if (!((col < 2) || (col > (columns - 1 - 2)) || (row < 2) || (row > (mapHeight - 1 - 2)))) {
                byte value;
                if ((value = data[offset++]) == -1) {
                    tileIds[k] = defaultTile;
                } else {
                    tileIds[k] = value;
                }
            } else {
                tileIds[k] = defaultTile;
            }

            col++;

            if (col == columns) {
                col = 0;
                row++;
            }
        }

        // Entry piece: type 9 on the entry cell. The cell one step further in entryDirection
        // becomes its front cell.
        entryPiece = new Cache(9);
        entryPiece.setCellPosition(entryCellX, entryCellY);

        int entryStepX = entryCellX;
        int entryStepY = entryCellY;

        // entryDirection picks the step: 1 moves up, 4 down, 8 left, 2 right. Any other value leaves the
        // cell on the entry itself.
        if (entryDirection == 1) {
            entryStepY--;
        } else if (entryDirection == 4) {
            entryStepY++;
        } else if (entryDirection == 8) {
            entryStepX--;
        } else if (entryDirection == 2) {
            entryStepX++;
        }

        // Front cell, one step from the entry in entryDirection; it points at the entry piece and
        // is built as a belt.
        int entryFrontCell = entryStepY * columns + entryStepX;

        if (entryDirection == 1) {
            // The cell below the entry gets tile -1, which isFloor always reports as not floor.
            tileIds[entryPiece.cellIndex() + columns] = -1;
        }

        // 0x40 makes isLinked true for the entry cell, so linkNeighbors on the front cell counts
        // the entry as a join.
        cellFlags[entryPiece.cellIndex()] = 64;

        // Read before addObject, so the value equals the slot the entry piece is about to take.
        cellIndex[entryFrontCell] = (byte) cellDefs.size();

        // recalcCell must follow addObject, because linkNeighbors fetches the piece from cellDefs
        // by this slot.
        addObject(entryPiece);
        recalcCell(entryFrontCell);

        // A second step in the same direction places the cursor start two cells out from the
        // entry.
        if (entryDirection == 1) {
            entryStepY--;
        } else if (entryDirection == 4) {
            entryStepY++;
        } else if (entryDirection == 8) {
            entryStepX--;
        } else if (entryDirection == 2) {
            entryStepX++;
        }

        cursorStartX = entryStepX;
        cursorStartY = entryStepY;

        // The tour's last pair is the cursor start, right after the exit pair.
        scriptPoints[scriptPoints.length - 2] = (byte) entryStepX;
        scriptPoints[scriptPoints.length - 1] = (byte) entryStepY;

        // Exit: type 10 on the exit cell, with a front cell built the same way as the entry's.
        Cache exitRegion = new Cache(10);
        exitRegion.setCellPosition(exitCellX, exitCellY);

        int exitFrontX = exitCellX;
        int exitFrontY = exitCellY;

        if (exitDirection == 1) {
            exitFrontY--;
        } else if (exitDirection == 4) {
            exitFrontY++;
        } else if (exitDirection == 8) {
            exitFrontX--;
        } else if (exitDirection == 2) {
            exitFrontX++;
        }

        int exitFrontCell = exitFrontY * columns + exitFrontX;

        if (exitDirection == 1) {
            tileIds[exitRegion.cellIndex() + columns] = -1;
        }

        cellFlags[exitRegion.cellIndex()] = 64;

        cellIndex[exitFrontCell] = (byte) cellDefs.size();

        addObject(exitRegion);
        recalcCell(exitFrontCell);

        // Chains: x, y and gem count, then for each gem its type, x and y, all read in this order.
        byte chainCount = data[offset++];

        for (int k = 0; k < chainCount; k++) {
            byte chainX = (byte) (data[offset++] + 2);
            byte chainY = (byte) (data[offset++] + 2);
            byte chainSize = data[offset++];

            Cache chain = new Cache(4);
            chain.setCellPosition(chainX, chainY);
            chain.state[2] = chainSize;
            // state[0] is 1 only when the tile just left of the chain cell is of kind 1; that
            // decides whether a link object goes one row below.
            chain.state[0] = (byte) ((tileKinds[tileIds[(chainY * columns + chainX) - 1]] == 1) ? 1 : 0);

            // 0x40 lets linkNeighbors on the chain's forward and behind cells join it.
            cellFlags[chainY * columns + chainX] |= 0x40;

            if (chain.state[0] == 1) {
                Cache link = new Cache(5);
                link.setCellPosition(chain.cellX, chain.cellY + 1);
                addObject(link);
            }

            // Both values are read before addObject(chain). The type-5 link is not added to
            // cellDefs, so cellIdx still equals the chain's coming slot. It must be taken before
            // the gems are added.
            byte chainIndex = (byte) chains.size();
            byte cellIdx = (byte) cellDefs.size();

            chain.state[4] = chainIndex;

            addObject(chain);

            // A chain without a link gets marginLeft and marginTop -1 and marginRight 1.
            if (chain.state[0] == 0) {
                chain.marginLeft = -1;
                chain.marginTop = -1;
                chain.marginRight = 1;
            }

            for (int m = 0; m < chainSize; m++) {
                byte gemType = data[offset++];
                byte gemX = (byte) (data[offset++] + 2);
                byte gemY = (byte) (data[offset++] + 2);

                Cache gem = new Cache(3);
                gem.setCellPosition(gemX, gemY);
                // Gem type 0 gets state[0] 1 and rotation 2; any other type gets state[0] 0,
                // rotation 0 and marginTop -1.
                gem.state[0] = (byte) ((gemType == 0) ? 1 : 0);
                gem.links[0] = chain;
                // Each gem keeps its chain's index in chains, the same value as the chain's
                // state[4].
                gem.state[3] = chainIndex;

                if (gem.state[0] == 0) {
                    gem.marginTop = -1;
                }

                // The cells in front of and behind the gem point at the gem's coming slot, so both
                // join to it when rebuilt.
                cellIndex[gem.forwardY() * columns + gem.forwardX()] = (byte) cellDefs.size();
                cellIndex[gem.behindY() * columns + gem.behindX()] = (byte) cellDefs.size();
                addObject(gem);

                // Plain assignment: any bits set earlier on the gem cell are replaced by 0x40.
                cellFlags[gemY * columns + gemX] = 64;
                cellRotations[gemY * columns + gemX] = (gemType == 0) ? (byte) 2 : (byte) 0;

                recalcCell(gem.forwardY() * columns + gem.forwardX());
                recalcCell(gem.behindY() * columns + gem.behindX());
            }

            // The chain's own front and back cells are linked and rebuilt only after all its gems
            // are in place.
            int chainCell = chain.forwardY() * columns + chain.forwardX();
            cellIndex[chainCell] = cellIdx;
            recalcCell(chainCell);

            chainCell = chain.behindY() * columns + chain.behindX();
            cellIndex[chainCell] = cellIdx;
            recalcCell(chainCell);
        }

        // entryCount now holds the second count read above, not the scriptCaptions count.
        this.machineShapes = new byte[entryCount][][];
        this.machineOverlays = new byte[entryCount][][];
        // Eight machineTable bytes per machine, filled by loadMachine.
        this.machineTable = new byte[entryCount * 8];

        this.machineIcons = new Sprite[this.machineShapes.length];
        this.machineIconShadows = new Sprite[this.machineShapes.length];

        byte[] machineCounts = new byte[entryCount];

        // For each machine entry, its count goes to machineCounts and machineTotal, then
        // loadMachine builds its tables, rotations and icons.
        for (int m = 0; m < this.machineShapes.length; m++) {
            int pos = m * 4;

            byte machineId = machineEntries[pos];
            byte machineCount = machineEntries[pos + 1];
            byte firstConnectorEntry = machineEntries[pos + 2];
            byte secondConnectorEntry = machineEntries[pos + 3];

            machineCounts[m] = machineCount;
            this.machineTotal += machineCount;

            loadMachine(m, theme, machineId, firstConnectorEntry, secondConnectorEntry);
        }

        // Five slots cover beltCount, switcherCount, pairCount and the two -1 terminators, plus one per sub-entry;
        // each zero header value drops a slot. Example: beltCount 3, switcherCount 0, pairCount 2 and two
        // sub-entries give 6 slots, {3, 2, w0, w1, -1, -1}.
        int slotCount = 5 + this.machineShapes.length;

        if (beltCount == 0) {
            slotCount--;
        }

        if (switcherCount == 0) {
            slotCount--;
        }

        if (pairCount == 0) {
            slotCount--;
        }

        // itemsLeft follows the same slot order as tabTools and directionCounts below, so one
        // index serves all three.
        itemsLeft = new byte[slotCount];

        int idx = 0;

        if (beltCount > 0) {
            itemsLeft[idx++] = beltCount;
        }

        if (switcherCount > 0) {
            itemsLeft[idx++] = switcherCount;
        }

        if (pairCount > 0) {
            itemsLeft[idx++] = pairCount;
        }

        System.arraycopy(machineCounts, 0, itemsLeft, idx, machineCounts.length);
        idx += machineCounts.length;

        // The two trailing slots hold -1; drawCellStrip prints no count for them.
        itemsLeft[idx++] = -1;
        itemsLeft[idx] = -1;

        tabTools = new byte[slotCount];
        directionCounts = new byte[slotCount];
        idx = 0;

        // tabTools codes follow the itemsLeft order: 0 beltCount, 1 switcherCount, 2 pairCount, 5 per
        // sub-entry, then 3 and 4 for the two terminator slots.
        if (beltCount > 0) {
            directionCounts[idx] = 0;
            tabTools[idx++] = 0;
        }
        if (switcherCount > 0) {
            directionCounts[idx] = 4;
            tabTools[idx++] = 1;
        }
        if (pairCount > 0) {
            // The pairCount slot gets layer flag 4 only in themes 0 and 1. currentTheme comes from
            // setTheme, which must run first.
            directionCounts[idx] = (byte) ((currentTheme < 2) ? 4 : 0);
            tabTools[idx++] = 2;
        }
        // Machine slots start right after the belt, switcher and pair slots that exist.
        firstMachineTab = (byte) idx;
        while (idx < (tabTools.length - 2)) {
            tabTools[idx++] = 5;
        }

        boolean mirrorExact;
        for (int m = 0; m < this.machineShapes.length; m++) {
            // A sub-entry counts as mirrored when the two connectorCell probes agree and frame 0 has
            // -1 at matching positions from both ends. For example, {-1, 3, 5, -1} passes and {-1,
            // 3, 5, 7} fails. Mirrored gets flag 2, otherwise 4.
            mirrorExact = connectorCell(m, 0, 0, 0, 0) == connectorCell(m, 2, 0, 0, 1);

            if (mirrorExact) {
                byte[] frame = this.machineShapes[m][0];
                int left = 0;
                int right = frame.length - 1;
                for (; left < right; left++, right--) {
                    if ((frame[left] == -1 && frame[right] != -1) || (frame[left] != -1 && frame[right] == -1)) {
                        mirrorExact = false;
                        break;
                    }
                }
            }
            directionCounts[firstMachineTab + m] = (byte) (mirrorExact ? 2 : 4);
        }

        // After the fill loop idx is tabTools.length - 2, so these write the two final slots.
        directionCounts[idx] = 0;
        tabTools[idx++] = 3;
        directionCounts[idx] = 0;
        tabTools[idx] = 4;

        // The first slot's tool is active at start, and selectedTab and direction start at 0.
        currentTool = tabTools[0];
        // Two for the last slots plus one per slot with items; a slot with 0 items is not counted.
        // {3, 2, 1, 1, -1, -1} gives 6.
        maxVisibleCells = 2;

        for (int m = 0; m < itemsLeft.length; m++) {
            if (itemsLeft[m] > 0) {
                maxVisibleCells++;
            }
        }
        layoutStrip();
    }

    /**
     * Reads machine_t0_<machineId>.dat for one machine entry. It stores the size and the two
     * chosen connectors in machineTable, builds the four rotations of shape and overlay, and draws
     * the two strip icons.
     */
    public final void loadMachine(int machineIndex, int theme, int machineId, int firstConnectorEntry, int secondConnectorEntry)
    {
        if (integrityKey7 != GuardTable.keys[7])
        {
            return;
        }
        // File layout: connector count n, n triples (side, x, y), width, height, then width ×
        // height shape bytes and as many overlay bytes.
        byte machineData[] = GameScreen.getResourceByName((new StringBuffer()).append("machine_t0_").append(machineId).append(".dat").toString());
        int readPos = 0;
        byte connectorBytes[] = new byte[machineData[readPos++] * 3];
        System.arraycopy(machineData, readPos, connectorBytes, 0, connectorBytes.length);
        readPos += connectorBytes.length;
        byte firstSide = connectorBytes[3 * firstConnectorEntry];
        byte firstOffsetX = connectorBytes[3 * firstConnectorEntry + 1];
        byte firstOffsetY = connectorBytes[3 * firstConnectorEntry + 2];
        // machineTable holds 8 bytes per machine: w, h, then the first and the second connector,
        // each stored in firstOffsetX, firstOffsetY, firstSide order.
        machineTable[8 * machineIndex + 2] = firstOffsetX;
        machineTable[8 * machineIndex + 3] = firstOffsetY;
        machineTable[8 * machineIndex + 4] = firstSide;
        byte secondSide = connectorBytes[3 * secondConnectorEntry];
        byte secondOffsetX = connectorBytes[3 * secondConnectorEntry + 1];
        byte secondOffsetY = connectorBytes[3 * secondConnectorEntry + 2];
        machineTable[8 * machineIndex + 5] = secondOffsetX;
        machineTable[8 * machineIndex + 6] = secondOffsetY;
        machineTable[8 * machineIndex + 7] = secondSide;
        byte w = machineData[readPos++];
        byte h = machineData[readPos++];
        machineTable[8 * machineIndex + 0] = w;
        machineTable[8 * machineIndex + 1] = h;
        int size = w * h;
        machineShapes[machineIndex] = new byte[4][size];
        System.arraycopy(machineData, readPos, machineShapes[machineIndex][0], 0, machineShapes[machineIndex][0].length);
        readPos += size;
        // Each rotateShape call turns the grid a quarter turn clockwise and swaps its sides, so
        // the next call passes (h, w) and the third (w, h) again.
        machineShapes[machineIndex][1] = rotateShape(w, h, machineShapes[machineIndex][0], shapeTurnTable);
        machineShapes[machineIndex][2] = rotateShape(h, w, machineShapes[machineIndex][1], shapeTurnTable);
        machineShapes[machineIndex][3] = rotateShape(w, h, machineShapes[machineIndex][2], shapeTurnTable);
        machineOverlays[machineIndex] = new byte[4][w * h];
        System.arraycopy(machineData, readPos, machineOverlays[machineIndex][0], 0, machineOverlays[machineIndex][0].length);
        machineOverlays[machineIndex][1] = rotateShape(w, h, machineOverlays[machineIndex][0], overlayTurnTable);
        machineOverlays[machineIndex][2] = rotateShape(h, w, machineOverlays[machineIndex][1], overlayTurnTable);
        machineOverlays[machineIndex][3] = rotateShape(w, h, machineOverlays[machineIndex][2], overlayTurnTable);
        Sprite layoutSprites[] = spriteSets[16];
        // Tiles step tilesize pixels, one less than the tile sprite, so neighbours share an edge
        // pixel. With w 3, a 10-pixel step and a 4-pixel border the icon is 3 × 10 + 1 + 8 = 39
        // pixels wide.
        int tilesize = layoutSprites[2].width - 1;
        int tileOverlap = 1;
        short iconBorder = layoutSprites[3].height;
        short edgeThickness = layoutSprites[7].height;
        int imageWidth = w * tilesize + tileOverlap + iconBorder * 2;
        int imageHeight = h * tilesize + tileOverlap + iconBorder * 2;
        // Two copies of the same drawing on different backgrounds: one for the selected tab and
        // one for the others.
        Sprite selectedIcon = new Sprite(imageWidth, imageHeight);
        Graphics selectedGraphics = selectedIcon.getGraphics();
        selectedGraphics.setColor(0xff932e);
        selectedGraphics.fillRect(0, 0, imageWidth, imageHeight);
        Sprite plainIcon = new Sprite(imageWidth, imageHeight);
        Graphics plainGraphics = plainIcon.getGraphics();
        plainGraphics.setColor(0x6b4a39);
        plainGraphics.fillRect(0, 0, imageWidth, imageHeight);
        int xp = iconBorder;
        int yp = iconBorder;
        int k = -1;
        byte shape[] = machineShapes[machineIndex][0];
        // k walks the shape row-major. Edge frames 8 and 7 go on each side whose neighbour is
        // outside the shape or -1. The column and row tests come first, so shape[k - 1], shape[k -
        // w], shape[k + 1] and shape[k + w] are read only inside the grid.
        for (int row = 0; row < h; row++)
        {
            for (int column = 0; column < w; column++)
            {
                k++;
                if (shape[k] != -1)
                {
                    layoutSprites[2].draw(selectedGraphics, xp, yp, 20);
                    layoutSprites[2].draw(plainGraphics, xp, yp, 20);
                    if (column == 0 || shape[k - 1] == -1)
                    {
                        layoutSprites[8].draw(selectedGraphics, xp, yp, 20);
                        layoutSprites[8].draw(plainGraphics, xp, yp, 20);
                    }
                    if (row == 0 || shape[k - w] == -1)
                    {
                        layoutSprites[7].draw(selectedGraphics, xp, yp, 20);
                        layoutSprites[7].draw(plainGraphics, xp, yp, 20);
                    }
                    if (column == w - 1 || shape[k + 1] == -1)
                    {
                        layoutSprites[8].draw(selectedGraphics, xp + tilesize, yp, 20);
                        layoutSprites[8].draw(plainGraphics, xp + tilesize, yp, 20);
                    }
                    if (row == h - 1 || shape[k + w] == -1)
                    {
                        layoutSprites[7].draw(selectedGraphics, xp, yp + tilesize, 20);
                        layoutSprites[7].draw(plainGraphics, xp, yp + tilesize, 20);
                    }
                }
                xp += tilesize;
            }

            xp = layoutSprites[6].width;
            yp += tilesize;
        }

        // A marker for each connector, drawn on the connector's cell, which may lie one cell
        // outside the shape. Side 1, 2, 4 or 8 picks frame 3, 4, 5 or 6 and its placement.
        for (int part = 0; part < 2; part++)
        {
            int connectorX = iconBorder + connectorX(machineIndex, 0, 0, part) * tilesize;
            int connectorY = iconBorder + connectorY(machineIndex, 0, 0, part) * tilesize;
            switch (connectorSide(machineIndex, 0, part))
            {
            case 1:
                layoutSprites[3].draw(selectedGraphics, connectorX, (connectorY + tilesize) - iconBorder);
                layoutSprites[3].draw(plainGraphics, connectorX, (connectorY + tilesize) - iconBorder);
                break;

            case 2:
                layoutSprites[4].draw(selectedGraphics, (connectorX + tilesize) - iconBorder - edgeThickness, connectorY);
                layoutSprites[4].draw(plainGraphics, (connectorX + tilesize) - iconBorder - edgeThickness, connectorY);
                break;

            case 4:
                layoutSprites[5].draw(selectedGraphics, connectorX, connectorY + edgeThickness);
                layoutSprites[5].draw(plainGraphics, connectorX, connectorY + edgeThickness);
                break;

            case 8:
                layoutSprites[6].draw(selectedGraphics, (connectorX + tilesize) - iconBorder, connectorY);
                layoutSprites[6].draw(plainGraphics, (connectorX + tilesize) - iconBorder, connectorY);
                break;
            }
        }

        // Stored by machine index; drawCellStrip finds them through idx - firstMachineTab.
        machineIcons[machineIndex] = selectedIcon;
        machineIconShadows[machineIndex] = plainIcon;
    }

    private final void startLevel()
    {
        if (integrityKey2 != GuardTable.keys[2])
        {
            return;
        }
        // State is reset before the cursor is placed, and computeCursorAction runs after it because
        // it depends on the cursor.
        resetRun();
        cursorCellX = cursorStartX;
        cursorCellY = cursorStartY;
        computeCursorAction();
        centerOnCursor(true);
        // updateScroll sets the clip range that rebuildDrawOrder reads when it culls objects, so
        // it must run first.
        updateScroll();
        // Ten minutes in milliseconds; stepWorld recomputes the value only in mode 4.
        timeLeft = 600000L;
        rebuildDrawOrder();
        GameScreen.clearKeys();
        mode = 1;
    }

    /**
     * pauseFlags is a bitmask of pause reasons. pauseStartTime is taken only when the first flag
     * arrives, so nested pauses are timed from the first one.
     */
    public static final void setPauseFlag(int reason)
    {
        if (integrityKey1 != GuardTable.keys[1])
        {
            return;
        }
        if (reason == 2)
        {
            Hud.suspend(1);
        }
        // Bits in use: 4 from confirmAction's run and 8 from showMessage; closeMessage clears 12,
        // and 16 clears everything.
        pauseFlags |= reason;
        if (!isPaused)
        {
            pauseStartTime = System.currentTimeMillis();
            isPaused = true;
        }
    }

    public static final void clearPauseFlag(int reason)
    {
        if (integrityKey0 != GuardTable.keys[0])
        {
            return;
        }
        // Reason 16 resets everything without adjusting startTime; startPlay uses it just before
        // the clock starts.
        if (reason == 16)
        {
            isPaused = false;
            pauseFlags = 0;
            return;
        }
        if (reason == 2)
        {
            Hud.resume(3, 1 + instance.currentTheme);
        }
        // startTime moves only when the last reason clears, and by the whole span since the first
        // one. A 3000 ms pause adds 3000 to startTime, so timeLeft picks up where it stopped.
        pauseFlags &= ~reason;
        if (pauseFlags == 0)
        {
            isPaused = false;
        }
        if (isPaused)
        {
            return;
        }
        if (instance != null && instance.mode == 4)
        {
            instance.startTime += System.currentTimeMillis() - pauseStartTime;
        }
    }

    private final void startPlay()
    {
        if (integrityKey3 != GuardTable.keys[3])
        {
            return;
        }
        centerOnCursor(false);
        mode = 4;
        // One second of grace: the first update of mode 4 gives timeLeft about 601000 and
        // levelScore 1001, and drawHud caps the shown score at 999 or 1000.
        startTime = System.currentTimeMillis() + 1000L;
        levelScore = 0;
        softKeyDelay = 10;
        // The strip starts hidden, since drawCellStrip skips it when stripHideOffset equals
        // tabHeight. updateAnimations halves the offset back to 0 while editing.
        stripHideOffset = tabHeight;
        clearPauseFlag(16);
    }

    public final void update()
    {
        if (integrityKey7 != GuardTable.keys[7])
        {
            return;
        }
        switch (mode)
        {
        case 0:
        default:
            break;

        // Runs once after startLevel. It either starts the tour straight away or shows the intro
        // with close action 2, which switches to mode 3 when the player closes it.
        case 1:
            GameScreen.clearKeys();
            Hud.resume(3, 1 + currentTheme);
            if (introIndex == -1)
            {
                scriptPos = 0;
                advanceScript();
                mode = 3;
            } else
            {
                mode = 2;
                showMessage(GameScreen.texts[127 + introIndex], 0, 2, false);
            }
            break;

        // The intro and play states both run stepWorld, which also handles input and open
        // messages.
        case 4:
        case 2:
            stepWorld();
            break;

        // Tour: an open caption is paged and animated without moving the world.
        case 3:
            if (messageOpen)
            {
                scrollText();
                updateAnimations();
                break;
            } else
            if (scrollX == scrollTargetX && scrollY == scrollTargetY)
            {
                for (int i = 0; i < scriptCaptions.length; i += 2)
                {
                    // scriptPoints holds two bytes (x, y) per script step, and scriptPos already
                    // points past the current step. (scriptPos - 2) >> 1 is therefore the current
                    // step index; for example, scriptPos 6 gives step 2. scriptCaptions is read as
                    // (step, text) pairs.
                    if (scriptCaptions[i] != (scriptPos - 2 >> 1))
                    {
                        continue;
                    }
                    showMessage(GameScreen.texts[140 + scriptCaptions[i + 1]], 2, 0, false);
                    break;
                }

                // After the last step, play hands over to the timed play state (mode 4).
                if (scriptPos == scriptPoints.length)
                {
                    startPlay();
                } else
                {
                    advanceScript();
                }
            }
            // stepWorld also runs during the tour, so objects animate, and its handleInput lets
            // any key snap the camera to the current point.
            stepWorld();
            break;

        // Score report. Each key press moves it one step: summary page, then leaving.
        case 5:
            if (GameScreen.consumeAnyPressed())
            {
                // The first press builds the summary if there is anything to report; reportPage = 1
                // makes the next press leave the screen instead.
                if (reportPage == 0 && (newRank > -1 || isNewRecord || bonusUnlocked))
                {
                    StringBuffer messageBuffer = new StringBuffer();
                    if (isNewRecord)
                    {
                        // The summary adds, in order: text 106 and the total score for a new best,
                        // text 142 with the rank name 143 + newRank for a rank gain, and text 108
                        // for an unlock. Text 79 ends the page.
                        messageBuffer.append((new StringBuffer()).append(GameScreen.texts[106]).append("\n").append(GameScreen.texts[107]).append(": $").append(formatNumber(GameScreen.totalScore())).append("\n\n").toString());
                    }
                    if (newRank >= 0)
                    {
                        messageBuffer.append((new StringBuffer()).append(GameScreen.formatText(142, new String[] {
                            GameScreen.texts[143 + newRank]
                        })).append("\n\n").toString());
                    }
                    if (bonusUnlocked)
                    {
                        messageBuffer.append((new StringBuffer()).append(GameScreen.texts[108]).append("\n\n").toString());
                    }
                    messageBuffer.append(GameScreen.texts[79]);
                    reportText = messageBuffer.toString();
                    reportPage = 1;
                } else
                if (gameCompleted)
                {
                    if (!GameScreen.isDemo())
                    {
                        game.showMenu(GameScreen.createMenu(null, GameScreen.texts[150], null, GameScreen.mainMenu), false);
                        game.currentMenu.parent = null;
                    }
                    GameScreen.pendingWin = true;
                    GameScreen.state = 40;
                } else
                {
                    // After an unlock, or a finished theme other than theme 2, the theme menu
                    // opens with the next theme selected. Otherwise the level menu opens with the
                    // next level selected. Either selection is clamped to the last item.
                    if (bonusUnlocked || GameScreen.isThemeComplete(currentTheme) && currentTheme != 2)
                    {
                        game.showMenu(GameScreen.themeMenu, false);
                        game.currentMenu.parent = GameScreen.mainMenu;
                        game.currentMenu.selected = game.themeIndex;
                        game.currentMenu.selected = game.themeIndex + 1;
                        if (game.currentMenu.selected == game.currentMenu.items.length)
                        {
                            game.currentMenu.selected = game.currentMenu.items.length - 1;
                        }
                    } else
                    {
                        game.showMenu(GameScreen.levelMenu, false);
                        game.currentMenu.parent = GameScreen.themeMenu;
                        game.currentMenu.selected++;
                        if (game.currentMenu.selected == game.currentMenu.items.length)
                        {
                            game.currentMenu.selected = game.currentMenu.items.length - 1;
                        }
                    }
                    game.updateVisibleRange();
                    GameScreen.pendingWin = true;
                    GameScreen.state = 40;
                }
            }
            break;
        }
    }

    public final void paint(Graphics g)
    {
        if (integrityKey5 != GuardTable.keys[5])
        {
            return;
        }
        // The map is drawn shifted by the centring offsets, which are undone before the bars and
        // overlays are drawn in screen coordinates.
        g.translate(offsetX, offsetY);
        drawBoard(g, scrollX, scrollY);
        g.translate(-offsetX, -offsetY);
        if (offsetX != 0 || offsetY != 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, offsetY);
            g.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        }
        // The report covers the whole screen and returns before the HUD and message box.
        if (mode == 5)
        {
            drawReport(g);
            return;
        }
        if (mode == 3 && !messageOpen)
        {
            GameScreen.paintSoftKeys(g, 2);
        }
        // The HUD appears in modes 2 and 4 only, and not while a message is open.
        if (mode != 3 && mode != 1 && mode != 0 && !messageOpen)
        {
            drawHud(g);
        }
        if (messageOpen)
        {
            drawMessageBox(g);
            // Soft keys appear once the 10-update delay after opening or closing has run out.
            if (softKeyDelay == 0)
            {
                GameScreen.paintSoftKeys(g, 2);
            }
        }
    }

    private final void scrollText()
    {
        if (integrityKey6 != GuardTable.keys[6])
        {
            return;
        }
        // Presses are ignored while softKeyDelay runs. Each accepted press advances one page of
        // linesPerPage lines.
        if (GameScreen.consumePressed(4096) && softKeyDelay == 0)
        {
            // On the last page a press closes the message; otherwise the window moves down and its
            // end is clamped. Seven lines at four per page show 0-3, then 4-6.
            if (lastMessageLine == messageLines.length - 1)
            {
                closeMessage();
                return;
            }
            firstMessageLine += linesPerPage;
            lastMessageLine += linesPerPage;
            if (lastMessageLine >= messageLines.length)
            {
                lastMessageLine = messageLines.length - 1;
            }
        }
    }

    public final void handleInput()
    {
        if (integrityKey4 != GuardTable.keys[4])
        {
            return;
        }
        if (messageOpen)
        {
            scrollText();
            return;
        }
        if (mode == 3)
        {
            // In the tour any key snaps the camera to the current point; scriptPos - 2 indexes the
            // pair advanceScript last targeted.
            if (GameScreen.consumeAnyPressed())
            {
                centerOnTile(scriptPoints[scriptPos - 2], scriptPoints[scriptPos - 2 + 1], true);
            }
            return;
        }
        // Key 4096 confirms, whatever actionMode is.
        if (GameScreen.consumePressed(4096) && softKeyDelay == 0)
        {
            handleInput(4);
        }
        // While products run or a failure is shown, only the camera can move.
        if (actionMode != 0)
        {
            updateFreeCamera();
            return;
        }
        // The repeat delay throttles cursor movement and every key handled below.
        if (GameScreen.inRepeatDelay(false))
        {
            return;
        }
        // Mask 15 covers the four direction masks: 1 up, 2 down, 4 left and 8 right.
        if (GameScreen.keyDownPending(15))
        {
            if (currentTool == 2)
            {
                movePairCursor();
            } else
            {
                moveGridCursor();
            }
            centerOnCursor(false);
            refreshCursorAction();
            tabSwitchTime = 0L;
        }
        // These keys are exclusive, so at most one of them acts per call, in this priority.
        if (GameScreen.consumePressed(32))
        {
            handleInput(2);
        } else
        if (GameScreen.consumePressed(64))
        {
            handleInput(3);
        } else
        if (GameScreen.consumePressed(128))
        {
            handleInput(0);
        } else
        if (GameScreen.consumePressed(256))
        {
            handleInput(1);
        } else
        if (GameScreen.consumePressed(16))
        {
            useTool();
        } else
        if (GameScreen.consumePressed(512))
        {
            handleInput(5);
        } else
        if (GameScreen.consumePressed(1024))
        {
            handleInput(6);
        } else
        if (GameScreen.consumePressed(2048))
        {
            handleInput(7);
        }
        // A zero tabSwitchTime value means no recentring is pending.
        if (tabSwitchTime != 0L && System.currentTimeMillis() - tabSwitchTime > 400L)
        {
            centerOnCursor(false);
        }
    }

    private final void moveGridCursor()
    {
        if (integrityKey5 != GuardTable.keys[5])
        {
            return;
        }
        // Each axis stops at the bounds tested here, 3 to columns - 4 across and 3 to mapHeight -
        // 4 down. A horizontal and a vertical step can both happen in one call.
        cursorHidden = false;
        if (GameScreen.keyDownPending(4) && cursorCellX > 3)
        {
            cursorCellX--;
        } else
        if (GameScreen.keyDownPending(8) && cursorCellX < columns - 2 - 2)
        {
            cursorCellX++;
        }
        if (GameScreen.keyDownPending(1) && cursorCellY > 3)
        {
            cursorCellY--;
        } else
        if (GameScreen.keyDownPending(2) && cursorCellY < mapHeight - 2 - 2)
        {
            cursorCellY++;
        }
        // A machine's shape must also fit to the right and below, so the cursor is pulled back.
        if (currentTool == 5)
        {
            clampCursor();
        }
    }

    private final void clampCursor()
    {
        if (integrityKey7 != GuardTable.keys[7])
        {
            return;
        }
        int shapeWidth = machineWidth(selectedMachine, direction, false);
        int shapeHeight = machineHeight(selectedMachine, direction, false);
        // Keeps cursorCellX + shapeWidth <= columns - 3; for example, with columns 20 and shapeWidth 4, the
        // largest x is 13. The same rule applies vertically.
        if (cursorCellX + shapeWidth >= (columns - 1) - 2)
        {
            cursorCellX = ((columns - 1) - 2) - shapeWidth;
        }
        if (cursorCellY + shapeHeight >= (mapHeight - 1) - 2)
        {
            cursorCellY = ((mapHeight - 1) - 2) - shapeHeight;
        }
    }

    private final void useTool()
    {
        if (integrityKey3 != GuardTable.keys[3])
        {
            return;
        }
        // Blocked use: if the slot is empty, messageTimer shows the none-left text and blinks the
        // count for 10 updates.
        if (cursorAction == 2)
        {
            if (itemsLeft[selectedTab] == 0)
            {
                messageTimer = 10;
            }
            return;
        }
        // Pair counts are settled here. Removing at the base during a placement cancels it without
        // a refund. Removing a belt refunds slot 0, and removing a pair refunds the pair slot.
        // Placing charges only at stage 2, the call that creates the pair.
        if (currentTool == 2)
        {
            if (cursorAction == 1)
            {
                if (pairStage != 0 && cursorCellX == baseX && cursorCellY == baseY)
                {
                    pairStage = 0;
                    computeCursorAction();
                    return;
                }
                if (hasBelt(cursorCellY * columns + cursorCellX))
                {
                    itemsLeft[0]++;
                } else
                {
                    itemsLeft[selectedTab]++;
                }
            } else
            if (pairStage == 2)
            {
                itemsLeft[selectedTab]--;
            }
        } else
        if (currentTool != 4 && currentTool != 3)
        {
            itemsLeft[selectedTab] += cursorAction == 0 ? -1 : 1;
        }
        switch (currentTool)
        {
        case 0:
            useBeltTool();
            break;

        case 1:
            useSwitcherTool();
            break;

        case 2:
            usePairTool();
            break;

        case 3:
            rerouteBelt();
            break;

        case 4:
            removeAtCursor();
            break;

        case 5:
            useMachineTool();
            break;

        default:
            break;
        }
        // Any change can alter the flow, so it is traced again from the entry before the cursor
        // state is refreshed.
        retraceFlow();
        refreshCursorAction();
        // Computed last because pairStage and currentTool may have changed in the handlers above.
        cursorHidden = (currentTool != 2 || pairStage == 0) && currentTool != 3 && cursorAction != 0;
    }

    private final void removeAtCursor()
    {
        if (integrityKey5 != GuardTable.keys[5])
        {
            return;
        }
        int index = cursorCellY * columns + cursorCellX;
        // Removed pieces keep their cellDefs slot with type -1, so the type test skips them.
        for (int i = 0; i < cellDefs.size(); i++)
        {
            Cache piece = (Cache)cellDefs.elementAt(i);
            if (piece.type != -1 && piece.occupies(cursorCellX, cursorCellY))
            {
                if (piece.type == 1)
                {
                    // A type-1 piece is credited to the slot firstMachineTab + state[11].
                    itemsLeft[firstMachineTab + piece.state[11]]++;
                    removeMachine(piece);
                    return;
                }
                if (piece.type == 7 || piece.type == 8)
                {
                    // loadLevel creates at most one pair slot, so this loop credits one slot.
                    for (int j = 0; j < tabTools.length; j++)
                    {
                        if (tabTools[j] == 2)
                        {
                            itemsLeft[j]++;
                        }
                    }

                    removePair();
                    return;
                }
                if (piece.type == 6)
                {
                    for (int j = 0; j < tabTools.length; j++)
                    {
                        if (tabTools[j] == 1)
                        {
                            itemsLeft[j]++;
                        }
                    }

                    removeSwitcher(piece);
                }
                // Any other piece under the cursor, such as a gem, chain, entry or exit, ends the
                // call without a change.
                return;
            }
        }

        // No piece under the cursor: clear the cell itself.
        itemsLeft[0]++;
        clearCell(index);
    }

    private final void useBeltTool()
    {
        if (integrityKey4 != GuardTable.keys[4])
        {
            return;
        }
        int index = cursorCellY * columns + cursorCellX;
        if (hasCellOfType(index, 7) || hasCellOfType(index, 8))
        {
            // Only the first slot in state 2 is credited here, whereas removeAtCursor credits every
            // state-2 slot.
            for (int i = 0; i < tabTools.length; i++)
            {
                if (tabTools[i] == 2)
                {
                    itemsLeft[i]++;
                    break;
                }
            }

            removePair();
        } else
        if (cellFlags[index] != 0)
        {
            clearCell(index);
        } else
        {
            // Empty cell: recalcCell builds a belt by joining up to two neighbours. Text 137 is
            // shown the first time tutorialSeen is false.
            recalcCell(index);
            if (!GameScreen.tutorialSeen)
            {
                GameScreen.tutorialSeen = true;
                showMessage(GameScreen.texts[137], 2, 0, true);
            }
        }
    }

    public final void clearCell(int i)
    {
        if (integrityKey0 != GuardTable.keys[0])
        {
            return;
        }
        // Clears cell i, then revisits each of its four neighbours. A tile item whose type bits
        // point back at i is recalculated. A type-7 cell whose tile type is exactly the direction
        // back to i is re-linked through relinkCell.
        cellFlags[i] = 0;
        cellRotations[i] = -1;
        // Up neighbour: a belt is rebuilt only if it had a bit pointing down at i. A type-7 near
        // end whose bits are exactly down is relinked with dir 1. The other three sides follow the
        // same pattern.
        if (hasBelt(i - columns))
        {
            if ((getDirectionBits(i - columns) & 4) != 0)
            {
                recalcCell(i - columns);
            }
        } else
        if (hasCellOfType(i - columns, 7) && getDirectionBits(i - columns) == 4)
        {
            relinkCell((byte)1, i - columns);
        }
        if (hasBelt(i + columns))
        {
            if ((getDirectionBits(i + columns) & 1) != 0)
            {
                recalcCell(i + columns);
            }
        } else
        if (hasCellOfType(i + columns, 7) && getDirectionBits(i + columns) == 1)
        {
            relinkCell((byte)4, i + columns);
        }
        if (hasBelt(i - 1))
        {
            if ((getDirectionBits(i - 1) & 2) != 0)
            {
                recalcCell(i - 1);
            }
        } else
        if (hasCellOfType(i - 1, 7) && getDirectionBits(i - 1) == 2)
        {
            relinkCell((byte)8, i - 1);
        }
        if (hasBelt(i + 1))
        {
            if ((getDirectionBits(i + 1) & 8) != 0)
            {
                recalcCell(i + 1);
            }
        } else
        if (hasCellOfType(i + 1, 7) && getDirectionBits(i + 1) == 8)
        {
            relinkCell((byte)2, i + 1);
        }
    }

    /**
     * Re-links a type-7 neighbour of a cleared cell; dir is the direction travelled from the
     * cleared cell to i. It first marks i unconnected (0x10), then tries the other three
     * directions, never the reverse of dir, stopping at the first that connects.
     */
    private final void relinkCell(byte dir, int i)
    {
        if (integrityKey0 != GuardTable.keys[0])
        {
            return;
        }
        cellFlags[i] = 0x10;
        if (dir == 1)
        {
            // The call order sets priority: for dir 1, straight on comes first, then 8, then 2.
            // If none connects, the cell stays at 0x10.
            if (tryConnect((byte)1, i) || tryConnect((byte)8, i))
            {
                return;
            }
            if (tryConnect((byte)2, i))
            {
                return;
            }
        } else
        if (dir == 4)
        {
            if (tryConnect((byte)4, i) || tryConnect((byte)8, i))
            {
                return;
            }
            if (tryConnect((byte)2, i))
            {
                return;
            }
        } else
        if (dir == 8)
        {
            if (tryConnect((byte)1, i) || tryConnect((byte)4, i))
            {
                return;
            }
            if (tryConnect((byte)8, i))
            {
                return;
            }
        } else
        if (dir == 2)
        {
            if (tryConnect((byte)1, i) || tryConnect((byte)4, i))
            {
                return;
            }
            if (tryConnect((byte)2, i))
            {
                return;
            }
        }
    }

    private final boolean tryConnect(byte dir, int origin)
    {
        if (integrityKey7 != GuardTable.keys[7])
        {
            return false;
        }
        int neighbor = neighborIndex(dir, origin);
        // The neighbour qualifies only when its bits are exactly dir, an end pointing away from
        // origin. It then becomes the straight piece of that axis; dir 1 with bits 1 above gives
        // 5.
        if (getDirectionBits(neighbor) == dir)
        {
            cellFlags[neighbor] = axisBits(dir);
            // Chained assignment: the origin cell's flag and its piece's state[0] both record the
            // direction taken, while the neighbour's flag gets the cost of that direction.
            getCell(origin).state[0] = cellFlags[origin] = dir;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Single-bit direction to the adjacent index: 1 and 4 move a row, 8 and 2 a column. The result
     * is not range-checked.
     */
    public final int neighborIndex(int dir, int i)
    {
        if (integrityKey0 != GuardTable.keys[0])
        {
            return 0;
        }
        if (dir == 1)
        {
            return i - columns;
        }
        if (dir == 4)
        {
            return i + columns;
        }
        if (dir == 8)
        {
            return i - 1;
        }
        if (dir == 2)
        {
            return i + 1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Straight bits for the axis of dir: 5 for up-down and 10 for left-right.
     */
    public final byte axisBits(int dir)
    {
        if (integrityKey0 != GuardTable.keys[0])
        {
            return 0;
        }
        if (dir == 1 || dir == 4)
        {
            return 5;
        }
        if (dir == 8 || dir == 2)
        {
            return 10;
        } else
        {
            return 0;
        }
    }

    public final void recalcCell(int i)
    {
        if (integrityKey2 != GuardTable.keys[2])
        {
            return;
        }
        // Rebuilt from nothing: old bits and shape are cleared first, so the joins depend only on
        // the neighbours as they are now.
        cellFlags[i] = 0;
        cellRotations[i] = -1;
        int linked = 0;
        // A cell that belongs to a piece first joins the linked cells the piece covers, and those
        // joins count toward the limit of two.
        if (cellIndex[i] != -1)
        {
            linked = 0 + linkNeighbors(i);
        }
        // joinState is shared scratch state for the four connectNeighbor calls. Element 0 starts from the
        // link count.
        int joinState[] = {
            linked, -2
        };
        // Try all four directions, starting from a rotating offset.
        for (int j = 0; j < 4; j++)
        {
            // startDirIndex is a field, so the starting direction advances across calls, not only within
            // this loop.
            connectNeighbor(dirBits[startDirIndex], i, joinState);
            if (++startDirIndex == 4)
            {
                startDirIndex = 0;
            }
        }

        // Without any join the cell keeps the 0x10 marker, drawn as frame 2. A cell between two
        // joinable belts on the left and right ends with bits 10, also frame 2.
        if (cellFlags[i] == 0)
        {
            cellFlags[i] = 0x10;
        }
        cellRotations[i] = shapeForBits(cellFlags[i]);
    }



    // Direction bits: 1 up, 2 right, 4 down, 8 left.
    // Tries to join the cell next to cell in direction dir; joinState holds the join count and the last joined piece index.
    private final void connectNeighbor(final int dir, final int cell, final int[] joinState) 
    {    
        if (Board.integrityKey2 != GuardTable.keys[2]) {
            return;
        }
        // joinState[0] counts joins, capped at two. joinState[1] holds the cellDefs index of the last
        // joined piece, so the same piece is not joined twice in a row.
        int joinCount = joinState[0];
        int lastJoined = joinState[1];

        if (dir == 8) 
        {
               if (joinCount < 2) 
               {
                        final int neighbor = cell - 1;
                    int openSides = 0;
                    // The left neighbour must have open sides, must not already be linked to cell
                    // and must not be the piece just joined. touchesForeign must be false for it,
                    // and a kind-8 piece there must have tile type 2, the side facing cell.
                    if ((openSides = this.openDirections(neighbor)) != 0 && !this.areLinked(cell, neighbor) && lastJoined != this.cellIndex[neighbor] && !this.touchesForeign(neighbor) && !this.hasConflictingKind(neighbor, 2)) 
                    {
                        // A kind-7 neighbour is reset to the single bit pointing back at cell.
                        if (this.hasCellOfType(neighbor, 7)) 
                        {
                            this.cellFlags[neighbor] = 2;
                        } 
                        else 
                        {
                            // When the neighbour has no opening toward cell, one of its other bits
                            // is cleared first, checked in the order up, down, left.
                            if ((openSides & 2) == 0) 
                            {
                                if ((openSides & 1) != 0) {
                                    this.cellFlags[neighbor] &= 0xFFFFFFFE;
                                } 
                                else if ((openSides & 0x4) != 0x0) {
                                    this.cellFlags[neighbor] &= 0xFFFFFFFB;
                                } 
                                else if ((openSides & 0x8) != 0x0) {
                                    this.cellFlags[neighbor] &= 0xFFFFFFF7;
                                }
                            }

                            // A neighbour left with only the 0x10 marker is reset to 0, so the
                            // back bit below becomes its only join bit.
                            if (this.cellFlags[neighbor] == 16) {
                                this.cellFlags[neighbor] = 0;
                            }
                        }

                        // The join counts even when the neighbour has no shape, such as a linked
                        // piece cell, and so gets no back bit.
                        this.cellFlags[cell] |= 0x8;
                        
                        // Only a neighbour with a rotation gets the back bit. Its piece, if any,
                        // is relinked and becomes the last joined one, and then shapeForBits
                        // recomputes the rotation from the updated bits.
                        if (this.cellRotations[neighbor] != -1) {
                            this.cellFlags[neighbor] |= 2;
                            if (this.cellIndex[neighbor] != -1) {
                                this.linkNeighbors(neighbor);
                                lastJoined = this.cellIndex[neighbor];
                            }
                            this.cellRotations[neighbor] = this.shapeForBits(this.cellFlags[neighbor]);
                        }
                        
                        ++joinCount;
                    }
               }
        } 
        else if (dir == 2) 
        {
               // Same as the left case, mirrored: neighbour cell + 1, back bit 8.
               if (joinCount < 2) {
                      final int neighbor = cell + 1;
                      int openSides;
                      if ((openSides = this.openDirections(neighbor)) != 0 && !this.areLinked(cell, neighbor) && lastJoined != this.cellIndex[neighbor] && !this.touchesForeign(neighbor) && !this.hasConflictingKind(neighbor, 0x8)) {
                             if (this.hasCellOfType(neighbor, 7)) {
                                    this.cellFlags[neighbor] = 0x8;
                             }
                             else {
                                    if ((openSides & 0x8) == 0x0) {
                                           if ((openSides & 1) != 0x0) {
                                                  this.cellFlags[neighbor] &= 0xFFFFFFFE;
                                           }
                                           else if ((openSides & 0x4) != 0x0) {
                                                  this.cellFlags[neighbor] &= 0xFFFFFFFB;
                                           }
                                           else if ((openSides & 2) != 0x0) {
                                                  this.cellFlags[neighbor] &= 0xFFFFFFFD;
                                           }
                                    }
                                    if (this.cellFlags[neighbor] == 16) {
                                           this.cellFlags[neighbor] = 0;
                                    }
                             }
                             this.cellFlags[cell] |= 2;
                             if (this.cellRotations[neighbor] != -1) {
                                    this.cellFlags[neighbor] |= 0x8;
                                    if (this.cellIndex[neighbor] != -1) {
                                           this.linkNeighbors(neighbor);
                                           lastJoined = this.cellIndex[neighbor];
                                    }
                                    this.cellRotations[neighbor] = this.shapeForBits(this.cellFlags[neighbor]);
                             }
                             ++joinCount;
                      }
               }
        }
        else if (dir == 1) {
            if (joinCount < 2) {
                final int neighbor = cell - this.columns;
                int openSides;
                if ((openSides = this.openDirections(neighbor)) != 0 && !this.areLinked(cell, neighbor) && lastJoined != this.cellIndex[neighbor] && !this.touchesForeign(neighbor) && !this.hasConflictingKind(neighbor, 0x4)) {
                    if (this.hasCellOfType(neighbor, 7)) {
                        this.cellFlags[neighbor] = 0x4;
                    }
                    else {
                        if ((openSides & 0x4) == 0x0) {
                            if ((openSides & 0x8) != 0x0) {
                                this.cellFlags[neighbor] &= 0xFFFFFFF7;
                            }
                            else if ((openSides & 2) != 0x0) {
                                this.cellFlags[neighbor] &= 0xFFFFFFFD;
                            }
                            else if ((openSides & 1) != 0x0) {
                                this.cellFlags[neighbor] &= 0xFFFFFFFE;
                            }
                        }
                        if (this.cellFlags[neighbor] == 16) {
                            this.cellFlags[neighbor] = 0;
                        }
                    }
                    this.cellFlags[cell] |= 1;
                    if (this.cellRotations[neighbor] != -1) {
                        if (this.cellIndex[neighbor] != -1) {
                            this.linkNeighbors(neighbor);
                            lastJoined = this.cellIndex[neighbor];
                        }
                        this.cellFlags[neighbor] |= 0x4;
                        this.cellRotations[neighbor] = this.shapeForBits(this.cellFlags[neighbor]);
                    }
                    ++joinCount;
                }
            }
        }
        else if (dir == 4 && joinCount < 2) {
            final int neighbor = cell + this.columns;
            int openSides;
            if ((openSides = this.openDirections(neighbor)) != 0 && !this.areLinked(cell, neighbor) && lastJoined != this.cellIndex[neighbor] && !this.touchesForeign(neighbor) && !this.hasConflictingKind(neighbor, 0x1)) {
                if (this.hasCellOfType(neighbor, 7)) {
                    this.cellFlags[neighbor] = 0x1;
                }
                else {
                    if ((openSides & 1) == 0x0) {
                        if ((openSides & 0x8) != 0x0) {
                            this.cellFlags[neighbor] &= 0xFFFFFFF7;
                        }
                        else if ((openSides & 2) != 0x0) {
                            this.cellFlags[neighbor] &= 0xFFFFFFFD;
                        }
                        else if ((openSides & 0x4) != 0x0) {
                            this.cellFlags[neighbor] &= 0xFFFFFFFB;
                        }
                    }
                    if (this.cellFlags[neighbor] == 16) {
                        this.cellFlags[neighbor] = 0;
                    }
                }
                this.cellFlags[cell] |= 0x4;
                if (this.cellRotations[neighbor] != -1) {
                    this.cellFlags[neighbor] |= 1;
                    if (this.cellIndex[neighbor] != -1) {
                        this.linkNeighbors(neighbor);
                        lastJoined = this.cellIndex[neighbor];
                    }
                    this.cellRotations[neighbor] = this.shapeForBits(this.cellFlags[neighbor]);
                }
                ++joinCount;
            }
        }
        // Written back so the next connectNeighbor call of the same recalcCell sees the new count
        // and last piece.
        joinState[0] = joinCount;
        joinState[1] = lastJoined;
    }

    /**
     * openDirections returns 0 for a cell when this is true: a type-8 far end whose single exit
     * already meets a belt, or a type-7 near end that a belt or a far end already points into.
     */
    private final boolean touchesForeign(final int cell) {
        if (Board.integrityKey5 != GuardTable.keys[5]) {
            return false;
        }
        final int upCell = cell - this.columns;
        final int downCell = cell + this.columns;
        final int leftCell = cell - 1;
        final int rightCell = cell + 1;
        if (this.hasCellOfType(cell, 8)) {
            final byte type;
            // Tile type 2 faces right, so the right neighbour rightCell is checked; the other three
            // follow the same mapping.
            if ((type = this.getDirectionBits(cell)) == 2 && this.hasBelt(rightCell)) {
                return true;
            }
            if (type == 8 && this.hasBelt(leftCell)) {
                return true;
            }
            if (type == 1 && this.hasBelt(upCell)) {
                return true;
            }
            if (type == 4 && this.hasBelt(downCell)) {
                return true;
            }
        }
        else if (this.hasCellOfType(cell, 7)) {
            // For kind 7 the test is reversed: the neighbour's bit must face cell, e.g. the right
            // neighbour needs its left bit 8.
            if (this.hasBelt(cell + 1) && (this.getDirectionBits(rightCell) & 0x8) != 0x0) {
                return true;
            }
            if (this.hasBelt(cell - 1) && (this.getDirectionBits(leftCell) & 0x2) != 0x0) {
                return true;
            }
            if (this.hasBelt(cell + this.columns) && (this.getDirectionBits(downCell) & 1) != 0x0) {
                return true;
            }
            if (this.hasBelt(cell - this.columns) && (this.getDirectionBits(upCell) & 0x4) != 0x0) {
                return true;
            }
            if (this.hasCellOfType(upCell, 8) && this.getDirectionBits(upCell) == 4) {
                return true;
            }
            if (this.hasCellOfType(downCell, 8) && this.getDirectionBits(downCell) == 1) {
                return true;
            }
            if (this.hasCellOfType(leftCell, 8) && this.getDirectionBits(leftCell) == 2) {
                return true;
            }
            if (this.hasCellOfType(rightCell, 8) && this.getDirectionBits(rightCell) == 8) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True only when the cell holds a kind-8 piece whose tile type differs from dir.
     */
    private final boolean hasConflictingKind(final int cell, final int dir) {
        if (Board.integrityKey4 != GuardTable.keys[4]) {
            return false;
        }
        if (this.hasCellOfType(cell, 8)) {
            if (dir != this.getDirectionBits(cell)) {
                return true;
            }
        }
        return false;
    }
    
    public final boolean isLinked(final int cell) {
        if (Board.integrityKey1 != GuardTable.keys[1]) {
            return false;
        }
        // Tests only 0x40; there is no range check, so cell must lie on the grid.
        if ((this.cellFlags[cell] & 0x40) != 0x0) {
            return true;
        }
        return false;
    }
    
    /**
     * Adds a direction bit to the cell for each linked neighbour whose position the piece at cell
     * accepts, and returns the count, including bits already set. cellIndex[cell] must not be -1,
     * since it indexes cellDefs.
     */
    public final int linkNeighbors(final int cell) {
        if (Board.integrityKey7 != GuardTable.keys[7]) {
            return 0;
        }
        int linkCount = 0;
        final byte objectIndex = this.cellIndex[cell];
        final Cache cache = (Cache)this.cellDefs.elementAt(objectIndex);
        // x and y come from the index; occupies decides whether the piece reaches each linked
        // neighbour.
        final int x = cell % this.columns;
        final int y = cell / this.columns;
        if (this.isLinked(cell - this.columns)) {
            if (cache.occupies(x, y - 1)) {
                this.cellFlags[cell] |= 1;
                ++linkCount;
            }
        }
        if (this.isLinked(cell + this.columns)) {
            if (cache.occupies(x, y + 1)) {
                this.cellFlags[cell] |= 0x4;
                ++linkCount;
            }
        }
        if (this.isLinked(cell - 1)) {
            if (cache.occupies(x - 1, y)) {
                this.cellFlags[cell] |= 0x8;
                ++linkCount;
            }
        }
        if (this.isLinked(cell + 1)) {
            if (cache.occupies(x + 1, y)) {
                this.cellFlags[cell] |= 2;
                ++linkCount;
            }
        }
        return linkCount;
    }
    
    /**
     * Returns the direction bits through which the cell can still be extended, or 0 when
     * touchesForeign is true. cell needs a neighbour on every side: the ±1 and ±columns lookups are
     * not range-checked, and ±1 on an edge column reaches the adjacent row.
     */
    public final int openDirections(final int cell) {
            if (Board.integrityKey1 != GuardTable.keys[1]) {
                return 0;
            }
            if (this.touchesForeign(cell)) {
                return 0;
            }
            int openSides = 0;
            final byte cellBits = this.cellFlags[cell];
            final int x = cell % this.columns;
            final int y = cell / this.columns;
            // Down is open when the cell is a single up end (straight on), already has a down bit,
            // or is isolated. The cell below must not already point up, and a piece here must not
            // already cover a linked cell below. Bits 5 open up and down only.
            if (cellBits == 1 || (cellBits & 0x4) != 0x0 || cellBits == 16) {
                final int neighbor = cell + this.columns;
                if ((this.cellFlags[neighbor] & 1) == 0x0 && (this.cellIndex[cell] == -1 || !this.isLinked(neighbor) || !this.pieceOccupies(cell, x, y + 1))) {
                    openSides |= 0x4;
                }
            }
            if (cellBits == 4 || (cellBits & 1) != 0x0 || cellBits == 16) {
                final int neighbor = cell - this.columns;
                if ((this.cellFlags[neighbor] & 0x4) == 0x0 && (this.cellIndex[cell] == -1 || !this.isLinked(neighbor) || !this.pieceOccupies(cell, x, y - 1))) {
                    openSides |= 1;
                }
            }
            if (cellBits == 8 || (cellBits & 2) != 0x0 || cellBits == 16) {
                final int neighbor = cell + 1;
                if ((this.cellFlags[neighbor] & 8) == 0x0 && (this.cellIndex[cell] == -1 || !this.isLinked(neighbor) || !this.pieceOccupies(cell, x + 1, y))) {
                    openSides |= 2;
                }
            }
            if (cellBits == 2 || (cellBits & 0x8) != 0x0 || cellBits == 16) {
                final int neighbor = cell - 1;
                if ((this.cellFlags[neighbor] & 2) == 0x0 && (this.cellIndex[cell] == -1 || !this.isLinked(neighbor) || !this.pieceOccupies(cell, x - 1, y))) {
                    openSides |= 0x8;
                }
            }
            return openSides;
    }
    
    /**
     * Steps startDirIndex through 0..3, re-propagating the cursor cell each time, until its flags differ
     * from their starting value. After four tries without a change, startDirIndex is back where it began.
     */
    private final void rerouteBelt() {
        if (Board.integrityKey2 != GuardTable.keys[2]) {
            return;
        }
        final int cell = this.cursorCellY * this.columns + this.cursorCellX;
        final byte startFlags = this.cellFlags[cell];
        for (int i = 0; i < 4; ++i) {
            if (++this.startDirIndex == 4) {
                this.startDirIndex = 0;
            }
            // clearCell and then recalcCell redo the joins from the new startDirIndex, so an end
            // may pick another neighbour.
            this.clearCell(cell);
            this.recalcCell(cell);
            if (this.cellFlags[cell] != startFlags) {
                return;
            }
        }
    }
    
    private final void retraceFlow() {
            if (Board.integrityKey2 != GuardTable.keys[2]) {
                return;
            }
            this.failureId = -1;
            this.exitReached = false;
            this.branchCount = 0;
            // state[4], state[7] and flags[1] are the per-trace markers passThroughPiece reads and sets,
            // so they start each trace at zero.
            for (int i = 0; i < Board.switchers.size(); ++i) {
                ((Cache)Board.switchers.elementAt(i)).state[4] = 0;
            }
            for (int j = 0; j < Board.machines.size(); ++j) {
                ((Cache)Board.machines.elementAt(j)).state[7] = 0;
            }
            // Each near end records the one neighbour side whose bits point into it, or 0 when
            // none or several do. With only the cell above holding bit 4, state[0] becomes 1.
            for (int k = 0; k < Board.pairNearEnds.size(); ++k) {
                final Cache cache = (Cache)Board.pairNearEnds.elementAt(k);
                final int cell = cache.cellIndex();
                int inwardCount = 0;
                if ((this.cellFlags[cell - this.columns] & 0x4) != 0x0) {
                    cache.state[0] = 1;
                    ++inwardCount;
                }
                if ((this.cellFlags[cell + this.columns] & 1) != 0x0) {
                    cache.state[0] = 4;
                    ++inwardCount;
                }
                if ((this.cellFlags[cell - 1] & 0x2) != 0x0) {
                    cache.state[0] = 8;
                    ++inwardCount;
                }
                if ((this.cellFlags[cell + 1] & 0x8) != 0x0) {
                    cache.state[0] = 2;
                    ++inwardCount;
                }
                if (inwardCount == 0 || inwardCount > 1) {
                    cache.state[0] = 0;
                }
                cache.flags[1] = false;
            }
            // Mark bits from the last trace are stripped; -1 is skipped so empty cells stay -1.
            for (int l = 0; l < this.cellRotations.length; ++l) {
                if (this.cellRotations[l] != -1) {
                    this.cellRotations[l] &= 0xF;
                }
            }
            // The main path starts with branch number 0.
            this.tracePath(this.entryPiece.cellX, this.entryPiece.cellY, this.entryDirection, this.branchCount);
    }
    
    // Follows the flow from a cell in the given direction, marking every cell it passes.

    private final void tracePath(final int fromX, final int fromY, final byte fromDir, final int branch) {
        if (Board.integrityKey3 != GuardTable.keys[3]) {
            return;
        }
        byte flowDir = fromDir;
        int flowX = fromX;
        int flowY = fromY;
        // Each pass marks the current cell, steps one cell in direction flowDir, and lets the piece
        // or tile there choose the next direction. A direction other than 1, 2, 4 or 8, or a 0
        // from nextDirection, ends the trace.
        do {
            // The cell being left is marked with the direction of travel before each step.
            this.markCell(flowDir, flowY * this.columns + flowX);
            if (flowDir == 1) {
                --flowY;
            }
            else if (flowDir == 4) {
                ++flowY;
            }
            else if (flowDir == 8) {
                --flowX;
            }
            else {
                if (flowDir != 2) {
                    break;
                }
                ++flowX;
            }
            final int nextCell = flowY * this.columns + flowX;
            Cache cache;
            // A cell with a piece hands over to passThroughPiece, which can move the flow
            // elsewhere or end it.
            if ((cache = this.getCell(nextCell)) != null) {
                int[] next;
                if ((next = this.passThroughPiece(cache, flowX, flowY, flowDir, branch)) == null) {
                    break;
                }
                flowX = next[0];
                flowY = next[1];
                flowDir = (byte)next[2];
            }
            else {
                // A cell with no bits ends the flow without being marked.
                if (this.getDirectionBits(nextCell) == 0) {
                    break;
                }
                final byte tileType;
                // A single end pointing back at the flow is the last cell: it is marked and the
                // walk stops. Moving right (2) into bits 8 is such a case.
                if ((tileType = this.getDirectionBits(nextCell)) == this.oppositeDirection(flowDir)) {
                    this.markCell(flowDir, nextCell);
                    break;
                }
                flowDir = nextDirection(flowDir, tileType);
            }
        } while (flowDir != 0);
    }
    
    // Passes the flow through a placed piece; returns the next x, y and direction, or null where the flow stops here.
    private final int[] passThroughPiece(final Cache cache, int flowX, int flowY, int flowDir, final int branch) {
        if (Board.integrityKey2 != GuardTable.keys[2]) {
            return null;
        }
        final int cell = flowY * this.columns + flowX;
        switch (cache.type) {
            // state[0] and state[1] hold the first connector cell, set in useMachineTool, so
            // state[6] is 0 when the flow entered there and 1 at the other connector. state[7] 1
            // marks the machine as reached in this trace.
            case 1: {
                this.markCell(flowDir, cell);
                cache.state[6] = (byte)((cache.state[0] == flowX && cache.state[1] == flowY) ? 0 : 1);
                cache.state[7] = 1;
                // The flow continues from the behind cell, heading facingDir and turned by that
                // cell's bits.
                final int nextX = cache.behindX();
                final int nextCell = (flowY = cache.behindY()) * this.columns + (flowX = nextX);
                // The flow resumes at (behindX, behindY) heading facingDir. It ends there with
                // direction 0 when that cell's tile equals oppositeDirection of its type.
                if (cache.facingDir() == this.oppositeDirection(this.getDirectionBits(nextCell))) {
                    flowDir = 0;
                    break;
                }
                flowDir = nextDirection(cache.facingDir(), this.getDirectionBits(nextCell));
                break;
            }
            // Gems and chains: both the arriving cell and the piece's own cell are marked.
            // state[1] is kept when the flow arrives at the forward cell, and replaced by 1 -
            // state[1] when it arrives from the other side.
            case 3: 
            case 4: {
                this.markCell(flowDir, cell);
                this.markCell(flowDir, cache.cellIndex());
                cache.state[1] = (byte)((cache.forwardX() == flowX && cache.forwardY() == flowY) ? cache.state[1] : (1 - cache.state[1]));
                final int nextX2 = cache.behindX();
                final int nextCell = (flowY = cache.behindY()) * this.columns + (flowX = nextX2);
                flowDir = nextDirection(cache.facingDir(), this.getDirectionBits(nextCell));
                break;
            }
            case 6: {
                // state[4] is 1 after a split and 2 after a pass-through; retraceFlow clears it. A
                // later arrival after a pass-through stops the flow, and one after a split
                // continues in the same direction.
                final byte orientation = cache.state[0];
                if (cache.state[4] == 2) {
                    this.markCell(flowDir, cell);
                    return null;
                }
                if (cache.state[4] == 1) {
                    break;
                }
                final int x = cache.cellX;
                final int y = cache.cellY;
                // The orientation picks the entry that splits the flow: orientation 0 needs entry from row
                // y+1, orientation 1 from column x-1, orientation 2 from row y-1, orientation 3 from column x+1.
                if ((orientation == 0 && flowY == y + 1) || (orientation == 1 && flowX == x - 1) || (orientation == 2 && flowY == y - 1) || (orientation == 3 && flowX == x + 1)) {
                    this.markCell(flowDir, cell);
                    this.markCell(-1, cache.cellIndex());
                    cache.state[4] = 1;
                    // The branches start on either side of the next cell along the entry
                    // direction. For orientation 1 or 3 they head up (1) and down (4); for orientation 0 or 2 they
                    // head left (8) and right (2). Each branch gets its own branchCount value,
                    // and this trace stops.
                    if (orientation != 0 && orientation != 2) {
                        final int branchX = flowX + ((orientation == 1) ? 1 : -1);
                        this.tracePath(branchX, flowY - 1, nextDirection((byte)1, this.getDirectionBits((flowY - 1) * this.columns + branchX)), ++this.branchCount);
                        this.tracePath(branchX, flowY + 1, nextDirection((byte)4, this.getDirectionBits((flowY + 1) * this.columns + branchX)), ++this.branchCount);
                    }
                    else {
                        final int branchY = flowY + ((orientation == 0) ? -1 : 1);
                        this.tracePath(flowX - 1, branchY, nextDirection((byte)8, this.getDirectionBits(branchY * this.columns + (flowX - 1))), ++this.branchCount);
                        this.tracePath(flowX + 1, branchY, nextDirection((byte)2, this.getDirectionBits(branchY * this.columns + (flowX + 1))), ++this.branchCount);
                    }
                    return null;
                }
                // Any other entry passes through once. The flow leaves from the piece's own
                // position on the side set by orientation (0 down, 1 left, 2 up, 3 right), turned by the
                // tile there.
                cache.state[4] = 2;
                flowX = cache.cellX;
                flowY = cache.cellY;
                byte outDir;
                if (orientation == 0) {
                    outDir = 4;
                    ++flowY;
                }
                else if (orientation == 1) {
                    outDir = 8;
                    --flowX;
                }
                else if (orientation == 2) {
                    outDir = 1;
                    --flowY;
                }
                else {
                    outDir = 2;
                    ++flowX;
                }
                this.markCell(0, cache.cellIndex());
                this.markCell(flowDir, cell);
                final int nextCell = flowY * this.columns + flowX;
                this.markCell(flowDir, nextCell);
                flowDir = nextDirection(outDir, this.getDirectionBits(nextCell));
                break;
            }
            case 7: {
                // flags[1] allows the jump to the linked piece only once per trace, and a second
                // arrival stops the flow; retraceFlow clears it.
                if (cache.flags[1]) {
                    return null;
                }
                cache.flags[1] = true;
                // Jumps to the linked far end and takes its bits as the direction, so tracePath
                // then marks that cell and leaves through pairExitDir.
                flowX = cache.links[0].cellX;
                flowY = cache.links[0].cellY;
                flowDir = this.getDirectionBits(flowY * this.columns + flowX);
                break;
            }
            // A flow arriving directly at a far end stops there.
            case 8: {
                return null;
            }
            case 9: {
                this.markCell(flowDir, cell);
                // The next direction is built from this.entryDirection, not from the incoming direction.
                flowDir = nextDirection(this.entryDirection, this.getDirectionBits(cell));
                break;
            }
            case 10: {
                // Sets exitReached, shows text 138 on the first such arrival and 139 on the second,
                // then stops the flow.
                this.exitReached = true;
                this.markCell(flowDir, cell);
                if (!GameScreen.bonusSeen) {
                    GameScreen.bonusSeen = true;
                    showMessage(GameScreen.texts[138], 2, 0, true);
                }
                else if (!GameScreen.hintSeen) {
                    GameScreen.hintSeen = true;
                    showMessage(GameScreen.texts[139], 2, 0, true);
                }
                return null;
            }
            // Any other type passes the position and direction back unchanged.
            default:
                break;
        }
        return new int[] { flowX, flowY, flowDir };
    }
    
    
    /**
     * Tags the cell as reached (0x10), and also as reached in direction dir (0x20) when
     * directionTable maps its rotation to dir. Cells with rotation -1 are left alone.
     */
    private final void markCell(final int dir, final int cell) {
        if (Board.integrityKey4 != GuardTable.keys[4]) {
            return;
        }
        if (this.cellRotations[cell] == -1) {
            return;
        }
        // The old mark bits are dropped first, so a cell reached twice in one trace keeps only the
        // latest direction test.
        this.cellRotations[cell] &= 0xF;
        if (Board.directionTable[this.cellRotations[cell]] == dir) {
            this.cellRotations[cell] |= 0x20;
        }
        this.cellRotations[cell] |= 0x10;
    }
    
    // Direction in which the flow leaves tile tileType when it enters moving in direction inDir; 0 where the tile does not take it.
    
    public static final byte nextDirection(final byte inDir, final byte tileType) {
        if (Board.integrityKey0 != GuardTable.keys[0]) {
            return 0;
        }
        byte outDir;
        // Straight tiles 5 (up and down) and 10 (left and right) pass the flow along their own
        // axis; a flow across them is stopped by the checks below.
        if ((tileType == 10 && (inDir == 2 || inDir == 8)) || (tileType == 5 && (inDir == 1 || inDir == 4))) {
            outDir = inDir;
        }
        else if (inDir == 4 && tileType == 9) {
            outDir = 8;
        }
        else if (inDir == 2 && tileType == 9) {
            outDir = 1;
        }
        else if (inDir == 4 && tileType == 3) {
            outDir = 2;
        }
        else if (inDir == 8 && tileType == 3) {
            outDir = 1;
        }
        else if (inDir == 1 && tileType == 12) {
            outDir = 8;
        }
        else if (inDir == 2 && tileType == 12) {
            outDir = 4;
        }
        else if (inDir == 1 && tileType == 6) {
            outDir = 2;
        }
        else if (inDir == 8 && tileType == 6) {
            outDir = 4;
        }
        else if ((inDir == 1 && tileType == 4) || (inDir == 4 && tileType == 1) || (inDir == 8 && tileType == 2) || (inDir == 2 && tileType == 8)) {
            outDir = inDir;
        }
        else {
            if (inDir == 1 && (tileType == 3 || tileType == 9 || tileType == 10 || tileType == 2 || tileType == 8)) {
                return 0;
            }
            if (inDir == 4 && (tileType == 6 || tileType == 12 || tileType == 10 || tileType == 2 || tileType == 8)) {
                return 0;
            }
            if (inDir == 8 && (tileType == 12 || tileType == 9 || tileType == 5 || tileType == 1 || tileType == 4)) {
                return 0;
            }
            if (inDir == 2 && (tileType == 6 || tileType == 3 || tileType == 5 || tileType == 1 || tileType == 4)) {
                return 0;
            }
            outDir = tileType;
        }
        return outDir;
    }
    
    // Places a linked pair of pieces (kinds 7 and 8) at the cursor over several calls.

    private void usePairTool() {
        if (Board.integrityKey4 != GuardTable.keys[4]) {
            return;
        }
        // With cursorAction 1 no pair is placed: the cursor cell is re-propagated, or removePair runs
        // when it has no tile item.
        if (this.cursorAction == 1) {
            int cell;
            if (this.hasBelt(cell = this.cursorCellY * this.columns + this.cursorCellX)) {
                this.clearCell(cell);
            }
            else {
                this.removePair();
            }
            return;
        }
        // Each call advances one pairStage, 0 to 1 to 2 and back to 0; pairStage 2 places the pair.
        if (this.pairStage == 0) {
            this.baseX = this.cursorCellX;
            this.baseY = this.cursorCellY;
            this.pairDistance = 2;
            // The second piece goes two rows above the base. Near the top the length shrinks by
            // the overshoot, e.g. base row 1 gives cursorCellY -1 and pairDistance 1.
            this.cursorCellY -= 2;
            if (this.cursorCellY < 0) {
                this.pairDistance += this.cursorCellY;
            }
            this.direction = 0;
            this.pairStage = 1;
            this.centerOnCursor(false);
            return;
        }
        // Stage 1 to 2 fixes the far end's position. The first exit side comes from pairExitDirs,
        // and movePairCursor changes it.
        if (this.pairStage == 1) {
            this.pairExitDir = Board.pairExitDirs[this.direction];
            this.pairStage = 2;
            return;
        }
        // Stage 2 creates both ends, links each to the other and writes them into the grid.
        if (this.pairStage == 2) {
            final Cache first = new Cache(7);
            first.setCellPosition(this.baseX, this.baseY);
            final Cache second;
            (second = new Cache(8)).setCellPosition(this.cursorCellX, this.cursorCellY);
            first.links[0] = second;
            second.links[0] = first;
            final int firstIndex = first.cellIndex();
            // Set before addObject, so it equals the slot the near end takes.
            this.cellIndex[firstIndex] = (byte)this.cellDefs.size();
            this.addObject(first);
            // The covered tile is saved so removePair can put it back.
            this.savedTileIds[firstIndex] = this.tileIds[firstIndex];
            // The near end starts isolated with 0x10. Adjacent belts that still have open sides
            // are cleared and rebuilt so they can join it.
            this.cellFlags[firstIndex] = 16;
            int neighbor;
            if (this.hasBelt(neighbor = firstIndex - this.columns)) {
                if (this.openDirections(neighbor) != 0) {
                    this.clearCell(neighbor);
                    this.recalcCell(neighbor);
                }
            }
            if (this.hasBelt(neighbor = firstIndex + this.columns)) {
                if (this.openDirections(neighbor) != 0) {
                    this.clearCell(neighbor);
                    this.recalcCell(neighbor);
                }
            }
            if (this.hasBelt(neighbor = firstIndex - 1)) {
                if (this.openDirections(neighbor) != 0) {
                    this.clearCell(neighbor);
                    this.recalcCell(neighbor);
                }
            }
            if (this.hasBelt(neighbor = firstIndex + 1)) {
                if (this.openDirections(neighbor) != 0) {
                    this.clearCell(neighbor);
                    this.recalcCell(neighbor);
                }
            }
            // Only theme 0 stores the facing on the near end.
            if (this.currentTheme == 0) {
                first.state[1] = this.direction;
            }
            final int secondIndex;
            this.cellIndex[secondIndex = second.cellIndex()] = (byte)this.cellDefs.size();
            // The second piece takes the single bit pairExitDir, and only the neighbour on that side
            // is re-propagated. A value other than 1, 2, 4 or 8 touches no neighbour.
            this.cellFlags[secondIndex] = (byte)this.pairExitDir;
            this.addObject(second);
            this.savedTileIds[secondIndex] = this.tileIds[secondIndex];
            if (this.pairExitDir == 1) {
                if (this.hasBelt(neighbor = secondIndex - this.columns)) {
                    this.clearCell(neighbor);
                    this.recalcCell(neighbor);
                }
            }
            else if (this.pairExitDir == 4) {
                if (this.hasBelt(neighbor = secondIndex + this.columns)) {
                    this.clearCell(neighbor);
                    this.recalcCell(neighbor);
                }
            }
            else if (this.pairExitDir == 8) {
                if (this.hasBelt(neighbor = secondIndex - 1)) {
                    this.clearCell(neighbor);
                    this.recalcCell(neighbor);
                }
            }
            else if (this.pairExitDir == 2 && this.hasBelt(neighbor = secondIndex + 1)) {
                this.clearCell(neighbor);
                this.recalcCell(neighbor);
            }
            this.pairStage = 0;
        }
    }


    private final void removePair() {
        if (integrityKey7 != GuardTable.keys[7]) {
            return;
        }
        int index = cursorCellY * columns + cursorCellX;
        byte objectIndex = cellIndex[index];
        Cache piece = (Cache) cellDefs.elementAt(objectIndex);
        Cache first;
        Cache second;
        // A piece of type 7 and its first child form the pair. Which one is first depends
        // only on that type, not on which one the cursor is on.
        if (piece.type == 7) {
            first = piece;
            second = piece.links[0];
        } else {
            second = piece;
            first = piece.links[0];
        }
        int firstIndex = first.cellIndex();
        int secondIndex = second.cellIndex();
        // cellIndex is cleared before clearCell, so the neighbours no longer see the pieces when
        // they are rebuilt.
        cellIndex[firstIndex] = -1;
        cellIndex[secondIndex] = -1;
        removeObject(first);
        removeObject(second);
        clearCell(secondIndex);
        clearCell(firstIndex);
        // Tiles are restored only where a tile was saved.
        if (savedTileIds[firstIndex] != -1) {
            tileIds[firstIndex] = savedTileIds[firstIndex];
        }
        if (savedTileIds[secondIndex] != -1) {
            tileIds[secondIndex] = savedTileIds[secondIndex];
        }
    }

    private final void movePairCursor() {
        if (integrityKey6 != GuardTable.keys[6]) {
            return;
        }
        // Pair stage 0, and stage 1 on theme 2, use moveGridCursor instead of the steered movement
        // below.
        if (pairStage != 0 && (currentTheme != 2 || pairStage != 1)) {
            boolean left = GameScreen.keyDownPending(4);
            boolean right = GameScreen.keyDownPending(8);
            boolean up = GameScreen.keyDownPending(1);
            boolean down = GameScreen.keyDownPending(2);
            // At stage 2 the arrows only choose the exit side. When several are pressed, left
            // wins, then down, right and up.
            if (pairStage == 2) {
                if (up) {
                    pairExitDir = 1;
                }
                if (right) {
                    pairExitDir = 2;
                }
                if (down) {
                    pairExitDir = 4;
                }
                if (left) {
                    pairExitDir = 8;
                }
                return;
            }
            // A key pointing toward the facing side sends handleInput(0); a key pointing away
            // sends handleInput(1). Only the two remaining keys move the cursor.
            if (direction == 0 && left || direction == 1 && up || direction == 2 && right || direction == 3 && down) {
                handleInput(0);
                return;
            }
            if (direction == 0 && right || direction == 1 && down || direction == 2 && left || direction == 3 && up) {
                handleInput(1);
                return;
            }
            if (direction == 0) {
                // On theme 0 the cursor can move away from the facing side only while
                // pairDistance is below 4.
                if (up && cursorCellY > 0 && (currentTheme != 0 || pairDistance < 4)) {
                    cursorCellY--;
                    pairDistance++;
                    return;
                }
                if (down && cursorCellY < mapHeight - 1) {
                    cursorCellY++;
                    pairDistance--;
                    // When the distance drops to 1, the cursor jumps three more cells and turns to
                    // face back the other way, with the distance set to 2. For example, facing 0
                    // at cursorCellY 10 with distance 2, pressing down goes to cursorCellY 11 and distance 1,
                    // then lands on cursorCellY 14 with distance 2, facing 2.
                    if (pairDistance == 1) {
                        cursorCellY += 3;
                        pairDistance = 2;
                        direction = 2;
                        return;
                    }
                }
            } else if (direction == 1) {
                if (right && cursorCellX < columns - 1 && (currentTheme != 0 || pairDistance < 4)) {
                    cursorCellX++;
                    pairDistance++;
                    return;
                }
                if (left && cursorCellX > 0) {
                    cursorCellX--;
                    pairDistance--;
                    if (pairDistance == 1) {
                        cursorCellX -= 3;
                        pairDistance = 2;
                        direction = 3;
                        return;
                    }
                }
            } else if (direction == 2) {
                if (up && cursorCellY > 0) {
                    cursorCellY--;
                    pairDistance--;
                    if (pairDistance == 1) {
                        cursorCellY -= 3;
                        pairDistance = 2;
                        direction = 0;
                        return;
                    }
                } else if (down && cursorCellY < mapHeight - 1 && (currentTheme != 0 || pairDistance < 4)) {
                    cursorCellY++;
                    pairDistance++;
                    return;
                }
            } else if (direction == 3) {
                if (right && cursorCellX < columns - 1) {
                    cursorCellX++;
                    pairDistance--;
                    if (pairDistance == 1) {
                        cursorCellX += 3;
                        pairDistance = 2;
                        direction = 1;
                        return;
                    }
                } else if (left && cursorCellX > 0 && (currentTheme != 0 || pairDistance < 4)) {
                    cursorCellX--;
                    pairDistance++;
                }
            }
            return;
        }
        moveGridCursor();
    }

    public final void useSwitcherTool() {
        if (integrityKey4 != GuardTable.keys[4]) {
            return;
        }
        int index = cursorCellY * columns + cursorCellX;
        // Removal: useTool has already credited one, and removeAtCursor credits the switcher slot
        // again, so one is taken back here for a net gain of one.
        if (cursorAction == 1) {
            removeAtCursor();
            // Only the first slot with tabTools set to 1 loses one item.
            for (int slot = 0; slot < tabTools.length; slot++) {
                if (tabTools[slot] == 1) {
                    itemsLeft[slot]--;
                    return;
                }
            }
            return;
        }
        // state[0] keeps the facing. The margins widen the piece by one cell on every side in
        // addToDrawOrder's culling test.
        Cache piece = new Cache(6);
        piece.state[0] = direction;
        if (direction == 0) {
            piece.state[2] = direction;
        }
        piece.setCellPosition(cursorCellX, cursorCellY);
        piece.marginLeft = -1;
        piece.marginTop = -1;
        piece.marginRight = 1;
        piece.marginBottom = 1;
        // 0x40 marks the centre as linked, so linkNeighbors on the side cells can join it.
        cellFlags[index] |= 0x40;
        // Facings 1 and 3 get shape 1, and facings 0 and 2 get shape 3.
        if (direction != 0 && direction != 2) {
            cellRotations[piece.cellIndex()] = 1;
        } else {
            cellRotations[piece.cellIndex()] = 3;
        }
        // The size is read before addObject, so cellIndex records the index the piece had when the
        // count was taken.
        byte objectIndex = (byte) cellDefs.size();
        addObject(piece);
        // Three of the four neighbours join the switcher, and the side it faces is left out.
        // Facing 0 skips the cell above, 1 the right, 2 below and 3 the left.
        if (direction == 0 || direction == 1 || direction == 3) {
            cellIndex[index + columns] = objectIndex;
            recalcCell(index + columns);
        }
        if (direction == 1 || direction == 2 || direction == 3) {
            cellIndex[index - columns] = objectIndex;
            recalcCell(index - columns);
        }
        if (direction == 0 || direction == 2 || direction == 3) {
            cellIndex[index + 1] = objectIndex;
            recalcCell(index + 1);
        }
        if (direction == 0 || direction == 1 || direction == 2) {
            cellIndex[index - 1] = objectIndex;
            recalcCell(index - 1);
        }
    }

    private final void removeSwitcher(Cache piece) {
        if (integrityKey6 != GuardTable.keys[6]) {
            return;
        }
        // The piece keeps its cellDefs slot with type -1.
        removeObject(piece);
        byte side = piece.state[0];
        int index = piece.cellIndex();
        cellFlags[index] = 0;
        cellRotations[index] = -1;
        // Uses the same side-to-neighbour rule as useSwitcherTool, so the three cells it marked are
        // cleared here.
        if (side == 0 || side == 1 || side == 3) {
            cellIndex[index + columns] = -1;
            clearCell(index + columns);
        }
        if (side == 1 || side == 2 || side == 3) {
            cellIndex[index - columns] = -1;
            clearCell(index - columns);
        }
        if (side == 0 || side == 2 || side == 3) {
            cellIndex[index + 1] = -1;
            clearCell(index + 1);
        }
        if (side == 0 || side == 1 || side == 2) {
            cellIndex[index - 1] = -1;
            clearCell(index - 1);
        }
        piece.clearArrays();
    }

    /**
     * Places a multi-cell piece of the selected tile type at the cursor, or removes the one there in edit mode.
     * The tiles it covers are saved and restored when it is erased.
     */
    private final void useMachineTool() {
        if (integrityKey0 != GuardTable.keys[0]) {
            return;
        }
        int shapeColumns = machineWidth(selectedMachine, direction, false);
        int rows = machineHeight(selectedMachine, direction, false);
        if (cursorAction == 1) {
            removeMachineAt(cursorCellX, cursorCellY);
            return;
        }
        // The cells the connectors land on. A belt there is refunded to slot 0 and cleared, so the
        // connector can take the cell.
        int firstConnector = connectorCell(selectedMachine, direction, cursorCellX, cursorCellY, 0);
        int secondConnector = connectorCell(selectedMachine, direction, cursorCellX, cursorCellY, 1);
        // A connector landing on a cell with a tile item adds one item to slot 0.
        if (hasBelt(firstConnector)) {
            if (hasBelt(firstConnector)) {
                itemsLeft[0]++;
            }
            clearCell(firstConnector);
        }
        if (hasBelt(secondConnector)) {
            if (hasBelt(secondConnector)) {
                itemsLeft[0]++;
            }
            clearCell(secondConnector);
        }
        byte[] shape = machineShapes[selectedMachine][direction];
        int cell = 0;
        // 0x20 on each shape cell makes drawRow draw it raised and lets drawCursor's erase check
        // find the machine.
        for (int row = 0; row < rows; row++) {
            int index = (cursorCellY + row) * columns + cursorCellX;
            for (int column = 0; column < shapeColumns; column++) {
                if (shape[cell++] != -1) {
                    cellFlags[index] |= 0x20;
                }
                index++;
            }
        }
        Cache piece = new Cache(1);
        piece.state[9] = direction;
        piece.state[11] = selectedMachine;
        piece.setCellPosition(cursorCellX, cursorCellY);
        piece.setSpanCells(shapeColumns, rows);
        byte objectIndex = (byte) cellDefs.size();
        addObject(piece);
        int firstX = connectorX(selectedMachine, direction, cursorCellX, 0);
        int firstY = connectorY(selectedMachine, direction, cursorCellY, 0);
        byte firstFlag = connectorSide(selectedMachine, direction, 0);
        int firstIndex = firstY * columns + firstX;
        // The shape cell next to the connector gets 0x40, so linkNeighbors on the connector counts
        // it. Side 1 marks the cell below, 4 above, 8 to the right and 2 to the left.
        if (firstFlag == 1) {
            cellFlags[firstIndex + columns] |= 0x40;
        } else if (firstFlag == 4) {
            cellFlags[firstIndex - columns] |= 0x40;
        } else if (firstFlag == 8) {
            cellFlags[firstIndex + 1] |= 0x40;
        } else if (firstFlag == 2) {
            cellFlags[firstIndex - 1] |= 0x40;
        }
        // Layout of state: 0-2 hold the first connector's x, y and flag, 3-5 the second's, 9
        // the direction and 11 the tile type. removeMachine and drawing read these positions. The
        // coordinates are stored as bytes, so only values up to 127 survive.
        piece.state[0] = (byte) firstX;
        piece.state[1] = (byte) firstY;
        piece.state[2] = firstFlag;
        // The connector cell points at the machine's slot and is rebuilt, so it joins the machine
        // and up to one more neighbour.
        cellIndex[firstIndex] = objectIndex;
        recalcCell(firstIndex);
        int secondX = connectorX(selectedMachine, direction, cursorCellX, 1);
        int secondY = connectorY(selectedMachine, direction, cursorCellY, 1);
        byte secondFlag = connectorSide(selectedMachine, direction, 1);
        int secondIndex = secondY * columns + secondX;
        if (secondFlag == 1) {
            cellFlags[secondIndex + columns] |= 0x40;
        } else if (secondFlag == 4) {
            cellFlags[secondIndex - columns] |= 0x40;
        } else if (secondFlag == 8) {
            cellFlags[secondIndex + 1] |= 0x40;
        } else if (secondFlag == 2) {
            cellFlags[secondIndex - 1] |= 0x40;
        }
        piece.state[3] = (byte) secondX;
        piece.state[4] = (byte) secondY;
        piece.state[5] = secondFlag;
        cellIndex[secondIndex] = objectIndex;
        recalcCell(secondIndex);
        int shapeWidth = machineWidth(selectedMachine, direction, false);
        int shapeHeight = machineHeight(selectedMachine, direction, false);
        byte[] layout = machineShapes[selectedMachine][direction];
        int layoutIndex = 0;
        for (int row = 0; row < shapeHeight; row++) {
            int index = (cursorCellY + row) * columns + cursorCellX;
            for (int column = 0; column < shapeWidth; column++) {
                byte value;
                if ((value = layout[layoutIndex++]) != -1) {
                    // Each covered tile is saved before it is overwritten, so removeMachine and
                    // removePair can put it back.
                    savedTileIds[index] = tileIds[index];
                    tileIds[index] = value;
                }
                index++;
            }
        }
        // Overlays are written only where the overlay grid is not -1; removeMachine clears them.
        byte[] overlay = machineOverlays[selectedMachine][direction];
        int overlayIndex = 0;
        for (int row = 0; row < shapeHeight; row++) {
            int index = (cursorCellY + row) * columns + cursorCellX;
            for (int column = 0; column < shapeWidth; column++) {
                byte value;
                if ((value = overlay[overlayIndex++]) != -1) {
                    overlayIds[index] = value;
                }
                index++;
            }
        }
        // The two children exist only after spawnHalves, so they are added last.
        piece.spawnHalves();
        addObject(piece.links[0]);
        addObject(piece.links[1]);
    }

    private final void removeMachineAt(int x, int y) {
        if (integrityKey4 != GuardTable.keys[4]) {
            return;
        }
        // Matches only a machine whose top-left cell is (x, y).
        Enumeration elems = machines.elements();
        while (elems.hasMoreElements()) {
            Cache piece = (Cache) elems.nextElement();
            if (piece.cellX == x && piece.cellY == y) {
                removeMachine(piece);
                return;
            }
        }
    }

    private final void removeMachine(Cache e) {
        if (integrityKey5 != GuardTable.keys[5]) {
            return;
        }
        byte type = e.state[11];
        byte side = e.state[9];
        byte[] table = machineShapes[type][side];
        int shapeColumns = machineWidth(type, side, false);
        int rows = machineHeight(type, side, false);
        int layoutIndex = 0;
        // Plain assignment clears 0x20 and any 0x40 on the covered cells, and the saved tiles and
        // overlays are restored.
        for (int row = 0; row < rows; row++) {
            int index = (e.cellY + row) * columns + e.cellX;
            for (int column = 0; column < shapeColumns; column++) {
                if (table[layoutIndex++] != -1) {
                    cellFlags[index] = 0;
                    if (savedTileIds[index] != -1) {
                        tileIds[index] = savedTileIds[index];
                    }
                    overlayIds[index] = -1;
                }
                index++;
            }
        }
        // The piece and its two halves leave the lists; the connector cells are then released and
        // rebuilt without it.
        removeObject(e);
        removeObject(e.links[0]);
        removeObject(e.links[1]);
        int connectorCell = connectorCell(type, side, e.cellX, e.cellY, 0);
        cellIndex[connectorCell] = -1;
        clearCell(connectorCell);
        connectorCell = connectorCell(type, side, e.cellX, e.cellY, 1);
        cellIndex[connectorCell] = -1;
        clearCell(connectorCell);
    }

    public final int machineWidth(int type, int side, boolean withConnectors) {
        if (integrityKey3 != GuardTable.keys[3]) {
            return 0;
        }
        // machineTable holds 8 bytes per type: byte 0 is the width and byte 1 the height for sides 0
        // and 2. Sides 1 and 3 swap them.
        byte w = side != 0 && side != 2 ? machineTable[type * 8 + 1] : machineTable[type * 8 + 0];
        int extra = 0;
        if (withConnectors) {
            int e;
            // With withConnectors set, one column is added for each connector lying outside the shape at x
            // -1 or x == w. For example, w 3 with connectors at x 3 and x 1 gives 4.
            if ((e = connectorX(type, side, 0, 0)) == -1 || e == w) {
                extra++;
            }
            if ((e = connectorX(type, side, 0, 1)) == -1 || e == w) {
                extra++;
            }
        }
        return w + extra;
    }

    public final int machineHeight(int type, int side, boolean withConnectors) {
        if (integrityKey0 != GuardTable.keys[0]) {
            return 0;
        }
        byte h = side != 0 && side != 2 ? machineTable[type * 8 + 0] : machineTable[type * 8 + 1];
        int extra = 0;
        if (withConnectors) {
            int e;
            // With withConnectors set, one row is added for each connector outside the shape at y -1 or y ==
            // h.
            if ((e = connectorY(type, side, 0, 0)) == -1 || e == h) {
                extra++;
            }
            if ((e = connectorY(type, side, 0, 1)) == -1 || e == h) {
                extra++;
            }
        }
        return h + extra;
    }

    public static final int cornerToIcon(int cornerCode) {
        if (integrityKey2 != GuardTable.keys[2]) {
            return 0;
        }
        // Maps the eight corner codes built in drawConnector to icons 0-7. Any other code falls back to
        // icon 0, the same as code 5.
        if (cornerCode == 5) {
            return 0;
        } else if (cornerCode == 17) {
            return 1;
        } else if (cornerCode == 9) {
            return 2;
        } else if (cornerCode == 20) {
            return 3;
        } else if (cornerCode == 24) {
            return 4;
        } else if (cornerCode == 6) {
            return 5;
        } else if (cornerCode == 18) {
            return 6;
        } else if (cornerCode == 10) {
            return 7;
        }
        return 0;
    }

    /**
     * Draws a connector's corner piece at (x, y) plus the connector offset, picking icon and
     * overlay from the connector side and from which sides of the attached shape cell are open.
     */
    public final void drawConnector(int type, int side, int part, boolean showPortal, int portalFrame, Graphics g, int x, int y) {
        if (integrityKey5 != GuardTable.keys[5]) {
            return;
        }
        int cornerX = connectorX(type, side, 0, part);
        int cornerY = connectorY(type, side, 0, part);
        byte rel = connectorSide(type, side, part);
        byte[] table = machineShapes[type][side];
        int shapeColumns = machineWidth(type, side, false);
        int shapeRows = machineHeight(type, side, false);
        int cx = cornerX;
        int cy = cornerY;
        // Steps from the connector to the shape cell it is attached to, using the same flag
        // directions as useMachineTool.
        if (rel == 1) {
            cy++;
        } else if (rel == 4) {
            cy--;
        } else if (rel == 8) {
            cx++;
        } else if (rel == 2) {
            cx--;
        }
        // At the shape's border a side is open without a lookup, so the neighbour tests below read
        // only cells inside the grid.
        boolean openLeft = cx == 0;
        boolean openRight = cx == shapeColumns - 1;
        boolean openTop = cy == 0;
        boolean openBottom = cy == shapeRows - 1;
        // Sides at the shape's border or next to an empty cell count as open
        if (!openLeft) {
            openLeft |= table[cy * shapeColumns + cx - 1] == -1;
        }
        if (!openRight) {
            openRight |= table[cy * shapeColumns + cx + 1] == -1;
        }
        if (!openTop) {
            openTop |= table[(cy - 1) * shapeColumns + cx] == -1;
        }
        if (!openBottom) {
            openBottom |= table[(cy + 1) * shapeColumns + cx] == -1;
        }
        int corner;
        // The corner code depends on the side and on which neighbour is open. Side 4 draws two
        // cells higher, side 8 one right and one up, and side 2 one left and one up.
        if (rel == 1) {
            if (openLeft) {
                corner = 5;
            } else if (openRight) {
                corner = 9;
            } else {
                corner = 17;
            }
        } else if (rel == 4) {
            cornerY -= 2;
            if (openLeft) {
                corner = 6;
            } else if (openRight) {
                corner = 10;
            } else {
                corner = 18;
            }
        } else if (rel == 8) {
            cornerX++;
            cornerY--;
            if (openTop) {
                corner = 5;
            } else if (openBottom) {
                corner = 6;
            } else {
                corner = 20;
            }
        } else {
            cornerX--;
            cornerY--;
            if (openTop) {
                corner = 9;
            } else if (openBottom) {
                corner = 10;
            } else {
                corner = 24;
            }
        }
        int drawX = x + Cache.cellToPixel(cornerX);
        int drawY = y + Cache.cellToPixel(cornerY);
        int icon = cornerToIcon(corner);
        drawSpriteOffset(20, 2, icon, g, drawX, drawY);
        // The overlay goes one cell lower. Overlays 8, 11 and 10 are swapped for 9, 13 and 12
        // depending on the side and the open neighbours.
        drawY += 24;
        byte cornerOverlay;
        if ((cornerOverlay = cornerOverlays[icon]) == 8 && rel == 4) {
            cornerOverlay = 9;
        } else if (cornerOverlay == 11 && !openLeft) {
            cornerOverlay = 13;
        } else if (cornerOverlay == 10 && !openRight) {
            cornerOverlay = 12;
        }
        if (cornerOverlay != -1) {
            drawSpriteOffset(20, 2, cornerOverlay, g, drawX, drawY);
        }
        if (showPortal) {
            portalSprites[portalFrame].draw(g, drawX + portalOffsetX, drawY + portalOffsetY);
        }
    }

    private final void drawLabel(Graphics graphics, int x, int y) {
        if (integrityKey3 != GuardTable.keys[3]) {
            return;
        }
        drawSprite(0, 0, 0, graphics, x, y - 7);
        drawSpriteAt(0, borderBottomId, graphics, x, y - 7 + 24);
    }

    private final void drawFooter(Graphics graphics, int x, int y) {
        if (integrityKey2 != GuardTable.keys[2]) {
            return;
        }
        drawSprite(0, 2, 0, graphics, x, y - 7);
    }

    public final void drawChain(int chainColor, int count, int mode, int frame, int chainCell, Graphics graphics, int x, int y) {
        if (integrityKey1 != GuardTable.keys[1]) {
            return;
        }
        Sprite banner = spriteSets[3][0];
        // Mode 0 draws the animation frame, or past its end the label raised 4 pixels and then
        // level, and then two banners one cell to each side with trolleys and lines below. Other
        // modes draw one banner above with the second animation, holding its last frame.
        if (mode == 0) {
            int length = frameIndices[3][0].length;
            if (frame < length) {
                drawSprite(3, 0, frame, graphics, x, y - 8);
            } else if (frame == length) {
                drawLabel(graphics, x, y - 4);
            } else if (frame == length + 1) {
                drawLabel(graphics, x, y);
            }
            x -= 24;
            y -= 13;
            // currentTheme starts at -1 and must be set to a theme before drawing, since it indexes
            // colors and dotPatterns.
            graphics.setColor(colors[currentTheme]);
            banner.draw(graphics, x, y);
            // The neighbouring entries chainCell-1 and chainCell+1 index tileIds, so the chain cell must not
            // be at either end.
            drawTrolley(chainCell - 1, graphics, x, y + 24);
            graphics.drawLine(x + 24 - 1, y + 24, x + 24 - 1, y + 24 + 13);
            x += 48;
            banner.draw(graphics, x, y);
            drawTrolley(chainCell + 1, graphics, x, y + 24);
            graphics.drawLine(x, y + 24, x, y + 24 + 13);
        } else {
            y -= 37;
            banner.draw(graphics, x, y);
            int labelY = y + 24;
            int length = frameIndices[3][1].length;
            if (frame < length) {
                drawSprite(3, 1, frame, graphics, x, labelY);
            } else {
                drawSprite(3, 1, length - 1, graphics, x, labelY);
            }
            if (frame == length - 1) {
                drawFooter(graphics, x, labelY + 9);
            } else if (frame == length) {
                drawFooter(graphics, x, labelY + 13);
            }
        }
        // The colour panel and a 3 × 3 grid of count dots filled row by row. Count 4 draws three
        // dots on the first row and one on the second; counts above 9 draw all nine.
        int left = x + 4;
        y += 2;
        int stepX = dotSprites[0].width + 2;
        int stepY = dotSprites[0].height + 1;
        panelSprites[chainColor].draw(graphics, left, y);
        if (count == 0 && (actionMode == 1 || actionMode == 2)) {
            // Blink between two 3x3 dot patterns of the current theme
            short first = dotPatterns[currentTheme << 1];
            short second = dotPatterns[(currentTheme << 1) + 1];
            // The pattern switches every 5 frames: frameCounter % 10 from 0 to 4 picks the first.
            int pattern = GameScreen.frameCounter % 10 * 2 < 10 ? first : second;
            for (int row = 0; row < 3; row++) {
                int dotX = left;
                for (int column = 0; column < 3; column++) {
                    if ((pattern & 1) == 1) {
                        dotSprites[chainColor].draw(graphics, dotX, y);
                    }
                    pattern >>= 1;
                    dotX += stepX;
                }
                y += stepY;
            }
            return;
        }
        for (int row = 0; row < 3; row++) {
            int dotX = left;
            for (int column = 0; column < 3; column++) {
                if (--count < 0) {
                    return;
                }
                dotSprites[chainColor].draw(graphics, dotX, y);
                dotX += stepX;
            }
            y += stepY;
        }
    }

    public final void drawTrolley(int cellNum, Graphics graphics, int x, int y) {
        if (integrityKey6 != GuardTable.keys[6]) {
            return;
        }
        if (tileGroups[tileIds[cellNum]] == highlightGroup) {
            spriteSets[3][2].draw(graphics, x, y);
            return;
        }
        spriteSets[3][1].draw(graphics, x, y);
    }



    /**
     * Draws the cell at grid index cellNum, plus the seam pieces that join it to matching neighbours. It
     * reads the cells above, left, right and below it without range checks, so cellNum must not lie in
     * the outer row or column of the grid.
     */
    public final void drawBelt(int cellNum, Graphics g, int x, int y) {
        if (integrityKey2 != GuardTable.keys[2]) {
            return;
        }
        byte rotation = cellRotations[cellNum];
        if (rotation != -1) {
            // The low four bits pick the shape. Bit 16 lets the cell use the shared beltFrame
            // frame, otherwise frame 0 is used. Bit 32 mirrors the frame as 2 - frame while
            // actionMode is non-zero.
            int frame = this.beltFrame;
            if ((rotation & 16) == 0) {
                frame = 0;
            }
            if (actionMode != 0 && (rotation & 32) != 0) {
                frame = 2 - frame;
            }
            int shape = rotation & 15;
            // Drawn 7 pixels above the cell top, like the other set-0 frames.
            drawSprite(0, shape, frame, g, x, y - 7);
            int stride = columns;
            // -1 & 15 is 15, so an empty neighbour triggers a seam too, as do neighbours of the
            // listed shapes.
            if (shape == 0 || shape == 7 || shape == 6) {
                int above;
                if ((above = cellRotations[cellNum - stride] & 15) == 15 || above == 7 || above == 6) {
                    drawSpriteAt(0, borderTopId, g, x, y - 7);
                }
            }
            if (shape == 2 || shape == 6 || shape == 5) {
                int left;
                if ((left = cellRotations[cellNum - 1] & 15) == 15 || left == 5 || left == 6) {
                    drawSpriteAt(0, borderSideId, g, x, y - 7);
                }
            }
            if (shape == 2 || shape == 7 || shape == 4) {
                int right;
                if ((right = cellRotations[cellNum + 1] & 15) == 15 || right == 4 || right == 7) {
                    drawSpriteAt(0, borderSideId, g, x + 24 - 1, y - 7);
                }
            }
            if (shape == 0 || shape == 4 || shape == 5) {
                int below;
                if ((below = cellRotations[cellNum + stride] & 15) == 15 || below == 4 || below == 5) {
                    drawSpriteAt(0, borderBottomId, g, x, y + 24 - 7);
                }
            }
        }
    }

    public final Cache getCell(int cellNum) {
        if (integrityKey6 != GuardTable.keys[6]) {
            return null;
        }
        // Range-checked, so tracePath can pass cells off the grid. hasCellOfType and pieceOccupies
        // below are not range-checked.
        if (cellNum >= 0 && cellNum < cellIndex.length) {
            byte slot;
            if ((slot = cellIndex[cellNum]) != -1) {
                return (Cache) cellDefs.elementAt(slot);
            }
            return null;
        }
        return null;
    }

    public final boolean hasCellOfType(int index, int type) {
        if (integrityKey0 != GuardTable.keys[0]) {
            return false;
        }
        byte slot;
        if ((slot = cellIndex[index]) != -1) {
            if (((Cache) this.cellDefs.elementAt(
                    slot)).type != type) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final Cache getCellIfType(int cellNum, int type) {
        if (integrityKey4 != GuardTable.keys[4]) {
            return null;
        }
        if (cellNum >= 0 && cellNum < this.cellIndex.length && this.cellIndex[cellNum] != -1) {
            Cache cell;
            if ((cell = (Cache) this.cellDefs.elementAt(this.cellIndex[cellNum])).type != type) return null;
            return cell;
        }
        return null;
    }

    public final boolean areLinked(int index1, int index2) {
        if (integrityKey2 != GuardTable.keys[2]) {
            return false;
        }
        if (index1 < 0 || index1 >= this.cellIndex.length || index2 < 0 || index2 >= this.cellIndex.length) {
            return false;
        }
        byte firstSlot = this.cellIndex[index1];
        byte secondSlot = this.cellIndex[index2];
        if (firstSlot == -1 || secondSlot == -1) {
            return false;
        }
        Cache first = (Cache) this.cellDefs.elementAt(firstSlot);
        Cache second = (Cache) this.cellDefs.elementAt(secondSlot);
        boolean firstIsEntryOrExit = first.type != 9 && first.type != 10 ? false : true;
        boolean secondIsEntryOrExit = second.type != 9 && second.type != 10 ? false : true;
        // Entry and exit count as linked to each other; otherwise both cells must point at the
        // same piece.
        if (firstIsEntryOrExit && secondIsEntryOrExit) {
            return true;
        }
        if (this.cellIndex[index1] == this.cellIndex[index2]) {
            return true;
        }
        return false;
    }

    public final boolean pieceOccupies(int index, int cellX, int cellY) {
        if (integrityKey4 != GuardTable.keys[4]) {
            return false;
        }
        return ((Cache) this.cellDefs.elementAt(this.cellIndex[index])).occupies(cellX, cellY);
    }

    public final void spawnProduct() {
        if (integrityKey2 != GuardTable.keys[2]) {
            return;
        }
        Cache product = new Cache(0);
        product.setCellPosition(this.entryPiece.cellX, this.entryPiece.cellY);
        // The product starts on the entry, facing and heading entryDirection, with state[0] 5 and
        // the entry as its links[0].
        product.turn(1, this.entryDirection);
        product.state[1] = this.entryDirection;
        product.state[0] = 5;
        product.state[8] = Cache.facingFor(this.entryDirection);
        product.state[2] = this.entryDirection;
        product.links[0] = this.entryPiece;
        // With the entry facing down, the product starts one cell higher.
        if (this.entryDirection == 4) product.setCellPosition(this.entryPiece.cellX, this.entryPiece.cellY - 1);
        // With machineTotal 0 the object takes the last bank, bankCount - 1.
        if (this.machineTotal == 0) product.state[7] = (byte) (this.bankCount - 1);
        addObject(product);
    }

    public final void invalidate(Cache cell) {
        if (integrityKey2 != GuardTable.keys[2]) {
            return;
        }
        cell.type = -1;
    }

    private final void rebuildDrawOrder() {
        if (integrityKey1 != GuardTable.keys[1]) {
            return;
        }
        this.drawOrder.removeAllElements();
        // Products are left out here; only type 0 is skipped.
        for (int i = 0; i < this.allEntities.size(); ++i) {
            Cache cell;
            if ((cell = (Cache) this.allEntities.elementAt(i)).type != 0)
                addToDrawOrder(cell);
        }
    }

    public final void addToDrawOrder(Cache cell) {
        if (integrityKey6 != GuardTable.keys[6]) {
            return;
        }
        int sz = this.drawOrder.size();
        boolean inserted = false;
        // The first object is appended without the visibility test. Later objects outside the clip
        // range plus their margins are dropped.
        if (sz > 0) {
            if (cell.cellX + cell.marginLeft > this.clipRight || cell.lastCellX + cell.marginRight < this.clipLeft || cell.cellY + cell.marginTop > this.clipBottom || cell.lastCellY + cell.marginBottom < this.clipTop)
                return;
            int key;
            // A type-1 key uses pixelY plus the pixel height of its shape from machineHeight. Every
            // other type uses pixelY + spanH.
            if (cell.type == 1) {
                key = cell.pixelY + Cache.cellToPixel(this.machineHeight(cell.state[11], cell.state[9], false));
            } else {
                key = cell.pixelY + cell.spanH;
            }
            // Insertion keeps the keys ascending, and equal keys go after existing ones. Keys 48
            // and 96 with a new 72 put it at index 1.
            for (int i = 0; i < sz; ++i) {
                Cache other;
                int otherKey;
                if ((other = (Cache) this.drawOrder.elementAt(i)).type == 1) {
                    otherKey = other.pixelY + Cache.cellToPixel(this.machineHeight(other.state[11], other.state[9], false));
                } else {
                    otherKey = other.pixelY + other.spanH;
                }
                if (otherKey > key) {
                    this.drawOrder.insertElementAt(cell, i);
                    inserted = true;
                    break;
                }
            }

        }
        if (!inserted) {
            this.drawOrder.addElement(cell);
        }
    }

    private final void reorderDrawOrder() {
        if (integrityKey4 != GuardTable.keys[4]) {
            return;
        }
        // Each product is moved relative to the piece it is on (links[0]). A pull puts it just
        // after the piece and a push just before it.
        for (int i = 0; i < this.products.size(); ++i) {
            Cache cell;
            if ((cell = (Cache) this.products.elementAt(i)).links[0] == null)
                continue;
            if (!this.drawOrder.contains(cell.links[0]))
                continue;
            boolean shouldPush = false;
            boolean shouldPull = false;
            Cache dst = cell.links[0];
            if (dst.type != 3 && dst.type != 9 && dst.type != 10) {
                if (dst.type == 1) {
                    if (!this.drawOrder.contains(cell) || !this.drawOrder.contains(dst))
                        continue;
                    // On machines, state[0] 1 with heading up, or another state[0] with heading
                    // down, pulls the product. Other moves with bit 2 or 8 push it.
                    boolean entering = cell.state[0] == 1;
                    boolean headingUp = cell.state[1] == 1;
                    boolean headingDown = cell.state[1] == 4;
                    boolean drawAfter = entering && headingUp || !entering && headingDown;
                    if (drawAfter) {
                        byte side = dst.state[6];
                        // The pull target switches to one of dst's own links, chosen by
                        // dst.state[6]. If that piece is not in drawOrder, indexOf returns -1 and
                        // the pull at the end moves nothing.
                        dst = entering ? dst.links[side] : dst.links[1 - side];
                        shouldPull = true;
                    } else if ((cell.state[1] & 0xa) != 0) {
                        shouldPush = true;
                    }
                } else if (dst.type == 4) {
                    if (dst.state[0] == 1) {
                        shouldPull = true;
                    } else {
                        shouldPull = true;
                    }
                } else if (dst.type == 8) {
                    if (this.currentTheme == 1) {
                        if (cell.state[1] != 4)
                            shouldPush = true;
                    } else if (this.currentTheme == 2) {
                        shouldPull = true;
                    }
                } else if (dst.type == 7) {
                    // On theme 0 the cell is moved after the target's own links[0] and then after
                    // the target, so it ends up after both.
                    if (this.currentTheme == 0) {
                        Cache src = dst.links[0];
                        int srcIdx = this.drawOrder.indexOf(src);
                        if (srcIdx > this.drawOrder.indexOf(cell)) {
                            this.drawOrder.removeElement(cell);
                            srcIdx = this.drawOrder.indexOf(src);
                            this.drawOrder.insertElementAt(cell, srcIdx + 1);
                        }
                        int cellIdx = this.drawOrder.indexOf(cell);
                        if (this.drawOrder.indexOf(dst) > cellIdx) {
                            this.drawOrder.removeElement(cell);
                            int dstIdx = this.drawOrder.indexOf(dst);
                            this.drawOrder.insertElementAt(cell, dstIdx + 1);
                        }
                    } else {
                        this.drawOrder.removeElement(cell);
                        this.drawOrder.insertElementAt(cell, this.drawOrder.indexOf(dst) + 1);
                    }
                }
            } else {
                // Gems, entry and exit use the same rule, with state[0] 3, 1 or 8 counting as the
                // first case.
                if (!this.drawOrder.contains(cell) || !this.drawOrder.contains(dst))
                    continue;
                byte b;
                boolean entering = (b = cell.state[0]) == 3 || b == 1 || b == 8;
                boolean headingUp = cell.state[1] == 1;
                boolean headingDown = cell.state[1] == 4;
                boolean drawAfter = entering && headingUp || !entering && headingDown;
                if (drawAfter) {
                    shouldPull = true;
                } else if ((cell.state[1] & 0xa) != 0) {
                    shouldPush = true;
                }
            }
            if (shouldPull && this.drawOrder.indexOf(cell) < this.drawOrder.indexOf(dst)) {
                this.drawOrder.removeElement(cell);
                this.drawOrder.insertElementAt(cell, this.drawOrder.indexOf(dst) + 1);
                continue;
            }
            if (!shouldPush || this.drawOrder.indexOf(cell) <= this.drawOrder.indexOf(dst))
                continue;
            this.drawOrder.removeElement(cell);
            this.drawOrder.insertElementAt(cell, this.drawOrder.indexOf(dst));
        }
    }

    public final void drawDirectionArrow(int dirBit, Graphics g, int x, int y) {
        if (integrityKey1 != GuardTable.keys[1]) {
            return;
        }
        // dirBit is one of the single bits 1, 2, 4 or 8; any other value draws nothing.
        if (dirBit == 8) {
            drawSpriteFrame(6, 13, g, x, y, 3);
        } else if (dirBit == 2) {
            drawSpriteFrame(6, 14, g, x, y, 3);
        } else if (dirBit == 1) {
            drawSpriteFrame(6, 11, g, x, y, 3);
        } else if (dirBit == 4) {
            drawSpriteFrame(6, 12, g, x, y, 3);
        }
    }

    public final void drawCursor(Graphics g, int camX, int camY) {
        if (integrityKey3 != GuardTable.keys[3]) {
            return;
        }
        // The cursor is held in cells; it is converted to pixels and shifted by the scroll camX, camY.
        // Adding 12 reaches the centre of a 24-pixel cell.
        int px = Cache.cellToPixel(this.cursorCellX) - camX;
        int py = Cache.cellToPixel(this.cursorCellY) - camY;
        if (this.cursorHidden)
            return;
        // The outline set follows cursorAction, so the drawing shows whether the action is
        // allowed.
        byte bank = cursorOutlineSets[this.cursorAction];
        if (this.currentTool == 0) {
            // Two halves around the cell centre: anchor 10 is Graphics VCENTER|RIGHT and 6 is
            // VCENTER|LEFT.
            drawSpriteFrame(bank, 9, g, px + 12, py + 12, 10);
            drawSpriteFrame(bank, 10, g, px - 1 + 12, py + 12, 6);
        } else if (this.currentTool == 1) {
            drawSwitcherOutline(g, px, py);
        } else if (this.currentTool == 2) {
            drawPieceWithTrail(g, px, py);
        } else if (this.currentTool == 5) {
            drawMachineOutline(g, this.selectedMachine, this.direction, px, py, false);
        } else if (this.currentTool == 3) {
            byte overlayBank = cursorIconSets[this.cursorAction];
            drawSpriteFrame(overlayBank, 2, g, px + 12, py + 12, 3);
        } else if (this.currentTool == 4) {
            Cache cell = null;
            if (this.cursorAction == 2) {
                drawSpriteFrame(7, 15, g, px + 12, py + 12, 3);
            } else {
                // Mode 4 highlights whatever lies under the cursor. Flag 32 (the tile list) wins
                // over cellIndex, which wins over flag 64 (the switchers). If none applies, the
                // plain frame is drawn.
                int cellPos = this.cursorCellY * this.columns + this.cursorCellX;
                if ((this.cellFlags[cellPos] & 32) != 0) {
                    for (int i = 0; i < machines.size(); i++) {
                        cell = (Cache) machines.elementAt(i);
                        if (cell.occupies(this.cursorCellX, this.cursorCellY)) {
                            drawMachineOutline(g, cell.state[11], cell.state[9], cell.pixelX - camX, cell.pixelY - camY, true);
                            break;
                        }
                    }
                } else if (this.cellIndex[cellPos] != -1) {
                    cell = getCell(cellPos);
                    if (cell.type == 1) {
                        drawMachineOutline(g, cell.state[11], cell.state[9], cell.pixelX - camX, cell.pixelY - camY, true);
                    } else if (cell.type == 7) {
                        drawSpriteAt(7, 0, g, cell.pixelX - camX, cell.pixelY - camY);
                        Cache otherEnd = cell.links[0];
                        drawSpriteAt(7, 0, g, otherEnd.pixelX - camX, otherEnd.pixelY - camY);
                    } else if (cell.type == 8) {
                        drawSpriteAt(7, 0, g, cell.pixelX - camX, cell.pixelY - camY);
                        Cache otherEnd = cell.links[0];
                        drawSpriteAt(7, 0, g, otherEnd.pixelX - camX, otherEnd.pixelY - camY);
                    } else if (cell.type == 6) {
                        drawSwitcherOutline(g, cell.pixelX - camX, cell.pixelY - camY);
                    }
                } else if ((this.cellFlags[cellPos] & 64) != 0) {
                    for (int i = 0; i < switchers.size(); i++) {
                        cell = (Cache) switchers.elementAt(i);
                        if (cell.occupies(this.cursorCellX, this.cursorCellY)) {
                            drawSwitcherOutline(g, cell.pixelX - camX, cell.pixelY - camY);
                            break;
                        }
                    }
                } else {
                    drawSpriteAt(7, 0, g, px - 1, py - 2);
                }
                drawSpriteFrame(10, 0, g, px + 12, py + 12, 3);
            }
        }
    }

    public final void drawSwitcherOutline(Graphics g, int x, int y) {
        if (integrityKey2 != GuardTable.keys[2]) {
            return;
        }
        byte bank = cursorOutlineSets[this.cursorAction];
        drawSpriteAt(bank, 0, g, x - 1, y - 2);
        // Borders go on the three joined sides, matching useSwitcherTool; facing 0 omits the top.
        if (this.direction != 0)
            drawBorder(g, 1, x, y - 24);
        if (this.direction != 2)
            drawBorder(g, 4, x, y + 24 - 1);
        if (this.direction != 3)
            drawBorder(g, 8, x - 24, y);
        if (this.direction != 1)
            drawBorder(g, 2, x + 24, y);
    }

    /**
     * Stage 0 draws only the piece and its overlay at the cursor. At pairStage 1 and above, themes
     * below 2 also draw a trail pairDistance cells long and move the overlay to the trail's far end.
     * Theme 2 instead draw a marker at the base cell (baseX, baseY). Stage 2 replaces
     * the overlay with an arrow.
     */
    private final void drawPieceWithTrail(Graphics g, int x, int y) {
        if (integrityKey6 != GuardTable.keys[6]) {
            return;
        }
        int startX = x;
        int startY = y;
        byte bank = cursorOutlineSets[this.cursorAction];
        byte overlayBank = cursorIconSets[this.cursorAction];
        if (this.pairStage >= 1) {
            if (this.currentTheme < 2) {
                // x and y start at the far end, the cursor. Each branch draws the trail back
                // toward the base and moves x, y onto the base cell for the outline.
                int trailLength = Cache.cellToPixel(this.pairDistance);
                if (this.direction == 0) {
                    // The trail is built from 12-pixel segments. With a trailLength of 72,
                    // segments sit at y + 24, 36, 48 and 60, and the end is at y + 71.
                    for (int i = y + 24; i < y + trailLength; i += 12)
                        drawSpriteFrame(bank, 6, g, x + 12, i, 17);
                    y += trailLength - 1;
                } else if (this.direction == 1) {
                    for (int i = x - 12; i > x - trailLength + 12; i -= 12)
                        drawSpriteFrame(bank, 5, g, i, y + 12, 6);
                    x -= trailLength;
                } else if (this.direction == 2) {
                    for (int i = y - 12; i > y - trailLength + 12; i -= 12)
                        drawSpriteFrame(bank, 6, g, x + 12, i, 17);
                    y -= trailLength;
                } else if (this.direction == 3) {
                    for (int i = x + 24; i < x + trailLength; i += 12)
                        drawSpriteFrame(bank, 5, g, i, y + 12, 6);
                    x += trailLength - 1;
                }
                drawSpriteAt(bank, 0, g, x - 1, y - 2);
            } else {
                int baseDrawX = Cache.cellToPixel(this.baseX) - this.scrollX;
                int baseDrawY = Cache.cellToPixel(this.baseY) - this.scrollY;
                drawSpriteAt(6, 0, g, baseDrawX - 1, baseDrawY - 2);
            }
        }
        drawSpriteAt(bank, 0, g, startX - 1, startY - 2);
        if (this.pairStage != 2)
            drawSpriteFrame(overlayBank, 1, g, x + 12, y + 12, 3);
        else {
            g.setColor(65280);
            drawDirectionArrow(this.pairExitDir, g, startX + 12, startY + 12);
        }
    }

    private final void drawBorder(Graphics g, int side, int x, int y) {
        if (integrityKey1 != GuardTable.keys[1]) {
            return;
        }
        // Side codes are 1 top, 4 bottom, 8 left and 2 right, matching drawSwitcherOutline; any other value
        // draws nothing.
        if (side == 1)
            drawSpriteFrame(cursorOutlineSets[this.cursorAction], 7, g, x + 12, y + 24 - 2, 33);
        else if (side == 4)
            drawSpriteFrame(cursorOutlineSets[this.cursorAction], 8, g, x + 12, y + 2, 17);
        else if (side == 8)
            drawSpriteFrame(cursorOutlineSets[this.cursorAction], 9, g, x + 24 - 1, y + 12, 10);
        else if (side == 2)
            drawSpriteFrame(cursorOutlineSets[this.cursorAction], 10, g, x + 1, y + 12, 6);
    }

    /**
     * Outlines the mask for shape and rotation, machineWidth wide by machineHeight tall, in 24-pixel
     * slots. When flag is true, the centred cursor sprite is left off.
     */
    private final void drawMachineOutline(Graphics g, int shape, int rotation, int x, int y, boolean outlineOnly) {
        if (integrityKey0 != GuardTable.keys[0]) {
            return;
        }
        byte bank = cursorOutlineSets[this.cursorAction];
        // Two extra border pieces are placed at connectorX/connectorY positions, given in cells,
        // with a side code from connectorSide.
        for (int i = 0; i < 2; i++) {
            int offsetX = this.connectorX(shape, rotation, 0, i);
            int offsetY = this.connectorY(shape, rotation, 0, i);
            int side = this.connectorSide(shape, rotation, i);
            this.drawBorder(g, side, x + Cache.cellToPixel(offsetX), y + Cache.cellToPixel(offsetY));
        }
        byte[] mask = this.machineShapes[shape][rotation];
        int width = this.machineWidth(shape, rotation, false);
        int height = machineHeight(shape, rotation, false);
        int slot = 0;
        int rowY = y;
        // outline every open side of each filled slot
        for (int j = 0; j < height; ++j) {
            int colX = x;
            for (int k = 0; k < width; ++k) {
                boolean openLeft = k == 0 || mask[slot - 1] == -1;
                boolean openTop = j == 0 || mask[slot - width] == -1;
                boolean openRight = k == width - 1 || mask[slot + 1] == -1;
                boolean openBottom = j == height - 1 || mask[slot + width] == -1;
                // Each open side gets two half-cell segments. Anchor 24 is TOP|RIGHT, 36
                // BOTTOM|LEFT, 20 TOP|LEFT and 40 BOTTOM|RIGHT, in Graphics terms.
                if (mask[slot] != -1) {
                    if (openLeft) {
                        drawSpriteFrame(bank, 6, g, colX, rowY, 24);
                        drawSpriteFrame(bank, 6, g, colX, rowY + 12, 24);
                    }
                    if (openTop) {
                        drawSpriteFrame(bank, 5, g, colX, rowY, 36);
                        drawSpriteFrame(bank, 5, g, colX + 12, rowY, 36);
                    }
                    if (openRight) {
                        drawSpriteFrame(bank, 6, g, colX + 24, rowY, 20);
                        drawSpriteFrame(bank, 6, g, colX + 24, rowY + 12, 20);
                    }
                    if (openBottom) {
                        drawSpriteFrame(bank, 5, g, colX, rowY + 24, 20);
                        drawSpriteFrame(bank, 5, g, colX + 12, rowY + 24, 20);
                    }
                }
                ++slot;
                colX += 24;
            }
            rowY += 24;
        }
        slot = 0;
        rowY = y;
        // corner pieces: outer corners on filled slots, inner corners on empty ones
        for (int l = 0; l < height; ++l) {
            int colX = x;
            for (int k = 0; k < width; ++k) {
                boolean openLeft = k == 0 || mask[slot - 1] == -1;
                boolean openTop = l == 0 || mask[slot - width] == -1;
                boolean openRight = k == width - 1 || mask[slot + 1] == -1;
                boolean openBottom = l == height - 1 || mask[slot + width] == -1;
                if (mask[slot] != -1) {
                    if (openTop && openLeft) drawSpriteFrame(bank, 1, g, colX, rowY, 40);
                    if (openTop && openRight) drawSpriteFrame(bank, 2, g, colX + 24, rowY, 36);
                    if (openBottom && openLeft) drawSpriteFrame(bank, 3, g, colX, rowY + 24, 24);
                    if (openBottom && openRight) drawSpriteFrame(bank, 4, g, colX + 24, rowY + 24, 20);
                } else {
                    if (!openTop && !openLeft && openBottom && openRight) drawSpriteFrame(bank, 1, g, colX, rowY, 20);
                    if (openTop && !openLeft && !openBottom && openRight) drawSpriteFrame(bank, 3, g, colX, rowY + 24, 36);
                    if (!openTop && openLeft && openBottom && !openRight) drawSpriteFrame(bank, 2, g, colX + 24, rowY, 24);
                    if (openTop && openLeft && !openBottom && !openRight) drawSpriteFrame(bank, 4, g, colX + 24, rowY + 24, 40);
                }
                ++slot;
                colX += 24;
            }
            rowY += 24;
        }
        if (!outlineOnly)
            cursorSprite.draw(g, x + (Cache.cellToPixel(width) - cursorSprite.width) / 2, y + (Cache.cellToPixel(height) - cursorSprite.height) / 2);
    }



	// Keys: 0/1 cycle the item, 2/3 switch tab, 4 confirm, 5-7 jump to a fixed tab.
	public final void handleInput(int key) {
		if (integrityKey1 != GuardTable.keys[1]) {
			return;
		}
		cursorHidden = false;
		// Cycling wraps: with 4 directions, key 0 from 0 gives 3 and key 1 from 3 gives 0.
		if (key == 0 && directionCounts[selectedTab] != 0) {
			direction--;
			if (direction < 0) {
				direction = (byte) (directionCounts[selectedTab] - 1);
			}
		} else if (key == 1 && directionCounts[selectedTab] != 0) {
			direction = (byte) ((direction + 1) % directionCounts[selectedTab]);
		} else if (key == 2) {
			Hud.playSound(4, 4);
			// Tab switches stop at both ends, cancel a pair in progress and pass the step to
			// scrollToCursor for the strip animation.
			if (selectedTab > 0) {
				selectedTab--;
				selectTab(selectedTab, 0);
				pairStage = 0;
				scrollToCursor(-1);
				tabSwitchTime = System.currentTimeMillis();
			}
		} else if (key == 3) {
			Hud.playSound(4, 4);
			if (selectedTab < tabTools.length - 1) {
				selectedTab++;
				selectTab(selectedTab, 0);
				pairStage = 0;
				scrollToCursor(1);
				tabSwitchTime = System.currentTimeMillis();
			}
		} else if (key == 5) {
			Hud.playSound(4, 4);
			if (currentTool == 0) {
				// savedTab 0 counts as unset, so key 5 from the first tab then jumps to the last
				// tab. Key 5 toggles between tab 0 and the remembered tab and direction.
				if (savedTab == 0) {
					savedTab = (byte) (tabTools.length - 1);
				}
				selectTab(savedTab, savedDirection);
				scrollToCursor(selectedTab);
			} else {
				// From another tab, key 5 remembers that tab and its direction, jumps to tab 0 and
				// passes the signed jump to scrollToCursor.
				savedTab = selectedTab;
				savedDirection = direction;
				selectTab(0, 0);
				pairStage = 0;
				scrollToCursor(-savedTab);
			}
		} else if (key == 6) {
			Hud.playSound(4, 4);
			if (currentTool == 4) {
				// Key 6 mirrors key 5 with the last tab, but restores direction 0 rather than
				// savedDirection.
				if (savedTab == tabTools.length - 1) {
					savedTab = 0;
				}
				selectTab(savedTab, 0);
				scrollToCursor(-(tabTools.length - 1 - selectedTab));
			} else {
				savedTab = selectedTab;
				savedDirection = direction;
				selectTab(tabTools.length - 1, 0);
				pairStage = 0;
				scrollToCursor(tabTools.length - 1 - savedTab);
			}
		} else if (key == 7) {
			Hud.playSound(4, 4);
			byte previous = selectedTab;
			// Key 7 jumps to the first machine slot; the signed jump drives the strip scroll.
			selectTab(firstMachineTab, 0);
			pairStage = 0;
			scrollToCursor(selectedTab - previous);
		} else if (key == 4) {
			confirmAction();
			return;
		}
		// Keeps selectedMachine in step with the tab after any key.
		if (currentTool == 5) {
			selectedMachine = (byte) (selectedTab - firstMachineTab);
		} else if (currentTool == 2 && currentTheme < 2 && pairStage == 1) {
			if (direction == 0) {
				cursorCellX = baseX;
				cursorCellY = baseY - pairDistance;
				if (cursorCellY < 0) {
					pairDistance += cursorCellY;
				}
			} else if (direction == 1) {
				cursorCellX = baseX + pairDistance;
				cursorCellY = baseY;
				if (cursorCellX >= columns) {
					pairDistance -= cursorCellX - columns + 1;
				}
			} else if (direction == 2) {
				cursorCellX = baseX;
				cursorCellY = baseY + pairDistance;
				if (cursorCellY >= mapHeight) {
					pairDistance -= cursorCellY - mapHeight + 1;
				}
			} else if (direction == 3) {
				cursorCellX = baseX - pairDistance;
				cursorCellY = baseY;
				if (cursorCellX < 0) {
					pairDistance += cursorCellX;
				}
			}
			centerOnCursor(false);
		}
		refreshCursorAction();
	}

	private final void selectTab(int tab, int item) {
		if (integrityKey5 != GuardTable.keys[5]) {
			return;
		}
		byte kind = tabTools[tab];
		// Entering or leaving a kind-5 tab shifts the cursor by half the piece size. This must run
		// before selectedTab and direction are overwritten, because it reads the old piece index
		// and direction.
		if (currentTool == 5 && kind != 5) {
			cursorCellX += machineWidth(selectedMachine, direction, false) >> 1;
			cursorCellY += machineHeight(selectedMachine, direction, false) >> 1;
		} else if (currentTool != 5 && kind == 5) {
			cursorCellX -= machineWidth(tab - firstMachineTab, direction, false) >> 1;
			cursorCellY -= machineHeight(tab - firstMachineTab, direction, false) >> 1;
		}
		selectedTab = (byte) tab;
		direction = (byte) item;
		currentTool = kind;
		if (currentTool == 5) {
			// Kind-5 tabs follow firstMachineTab other tabs, so the piece index is the tab minus
			// firstMachineTab.
			selectedMachine = (byte) (selectedTab - firstMachineTab);
		}
		if (currentTool == 5 && currentTool == 5) {
			clampCursor();
		}
		messageTimer = 0;
		// The hint is set up only when hints are enabled.
		if (GameScreen.hintsEnabled) {
			hintState = 1;
			hintDelay = 10;
			hintOffsetY = 0;
			if (currentTool == 2 && currentTheme > 0) {
				// Kind 2 beyond theme 0 uses a per-theme hint. Other kinds use text 93 + kind.
				hintLines = GameScreen.wrapText(pairNameIds[currentTheme], topTextWidth, 3);
			} else {
				hintLines = GameScreen.wrapText(93 + currentTool, topTextWidth, 3);
			}
			hintHeight = hintLines.length * (GameScreen.lineHeights[3] + 2);
		}
	}

	private final void confirmAction() {
		if (integrityKey0 != GuardTable.keys[0]) {
			return;
		}
		// While idle, a pending target (failureId != -1) takes precedence. It moves the cursor there
		// and enters mode 3 instead of starting a run.
		if (actionMode == 0 && failureId != -1) {
			actionMode = 3;
			cursorCellX = failureCellX;
			cursorCellY = failureCellY;
			centerOnTile(failureCellX, failureCellY, false);
			return;
		}
		// Starting a run: pause reason 4 stops the clock and the strip slides away. updateRun
		// spawns the first product at once because resetRun left spawnTimer at 0.
		if (actionMode == 0) {
			setPauseFlag(4);
			Hud.playSound(4, 3);
			stripHideOffset = 1;
			actionMode = 1;
			updateRun();
			// Tracking starts from the first product, so products must not be empty here.
			followedProduct = (Cache) products.firstElement();
			return;
		}
		// A second confirm switches to fast mode and halves the current countdown.
		if (actionMode == 1) {
			actionMode = 2;
			spawnTimer >>= 1;
			return;
		}
		// A third confirm stops the run and returns to editing with the run state reset.
		if (actionMode == 2) {
			clearPauseFlag(4);
			centerOnCursor(false);
			resetRun();
		}
	}

	private final void drawBoard(Graphics graphics, int camX, int camY) {
		if (integrityKey7 != GuardTable.keys[7]) {
			return;
		}
		// Sub-cell part of the camera. With camX 50 the rows start at x -2, since column clipLeft
		// = 2 begins at pixel 48.
		int fractionX = camX % 24;
		int fractionY = camY % 24;
		int rowX = 0;
		int rowY = 0;
		if (fractionX > 0) {
			rowX = 0 - fractionX;
		}
		if (fractionY > 0) {
			rowY = 0 - fractionY;
		}
		int row = this.clipTop;
		Enumeration enumeration = drawOrder.elements();
		while (enumeration.hasMoreElements()) {
			Cache item = (Cache) enumeration.nextElement();
			// rows up to the item's bottom edge go first, so the item covers them
			while (row <= Cache.pixelToCell(item.pixelY + item.spanH - 1)) {
				drawRow(row, graphics, rowX, rowY);
				row++;
				rowY += 24;
			}
			item.draw(graphics, camX, camY);
		}
		// Rows below the last object are drawn down to clipBottom.
		while (row <= clipBottom) {
			drawRow(row, graphics, rowX, rowY);
			row++;
			rowY += 24;
		}
		// The cursor is drawn on top only in play mode while editing.
		if (mode == 4 && actionMode == 0) {
			drawCursor(graphics, camX, camY);
		}
	}

	private final void drawRow(int row, Graphics graphics, int x, int y) {
		if (integrityKey4 != GuardTable.keys[4]) {
			return;
		}
		// index walks the row from clipLeft, and x advances 24 pixels per cell.
		int index = row * columns + this.clipLeft;
		for (int column = this.clipLeft; column <= clipRight; column++) {
			// flag 0x20 marks a raised cell
			boolean raised = (cellFlags[index] & 0x20) != 0;
			byte tile = tileIds[index];
			// Raised cells draw from set 20, 13 pixels higher, with an optional cap, a lower icon
			// one cell down and an overlay one cell up.
			if (raised) {
				drawSpriteOffset(20, 1, tile, graphics, x, y - 13);
				if (anchorTable[tile] == 1) {
					// The cap frame depends on whether the tile above is id 19 or id 20.
					if (tileIds[index - columns] == 19) {
						drawSpriteOffset(20, 3, 7, graphics, x, y - 13);
					} else if (tileIds[index - columns] == 20) {
						drawSpriteOffset(20, 3, 8, graphics, x, y - 13);
					}
				}
				byte lowerIcon;
				if ((lowerIcon = secondaryIcons[tile]) != -1) {
					drawSprite(20, 3, lowerIcon, graphics, x, y - 13 + 24);
				}
				byte top;
				if ((top = overlayIds[index]) != -1) {
					drawSpriteOffset(20, 0, top, graphics, x, y - 24);
				}
			} else if (tile != -1) {
				drawSprite(21, 0, tile, graphics, x, y);
				byte edge;
				// A kind-2 floor tile gets its edge frame when the cell above is raised or its
				// tile kind has bit 1 or 4. Anchor 36 is BOTTOM|LEFT.
				if (tileKinds[tile] == 2 && ((tileKinds[tileIds[index - columns]] & 5) != 0 || (cellFlags[index - columns] & 0x20) != 0)
						&& (edge = tileAltIcons[tile]) != -1) {
					drawSpriteAligned(21, 1, edge, graphics, x, y, 36);
				}
			}
			// Belts go on top of the floor or raised tile.
			drawBelt(index, graphics, x, y);
			index++;
			x += 24;
		}
	}

	public final void layoutStrip() {
		if (integrityKey5 != GuardTable.keys[5]) {
			return;
		}
		Sprite[] sprites;
		short arrowWidth = (sprites = spriteSets[16])[9].width;
		// Room for the soft keys: twice the width of frame 12 plus 4.
		int keysWidth = 2 + sprites[12].width + 2 << 1;
		// Strip cells overlap by one pixel, so each takes tabWidth - 1. With a screen of 176,
		// keys of 48, arrows of 10 and tabWidth 21: (176 - 48 - 28) / 20 = 5 cells.
		visibleTabs = (screenWidth - keysWidth - (arrowWidth + 4 << 1)) / (tabWidth - 1);
		if (visibleTabs > maxVisibleCells) {
			visibleTabs = maxVisibleCells;
		}
		// An even count above maxEvenTabs is made odd.
		if (visibleTabs > maxEvenTabs && visibleTabs % 2 == 0) {
			visibleTabs--;
		}
		int stripWidth = visibleTabs * (tabWidth - 1);
		// Centres the strip and puts the left arrow 2 pixels before it.
		startOffsetX = (screenWidth - stripWidth >> 1) - 2 - arrowWidth;
		firstVisible = 0;
		lastVisible = visibleTabs - 1;
	}

	private final void updateAnimations() {
		if (integrityKey4 != GuardTable.keys[4]) {
			return;
		}
		if (scrollAccum != 0) {
			// The strip scroll decays to about three quarters each update: 40, 30, 22, 16 and so
			// on down to 0, with the same steps for negative values.
			scrollAccum = scrollAccum / 2 + scrollAccum / 4;
		}
		if (actionMode != 0 && stripHideOffset < tabHeight) {
			// stripHideOffset doubles from the 1 set in confirmAction. It is not clamped, so it may pass
			// tabHeight.
			stripHideOffset <<= 1;
		} else if (actionMode == 0 && stripHideOffset > 0) {
			// Halves back toward 0 while editing: 16, 8, 4, 2, 1, 0.
			stripHideOffset >>= 1;
		}
		if (selectedTabOffset != 0) {
			int distance = scrollAccum >= 0 ? scrollAccum : -scrollAccum;
			if (distance < tabWidth) {
				selectedTabOffset = selectedTabOffset / 2 + selectedTabOffset / 4;
			}
		}
		// The hint waits hintDelay updates, then moves up one pixel per update until it sits
		// hintHeight + 2 above its place.
		if (hintState == 1 && --hintDelay == 0) {
			hintState = 2;
		} else if (hintState == 2 && --hintOffsetY == -(hintHeight + 2)) {
			hintState = 0;
		}
		if (messageTimer > 0) {
			--messageTimer;
		}
		if (softKeyDelay > 0) {
			--softKeyDelay;
		}
	}

	private final void scrollToCursor(int dir) {
		if (integrityKey2 != GuardTable.keys[2]) {
			return;
		}
		int oldFirst = firstVisible;
		// Centres the selected tab in the window, clamped at both ends. With visibleTabs 5,
		// selectedTab 4 and 6 cells, the window becomes 1 to 5.
		firstVisible = selectedTab - visibleTabs / 2;
		if (firstVisible < 0) {
			firstVisible = 0;
		}
		// For an even window and a leftward move (dir below 0), the window shifts one further
		// right.
		if (!((1 & visibleTabs) != 0 || dir >= 0 || selectedTab - firstVisible + 1 <= visibleTabs / 2)) {
			++firstVisible;
		}
		lastVisible = firstVisible + visibleTabs - 1;
		if (lastVisible >= maxVisibleCells) {
			lastVisible = maxVisibleCells - 1;
			firstVisible = lastVisible - visibleTabs + 1;
		}
		// The window's shift in pixels is added to scrollAccum, which drawCellStrip turns into a
		// sliding animation.
		scrollAccum += (firstVisible - oldFirst) * tabWidth;
		int stripSpan = tabHeight + 3;
		// The two +3 terms cancel, so selectedTabOffset starts at selectedTabHeight - tabHeight.
		selectedTabOffset = (selectedTabHeight + 3) - stripSpan;
	}

	public static final void drawShadowedText(Graphics graphics, String text, int x, int y, int anchor) {
		if (integrityKey2 != GuardTable.keys[2]) {
			return;
		}
		// Font 3 one pixel down and right, then font 4 on top.
		GameScreen.drawText(3, graphics, text, x + 1, y + 1, anchor);
		GameScreen.drawText(4, graphics, text, x, y, anchor);
	}

	private final void drawHud(Graphics graphics) {
		if (integrityKey0 != GuardTable.keys[0]) {
			return;
		}
		drawCellStrip(graphics);
		// The none-left warning replaces the hint while messageTimer runs.
		if (messageTimer > 0) {
			for(int line = 0; line < noneLeftLines.length; ++line) {
				drawShadowedText(graphics, noneLeftLines[line], 2, 2 + line * (GameScreen.lineHeights[3] + 2), 20);
			}
		} else if (hintState >= 1) {
			for(int line = 0; line < hintLines.length; ++line) {
				drawShadowedText(graphics, hintLines[line], 2, 2 + hintOffsetY + line * (GameScreen.lineHeights[3] + 2), 20);
			}
		}
		Sprite[] sprites = spriteSets[16];
		drawSoftKeys(graphics);
		int x = screenWidth - sprites[15].width;
		sprites[15].draw(graphics, x, 0);
		// The score is capped at 999, or at 1000 when Hud.visible is true and Hud.counts[6] is 0.
		// Anchor 24 is TOP|RIGHT.
		int maxFrameCount = Hud.visible && Hud.counts[6] == 0 ? 1000 : 999;
		GameScreen.drawText(6, graphics, String.valueOf(levelScore > maxFrameCount ? maxFrameCount : levelScore), x + 50, 4, 24);
		// In free camera the pan text and four arrows around the screen centre are shown.
		if (actionMode != 0 && freeCamera == 1) {
			drawShadowedText(graphics, GameScreen.texts[82], 2, 2, 20);
			int distance = Math.min(screenWidth / 4, screenHeight / 4);
			Sprite leftBtn = spriteSets[6][13];
			Sprite rightBtn = spriteSets[6][14];
			Sprite upBtn = spriteSets[6][11];
			Sprite downBtn = spriteSets[6][12];
			int cx = screenWidth / 2;
			int cy = screenHeight / 2;
			leftBtn.draw(graphics, cx - distance, cy, 6);
			upBtn.draw(graphics, cx, cy - distance, 17);
			rightBtn.draw(graphics, cx + distance, cy, 10);
			downBtn.draw(graphics, cx, cy + distance, 33);
		}
	}

	private final void drawSoftKeys(Graphics graphics) {
		if (integrityKey4 != GuardTable.keys[4]) {
			return;
		}
		Sprite[] keys = spriteSets[16];
		// The run key frame follows actionMode: 11 while editing, 12 while running, 13 otherwise.
		// It is hidden outside mode 4 and during softKeyDelay, and swapSoftKeys mirrors the two
		// corners.
		Sprite runKey = actionMode == 0 ? keys[11] : actionMode == 1 ? keys[12] : keys[13];
		Sprite backKey = keys[14];
		if (GameScreen.swapSoftKeys) {
			if (mode == 4 && softKeyDelay == 0) {
				runKey.draw(graphics, screenWidth - 2, screenHeight - 2, 40);
			}
			backKey.draw(graphics, 2, screenHeight - 2, 36);
		} else {
			if (mode == 4 && softKeyDelay == 0) {
				runKey.draw(graphics, 2, screenHeight - 2, 36);
			}
			backKey.draw(graphics, screenWidth - 2, screenHeight - 2, 40);
		}
	}

	private final void drawCellStrip(Graphics graphics) {
		if (integrityKey6 != GuardTable.keys[6]) {
			return;
		}
		// A fully hidden strip is not drawn.
		if (stripHideOffset == tabHeight) {
			return;
		}
		Sprite[] sprites = spriteSets[16];
		Sprite leftArrow = sprites[9];
		Sprite rightArrow = sprites[10];
		int x = startOffsetX;
		// Arrows appear only where more tabs exist in that direction.
		if (selectedTab > 0) {
			leftArrow.draw(graphics, x, screenHeight - tabHeight + 2 + stripHideOffset);
		}
		if (selectedTab < tabTools.length - 1) {
			rightArrow.draw(graphics, screenWidth - x - rightArrow.width, screenHeight - tabHeight + 2 + stripHideOffset);
		}
		x += leftArrow.width + 2;
		int first = firstVisible;
		int last = lastVisible;
		int remaining;
		// While scrolling, the drawn range shifts by whole tabs and one extra tab enters on the
		// side the strip comes from. x is offset by the leftover pixels.
		if (scrollAccum > 0) {
			remaining = scrollAccum;
			while(remaining > tabWidth * 2) {
				remaining -= tabWidth;
				--first;
				--last;
			}
			if (remaining > 0) {
				--first;
			}
			x -= tabWidth - remaining;
		} else if (scrollAccum < 0) {
			remaining = scrollAccum;
			while(remaining < -tabWidth * 2) {
				remaining += tabWidth;
				++first;
				++last;
			}
			if (remaining < 0) {
				++last;
			}
			x += remaining;
		}
		for (int idx = first; idx <= last; ++idx) {
			int stripSpan = tabHeight + 3;
			int offset = 0;
			if (idx == first) {
				if (scrollAccum > 0 && scrollAccum < tabWidth) {
					// Edge cells sink in proportion to the remaining scroll. tabWidth 20, stripSpan
					// 23 and scrollAccum 5 give 23 - 115/20 = 18.
					offset = stripSpan - scrollAccum * stripSpan / tabWidth;
				} else if (scrollAccum < 0) {
					offset = -scrollAccum * stripSpan / tabWidth;
				}
			} else if (idx == last) {
				if (scrollAccum > 0) {
					offset = scrollAccum * stripSpan / tabWidth;
				} else if (scrollAccum < 0 && scrollAccum > -tabWidth) {
					offset = stripSpan - -scrollAccum * stripSpan / tabWidth;
				}
			}
			if (idx == selectedTab) {
				// The cursor cell ignores edge sinking and rises by selectedTabOffset instead.
				offset = selectedTabOffset;
			}
			offset += stripHideOffset;
			boolean current = idx == selectedTab;
			if (current) {
				sprites[0].draw(graphics, x, screenHeight + offset, 36);
			} else {
				sprites[1].draw(graphics, x, screenHeight + offset, 36);
			}
			// Machine tabs show their prebuilt icon; the others show a fixed frame per tool code.
			if (tabTools[idx] == 5) {
				int machineIndex = idx - firstMachineTab;
				short spriteWidth = machineIcons[machineIndex].width;
				short spriteHeight = machineIcons[machineIndex].height;
				int iy;
				if (current) {
					iy = screenHeight - selectedTabHeight + (selectedTabHeight - spriteHeight >> 1) + offset;
				} else {
					iy = screenHeight - tabHeight + (tabHeight - spriteHeight >> 1) + offset;
				}
				(current ? machineIcons : machineIconShadows)[machineIndex].draw(graphics, x + (tabWidth - spriteWidth >> 1), iy);
			} else {
				int bank = 0;
				int frame = 0;
				switch(tabTools[idx]) {
					case 0:
						bank = 23;
						frame = 0;
						break;
					case 1:
						bank = 23;
						frame = 1;
						break;
					case 2:
						bank = 12;
						frame = 1;
						break;
					case 3:
						bank = 12;
						frame = 2;
						break;
					case 4:
						bank = 12;
						frame = 0;
				}
				Sprite img = spriteSets[bank][frame];
				int ix = x + (tabWidth - img.width >> 1);
				int iy;
				if (current) {
					iy = screenHeight - selectedTabHeight + (selectedTabHeight - img.height >> 1);
				} else {
					iy = screenHeight - tabHeight + (tabHeight - img.height >> 1);
				}
				img.draw(graphics, ix, iy + offset);
			}
			// No count for the last two slots. The selected count is hidden on odd messageTimer
			// values, which makes it blink; anchor 40 is BOTTOM|RIGHT.
			if (idx < tabTools.length - 2 && (idx != selectedTab || messageTimer == 0 || (messageTimer & 1) == 0)) {
				GameScreen.drawText(5, graphics, new StringBuffer().append("").append(itemsLeft[idx]).toString(), x + tabWidth - 1 - 2, screenHeight - 2 + offset, 40);
			}
			x += tabWidth - 1;
		}
	}

	public static final String formatTime(long time) {
		if (integrityKey0 != GuardTable.keys[0]) {
			return null;
		}
		// 75500 ms gives 7550 centiseconds and 75 seconds, shown as 01:15. Minutes are padded to
		// two digits but not capped.
		int centiseconds = (int) time / 10;
		int seconds = centiseconds / 100;
		int minutes = seconds / 60;
		seconds = seconds - minutes * 60;
		StringBuffer buffer = new StringBuffer();
		if (minutes < 10) {
			buffer.append(0);
		}
		buffer.append(minutes);
		buffer.append(':');
		if (seconds < 10) {
			buffer.append(0);
		}
		buffer.append(seconds);
		return buffer.toString();
	}

	private final void drawMessageBox(Graphics graphics) {
		if (integrityKey0 != GuardTable.keys[0]) {
			return;
		}
		Sprite cornerSprite = null;
		Sprite bottomSprite;
		Sprite topSprite;
		// Side 0 uses the owner frames and a speech corner; the other sides use the plain frames.
		if (messageSide == 0) {
			bottomSprite = getSprite(2, 1, 1);
			topSprite = getSprite(2, 1, 0);
			cornerSprite = getSprite(2, 1, 2);
		} else {
			bottomSprite = getSprite(2, 0, 1);
			topSprite = getSprite(2, 0, 0);
		}
		// The box has the owner portrait's height at the bottom of the screen, with a two-line
		// rule on top.
		int y = screenHeight - ownerPortrait.height + 4;
		graphics.setColor(0);
		graphics.drawLine(0, y, screenWidth, y);
		++y;
		graphics.setColor(12948579);
		graphics.drawLine(0, y, screenWidth, y);
		++y;
		graphics.setColor(7228735);
		graphics.fillRect(0, y, screenWidth, screenHeight - y);
		if (messageSide == 1) {
			failurePortrait.draw(graphics, 2, screenHeight - ownerPortrait.height);
		} else if (messageSide == 2) {
			hintPortrait.draw(graphics, 2, screenHeight - ownerPortrait.height);
		} else {
			ownerPortrait.draw(graphics, 0, screenHeight - ownerPortrait.height);
		}
		int x;
		if (messageSide == 0) {
			// cornerSprite is set only for messageSide 0, which is the only case that reads it.
			x = ownerPortrait.width + cornerSprite.width;
		} else {
			x = 4 + failurePortrait.width;
		}
		y += 2;
		int bottom = screenHeight - 2 - 1;
		graphics.setColor(messageSide == 0 ? 6265261 : 5059626);
		graphics.drawLine(x, y, x, bottom);
		graphics.drawLine(x, y, screenWidth, y);
		graphics.setColor(messageSide == 0 ? 6265261 : 12948579);
		graphics.drawLine(x, bottom, screenWidth, bottom);
		++y;
		graphics.setColor(16777215);
		graphics.fillRect(x + 1, y, screenWidth - x, screenHeight - y - 2 - 1);
		int tx = x + 4;
		int ty = y + 2;
		topSprite.draw(graphics, x, y - 1);
		int iy = screenHeight - 2 - bottomSprite.height;
		bottomSprite.draw(graphics, x, iy);
		if (messageSide == 0) {
			cornerSprite.draw(graphics, x - (cornerSprite.width - 1), iy - (5 + cornerSprite.height));
		}
		// Message lines are drawn from firstMessageLine through lastMessageLine inclusive.
		for(int idx = firstMessageLine; idx <= lastMessageLine; ++idx) {
			GameScreen.drawText(3, graphics, messageLines[idx], tx, ty, 20);
			ty += GameScreen.lineHeights[3] + 2;
		}
	}

	private final void drawReport(Graphics graphics) {
		if (integrityKey2 != GuardTable.keys[2]) {
			return;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		String text;
		if (reportPage == 0) {
			// Only reportPage 0 fills the four placeholders. levelRewards[currentTheme] needs currentTheme
			// set, since it starts at -1.
			text = GameScreen.replaceArgs(reportText, new String[] {
				String.valueOf(formatTime(elapsedTime)), 
				String.valueOf(formatNumber(levelRewards[currentTheme])), 
				String.valueOf(formatNumber(timeBonus)), 
				String.valueOf(formatNumber(finalScore))
			});
		} else {
			text = reportText;
		}
		// Wrapped to the screen width minus 4 and centred vertically; anchor 17 is TOP|HCENTER.
		String[] lines = GameScreen.wrapLines(text, screenWidth - 4, 3);
		int lineHeight = GameScreen.lineHeights[3] + 2;
		int totalHeight = lineHeight * lines.length;
		int x = screenWidth >> 1;
		int y = screenHeight - totalHeight >> 1;
		for(int i = 0; i < lines.length; ++i) {
			drawShadowedText(graphics, lines[i], x, y, 17);
			y += lineHeight;
		}
		drawSoftKeys(graphics);
	}



    // Inserts the thousands separator text between groups of three digits.
    public static final String formatNumber(int number) {
        if (integrityKey5 != GuardTable.keys[5]) {
            return null;
        }
        String numStr = String.valueOf(number);
        // pos runs down from the original length while each insertion lengthens numStr, so length
        // - pos + 1 still lands before the next group. 1234567 splits at 1, then at 5, giving
        // 1,234,567 when the separator is a comma.
        for (int pos = numStr.length(); pos >= 3; pos--) {
            if (pos % 3 == 1) {
                numStr = new StringBuffer().append(numStr.substring(0, numStr.length() - pos + 1)).append(GameScreen.texts[20]).append(numStr.substring(numStr.length() - pos + 1)).toString();
            }
        }
        return numStr;
    }

    private final void prepareReport() {
        boolean allFilledBefore;

        if (integrityKey5 != GuardTable.keys[5]) {
            return;
        }
        // Mode 5 is the report. This guard keeps a second call from adding levelRewards again or
        // storing the score twice.
        if (this.mode == 5) {
            return;
        }
        // Read before this result is stored, so gameCompleted is true only when this level made
        // every level done.
        allFilledBefore = GameScreen.allLevelsDone();
        if (GameScreen.countLevelsDone(currentTheme) == 9) {
            if (currentTheme < 2) {
                bonusUnlocked = true;
            }
        }
        // timeLeft is the value last set by stepWorld(). prepareReport must run before anything
        // else touches it.
        elapsedTime = 600000 - (int) timeLeft;
        // The time score becomes the bonus, and adding the theme reward gives the final score: 750
        // on theme 1 gives 1150.
        timeBonus = levelScore;
        GameScreen.totalPlayTime += elapsedTime;
        // The level is read before setLevelScore so that newRank reflects a level-up caused by this
        // result alone.
        int oldLevel = GameScreen.rankForScore(GameScreen.totalScore());
        levelScore += levelRewards[currentTheme];
        finalScore = levelScore;
        // Only a result better than the stored score is saved.
        if (levelScore > GameScreen.getLevelScore(currentTheme, levelNumber)) {
            GameScreen.scoreUploaded = false;
            isNewRecord = true;
            GameScreen.setLevelScore(currentTheme, levelNumber, levelScore);
        } else {
            isNewRecord = false;
        }
        int newLevel = GameScreen.rankForScore(GameScreen.totalScore());
        newRank = newLevel > oldLevel ? newLevel : -1;
        gameCompleted = allFilledBefore == false && GameScreen.allLevelsDone() == true;
        // Four %U placeholders that drawReport fills with the time, reward, bonus and final score.
        reportText = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(GameScreen.texts[101]).append("\n").toString()).append(GameScreen.texts[102]).toString()).append(": %U\n\n").toString()).append(GameScreen.texts[103]).toString()).append(": $%U\n").toString()).append(GameScreen.texts[104]).toString()).append(": $%U\n").toString()).append(GameScreen.texts[105]).toString()).append(": $%U\n\n").toString()).append(GameScreen.texts[79]).toString()).toString()).toString();
        reportPage = 0;
        GameScreen.clearKeys();
        this.mode = 5;
    }

    private final void updateFreeCamera() {
        int cameraX;
        int cameraY;

        if (integrityKey7 != GuardTable.keys[7]) {
            return;
        }
        // Key 16 toggles free camera, except while a failure is shown.
        if (actionMode != 3) {
            if (GameScreen.consumePressed(16)) {
                freeCamera = 1 - freeCamera;
            }
        }
        if (freeCamera == 1) {
            cameraX = scrollTargetX;
            cameraY = scrollTargetY;
            if (GameScreen.keyDownPending(4)) {
                cameraX -= 10;
            } else {
                if (GameScreen.keyDownPending(8)) {
                    cameraX += 10;
                }
            }
            if (GameScreen.keyDownPending(1)) {
                cameraY -= 10;
            } else {
                if (GameScreen.keyDownPending(2)) {
                    cameraY += 10;
                }
            }
            // setScrollTarget expects a centre point, so half the screen is added back;
            // scrollTargetX 100 and a left step give a new target of 90.
            setScrollTarget(cameraX + (screenWidth / 2), cameraY + (screenHeight / 2), false);
        }
    }

    private final void updateRun() {
        String message;

        if (integrityKey3 != GuardTable.keys[3]) {
            return;
        }
        if ((actionMode == 1) || (actionMode == 2)) {
            // productsToSpawn is decremented only when the timer has run out. A product leaves only if
            // productsToSpawn was still positive before that decrement.
            if (spawnTimer <= 0 && productsToSpawn-- > 0) {
                spawnProduct();
                // The delay between products is 15 frames in mode 1 and 7 frames (15 >> 1) in mode 2.
                spawnTimer = 15 >> (actionMode == 1 ? 0 : 1);
            }
            // With the reset to 15 and this decrement, a product leaves every 15 updates in mode 1
            // and every 7 in mode 2.
            spawnTimer--;
            // beltFrame cycles 0, 1, 2 while running.
            beltFrame = ((beltFrame + 1) % 3);
            return;
        }
        // The failure message waits until the camera has reached the failing product.
        if ((actionMode == 3) && (scrollX == scrollTargetX) && (scrollY == scrollTargetY)) {
            message = GameScreen.texts[84 + failureId];
            // Failures 2 and 4 name the theme's pair piece. Failure 3 names the chain colour
            // stored in state[4] of the product's linked piece.
            if (failureId == 2 || failureId == 4) {
                message = GameScreen.replaceArgs(message, new String[]{GameScreen.texts[pairNameIds[currentTheme]]});
            } else if (failureId == 3) {
                byte chainColor = failedProduct.links[0].state[4];
                message = GameScreen.replaceArgs(message, new String[]{GameScreen.texts[89 + chainColor]});
            }
            showMessage(message, 1, 1, true);
        }
    }

    private final void resetRun() {
        if (integrityKey5 != GuardTable.keys[5]) {
            return;
        }
        // Back to editing: five products to spawn, no failure, the camera following, and every run
        // marker below reset.
        this.actionMode = 0;
        failureId = -1;
        spawnTimer = 0;
        productsDelivered = 0;
        productsToSpawn = 5;
        freeCamera = 0;
        while (products.size() > 0) {
            // Products are also removed from allEntities so they are no longer updated.
            this.allEntities.removeElement(products.elementAt(0));
            products.removeElementAt(0);
        }
        Cache e = null;
        for (int i = 0; i < gems.size(); i++) {
            e = (Cache) gems.elementAt(i);
            e.state[2] = 0;
            // Gem cells have only 0x10 cleared; their other bits stay.
            this.cellFlags[e.cellIndex()] &= ~0x10;
        }
        for (int i = 0; i < chains.size(); i++) {
            e = (Cache) chains.elementAt(i);
            e.state[3] = 0;
            e.state[5] = 0;
            e.state[6] = 0;
            int pos = e.cellIndex();
            // Every chain cell gets its flags overwritten with 64, not just one bit cleared, and
            // its rotation reset to -1.
            this.cellFlags[pos] = 64;
            this.cellRotations[pos] = -1;
        }
        for (int i = 0; i < switchers.size(); i++) {
            e = (Cache) switchers.elementAt(i);
            e.state[3] = 0;
        }
        for (int i = 0; i < pairNearEnds.size(); i++) {
            e = (Cache) pairNearEnds.elementAt(i);
            e.state[2] = 0;
            e.flags[0] = false;
        }
        for (int i = 0; i < pairFarEnds.size(); i++) {
            e = (Cache) pairFarEnds.elementAt(i);
            e.state[0] = 0;
            e.flags[0] = false;
        }
    }

    public final void deliverProduct(Cache product) {
        if (integrityKey7 != GuardTable.keys[7]) {
            return;
        }
        Hud.playSound(4, 0);
        // The product is marked type -1 and the camera goes free.
        invalidate(product);
        freeCamera = 1;
        // The fifth product delivered ends the level with the report.
        if (++productsDelivered == 5) {
            prepareReport();
        }
    }

    public final void failRun(int messageId, Cache product) {
        if (integrityKey3 != GuardTable.keys[3]) {
            return;
        }
        Hud.playSound(4, 7);
        Hud.setDelay(500);
        failureId = messageId;
        failedProduct = product;
        // The tile toggles every 2 updates, 6 times, for 12 updates in all. Then stepWorld() drops
        // the selection.
        blinkTimer = 2;
        blinkCount = 6;
        blinkOn = true;
        blinking = true;
        // The cursor jumps to the product, and the camera eases there before updateRun shows the
        // message.
        cursorCellX = product.cellX;
        cursorCellY = product.cellY;
        refreshCursorAction();
        freeCamera = 0;
        centerOnTile(cursorCellX, cursorCellY, false);
        // Action mode 3 is set last, so updateRun waits for the camera to reach this tile.
        actionMode = 3;
    }

    private final void showMessage(String text, int side, int closeAction, boolean waitForInput) {
        if (integrityKey6 != GuardTable.keys[6]) {
            return;
        }
        // Pause reason 8 stops the clock while the message is up.
        setPauseFlag(8);
        GameScreen.clearKeys();
        // Side 0 wraps to the owner width and the others to the portrait width. Swapped soft keys
        // take extra room on the right.
        int maxWidth = side == 0 ? ownerTextWidth : portraitTextWidth;
        if (GameScreen.swapSoftKeys) {
            maxWidth -= spriteSets[16][12].width + 4;
        }
        messageSide = side;
        messageLines = GameScreen.wrapLines(text, maxWidth, 3);
        if (waitForInput) {
            messagePending = true;
        } else {
            messageOpen = true;
        }
        // The first page ends at linesPerPage - 1, clamped to the text.
        firstMessageLine = 0;
        lastMessageLine = linesPerPage - 1;
        if (lastMessageLine >= messageLines.length) {
            lastMessageLine = messageLines.length - 1;
        }
        messageCloseAction = closeAction;
        softKeyDelay = 10;
    }

    private final void closeMessage() {
        if (integrityKey0 != GuardTable.keys[0]) {
            return;
        }
        // Clears reasons 8 and 4 together, so closing a message also ends a run's pause.
        clearPauseFlag(12);
        messageOpen = false;
        if (messageCloseAction == 1) {
            resetRun();
        } else {
            if (messageCloseAction == 2) {
                mode = 3;
            }
        }
        softKeyDelay = 10;
    }

    public final void stepWorld() {
        if (integrityKey7 != GuardTable.keys[7]) {
            return;
        }
        // GameScreen flag 0 jumps straight to the report.
        if (GameScreen.isFlagSet(0)) {
            prepareReport();
            return;
        }
        handleInput();
        updateAnimations();
        // While a message is open only the failure blink advances; scrolling, spawning and ticking
        // wait.
        if (messageOpen) {
            if (actionMode == 3 && blinkCount > 0 && --blinkTimer == 0) {
                blinkTimer = 2;
                blinkOn = !blinkOn;
                if (--blinkCount == 0) {
                    failedProduct = null;
                    blinking = false;
                }
            }
            return;
        }
        updateScroll();
        updateRun();
        // Outside fast mode the draw order is rebuilt before the tick. In fast mode entities tick
        // twice per update, with the order rebuilt between the two ticks.
        if (actionMode != 2) {
            rebuildDrawOrder();
        }
        Enumeration e = allEntities.elements();
        while (e.hasMoreElements()) {
            ((Cache) e.nextElement()).tick();
        }
        if (actionMode == 2) {
            rebuildDrawOrder();
        }
        if (actionMode == 2) {
            Enumeration e2 = allEntities.elements();
            while (e2.hasMoreElements()) {
                ((Cache) e2.nextElement()).tick();
            }
        }
        // Products are then moved in front of or behind the pieces they are on.
        reorderDrawOrder();
        if (mode == 4 && !isPaused) {
            // The clock runs for 600000 ms (ten minutes) from startTime and counts only in mode 4.
            // It stays frozen while isPaused is set.
            timeLeft = 600000 - (int) (System.currentTimeMillis() - startTime);
            if (timeLeft < 0L) {
                timeLeft = 0L;
            }
            // 300000 ms left gives levelScore 500.
            levelScore = (int) (timeLeft * 1000L / 600000L);
        }
        // messagePending delays the freeze by one update, so the frame that opened the message still
        // runs to completion.
        if (messagePending) {
            messagePending = false;
            messageOpen = true;
        }
    }

    private static final Sprite loadSpriteByKeys(int spriteId, String descriptionName, String sheetName, boolean isMenu) {
        if (integrityKey7 != GuardTable.keys[7]) {
            return null;
        }
        // Resources are looked up by the String hashCode of their names.
        return loadSprite(spriteId, GameScreen.findResourceId(descriptionName.hashCode()), GameScreen.findResourceId(sheetName.hashCode()), isMenu);
    }

    public static final Sprite loadSprite(int spriteId, int descriptionId, int sheetId, boolean isMenu) {
        if (integrityKey1 != GuardTable.keys[1]) {
            return null;
        }
        return loadSpriteFromSheet(spriteId, descriptionId, sheetId, -1, isMenu);
    }

    private static final Sprite loadSpriteFromSheet(int spriteId, int descriptionId, int sheetId, int paletteId, boolean isMenu) {
        if (integrityKey5 != GuardTable.keys[5]) {
            return null;
        }
        Sprite sheet;
        // With a palette id the sheet bytes are patched first, giving a recoloured copy with the
        // same frame layout.
        if (paletteId == -1) {
            sheet = new Sprite(sheetId);
        } else {
            sheet = new Sprite(GameScreen.patchBytes(GameScreen.getResourceBytes(sheetId), GameScreen.getResourceBytes(paletteId)));
        }
        // The description is read from the descriptionId resource.
        decodeSprites(spriteId, descriptionId, sheet, isMenu);
        return sheet;
    }

    private static final void decodeSprites(int spriteId, int descriptionId, Sprite sheet, boolean isMenu) {
        if (integrityKey7 != GuardTable.keys[7]) {
            return;
        }
        try {
            int count;
            int poseCount;
            int[] frameRects;
            int i;
            int rectNumber;
            int transform;
            int x;
            int y;
            int w;
            int h;
            int rect;

            // The three tables are created on first use with 24 slots, one per sprite id.
            if (spriteSets == null) {
                spriteSets = new Sprite[24][];
                frameIndices = new byte[24][][];
                frameOffsets = new byte[24][][];
            }

            byte[] bytes = GameScreen.getResourceBytes(descriptionId);

            // Header bytes 0 to 2 flag the packed layout, per-frame offsets and two-byte values;
            // values start at offset 3.
            boolean packed = bytes[0] == 1;
            boolean useOffsets = bytes[1] == 1;
            boolean wideValues = bytes[2] == 1;

            setReader(wideValues, 3);

            int entryCount = readValue(bytes);
            // In the packed layout a table of rectangles comes first, four values each, read later
            // as x, y, w, h. Then each frame gives a rectangle number and an extra transform for the
            // Sprite.
            if (packed) {
                frameRects = new int[entryCount * 4];
                i = 0;
                int j = 0;
                while (j < entryCount) {
                    rectNumber = readValue(bytes);
                    transform = readValue(bytes);
                    x = readValue(bytes);
                    y = readValue(bytes);

                    frameRects[i++] = rectNumber;
                    frameRects[i++] = transform;
                    frameRects[i++] = x;
                    frameRects[i++] = y;
                    j++;
                }

                // Frame list: per frame a rectangle number and a transform, plus the two offsets
                // when present; 0xFF in both leaves the frame null.
                count = readValue(bytes);
                spriteSets[spriteId] = new Sprite[count];
                if (useOffsets) {
                    frameOffsets[spriteId] = new byte[count][2];
                }

                i = 0;
                while (i < count) {
                    rectNumber = readValue(bytes);
                    transform = readValue(bytes);
                    if (useOffsets) {
                        frameOffsets[spriteId][i][0] = (byte) readValue(bytes);
                        frameOffsets[spriteId][i][1] = (byte) readValue(bytes);
                    }

                    // 0xFF in both values marks an empty frame
                    if ((rectNumber != 0xFF) || (transform != 0xFF)) {
                        rect = rectNumber * 4;
                        x = frameRects[rect++];
                        y = frameRects[rect++];
                        w = frameRects[rect++];
                        h = frameRects[rect];

                        spriteSets[spriteId][i] = new Sprite(sheet, x, y, w, h, transform);
                    }
                    i++;
                }
            } else {
                // Unpacked layout: each frame gives its own x, y, w and h, and a zero width or
                // height leaves the frame null.
                spriteSets[spriteId] = new Sprite[entryCount];
                if (useOffsets) {
                    frameOffsets[spriteId] = new byte[entryCount][2];
                }

                int k = 0;
                while (k < entryCount) {
                    x = readValue(bytes);
                    y = readValue(bytes);
                    w = readValue(bytes);
                    h = readValue(bytes);

                    if (useOffsets) {
                        frameOffsets[spriteId][k][0] = (byte) readValue(bytes);
                        frameOffsets[spriteId][k][1] = (byte) readValue(bytes);
                    }
                    if ((w != 0) && (h != 0)) {
                        spriteSets[spriteId][k] = new Sprite(sheet, x, y, w, h);
                    } else {
                        spriteSets[spriteId][k] = null;
                    }
                    k++;
                }
            }

            // Animations: per animation a pose count and that many frame numbers.
            count = readValue(bytes);
            frameIndices[spriteId] = new byte[count][];

            i = 0;
            while (i < count) {
                poseCount = readValue(bytes);
                frameIndices[spriteId][i] = new byte[poseCount];

                int p = 0;
                while (p < poseCount) {
                    frameIndices[spriteId][i][p] = (byte) readValue(bytes);
                    p++;
                }
                i++;
            }
        } catch (Exception garbage) {
            System.out.println(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("id=").append(spriteId).toString()).append(" spriteResource=").toString()).append(descriptionId).toString()
                    + new StringBuffer().append(" ptr=").append(readerPos).toString());
            garbage.printStackTrace();
        }
        System.gc();
    }

    private static final void setReader(boolean useShort, int offset) {
        if (integrityKey2 != GuardTable.keys[2]) {
            return;
        }
        readerPos = offset;
        readerWidth = (useShort ? 2 : 1);
    }

    // Reads one unsigned byte, or one big-endian unsigned short when the reader is set to two bytes.
    private static final int readValue(byte[] source) {
        int result;

        if (integrityKey1 != GuardTable.keys[1]) {
            return 0;
        }
        if (readerWidth == 2) {
            // Bytes 0x01 and 0x2C read as 300.
            result = (source[readerPos] & 255) << 8 | source[readerPos + 1] & 255;
        } else {
            result = source[readerPos] & 255;
        }
        readerPos = readerPos + readerWidth;

        return result;
    }

    public static final void drawSprite(int spriteId, int animId, int pose, Graphics g, int x, int y) {
        if (integrityKey2 != GuardTable.keys[2]) {
            return;
        }
        Sprite result;
        // Animation and pose map to a frame number through frameIndices, and a null frame draws
        // nothing.
        if ((result = spriteSets[spriteId][frameIndices[spriteId][animId][pose]]) != null) {
            result.draw(g, x, y);
        }
    }

    public static final void drawSpriteAnchored(int spriteId, int animId, int pose, Graphics g, int x, int y) {
        if (integrityKey4 != GuardTable.keys[4]) {
            return;
        }
        byte frameNumber = frameIndices[spriteId][animId][pose];
        // Needs a set loaded with offsets. The frame is drawn up and left by its offset.
        int anchoredX = x - frameOffsets[spriteId][frameNumber][0];
        int anchoredY = y - frameOffsets[spriteId][frameNumber][1];
        Sprite result;
        if ((result = spriteSets[spriteId][frameNumber]) != null) {
            result.draw(g, anchoredX, anchoredY);
        }
    }

    public static final void drawSpriteOffset(int spriteId, int animId, int pose, Graphics g, int x, int y) {
        if (integrityKey7 != GuardTable.keys[7]) {
            return;
        }
        byte frameNumber = frameIndices[spriteId][animId][pose];
        // Same as drawSpriteAnchored, but the offset is added instead of subtracted.
        int anchoredX = x + frameOffsets[spriteId][frameNumber][0];
        int anchoredY = y + frameOffsets[spriteId][frameNumber][1];
        Sprite result;
        if ((result = spriteSets[spriteId][frameNumber]) != null) {
            result.draw(g, anchoredX, anchoredY);
        }
    }

    public static final void drawSpriteAligned(int spriteId, int animId, int pose, Graphics g, int x, int y, int anchor) {
        if (integrityKey4 != GuardTable.keys[4]) {
            return;
        }
        Sprite result;
        if ((result = spriteSets[spriteId][frameIndices[spriteId][animId][pose]]) != null) {
            result.draw(g, x, y, anchor);
        }
    }

    /**
     * frameNumber indexes the frames directly, without going through an animation.
     */
    public static final void drawSpriteAt(int spriteId, int frameNumber, Graphics g, int x, int y) {
        if (integrityKey0 != GuardTable.keys[0]) {
            return;
        }
        Sprite result;
        if ((result = spriteSets[spriteId][frameNumber]) != null) {
            result.draw(g, x, y, 20);
        }
    }

    public static final void drawSpriteFrame(int spriteId, int frameNumber, Graphics g, int x, int y, int anchor) {
        if (integrityKey3 != GuardTable.keys[3]) {
            return;
        }
        Sprite result;
        if ((result = spriteSets[spriteId][frameNumber]) != null) {
            result.draw(g, x, y, anchor);
        }
    }

    public static final Sprite getSprite(int spriteId, int animId, int pose) {
        if (integrityKey2 != GuardTable.keys[2]) {
            return null;
        }
        return spriteSets[spriteId][frameIndices[spriteId][animId][pose]];
    }

   public final void drawGem(int mode, int chainColor, int conveyorFrame, Graphics graphics, int x, int y) {
      if(integrityKey1 != GuardTable.keys[1]) {
         return;
      }

      // Mode 0 draws frame 2 a cell up, the colour dot, a portal frame and frame 3 when there are
      // four frames; other modes draw frames 0 and 1 with the dot.
      if(mode == 0) {
         gemSprites[2].draw(graphics, x, y - 24);
         dotSprites[chainColor].draw(graphics, x + 12 - (dotSprites[chainColor].width >> 1), y - 18);
         portalSprites[conveyorFrame].draw(graphics, x + 2, y + 2);
         if(gemSprites.length == 4) {
            gemSprites[3].draw(graphics, x, y);
         }
      } else {
         gemSprites[0].draw(graphics, x, y);
         gemSprites[1].draw(graphics, x, y - 24);
         dotSprites[chainColor].draw(graphics, x + 12 - (dotSprites[chainColor].width >> 1), y - 18);
      }

   }

   public final void drawEndpoint(int side, boolean isEntry, boolean animated, Graphics graphics, int x, int y) {
      if(integrityKey1 != GuardTable.keys[1]) {
         return;
      }

      int frame;
      // Sides 1, 2 and 4 give frames 1, 0 and 2, and any other side frame 3. Exits use the next
      // four frames.
      if(side == 1) {
         frame = 1;
      } else if(side == 2) {
         frame = 0;
      } else if(side == 4) {
         frame = 2;
      } else {
         frame = 3;
      }

      if(!isEntry) {
         frame += 4;
      }

      // Sides 8, 2 and 4 draw a cell higher, and side 2 is right-aligned in the cell. Sides 4 and
      // 1 move up 7 more pixels.
      if(side == 8 || side == 2 || side == 4) {
         y -= 24;
      }

      if(side == 2) {
         x += 24 - spriteSets[13][frame].width;
      }

      if(side == 4 || side == 1) {
         y -= 7;
      }

      spriteSets[13][frame].draw(graphics, x, y, 20);
      // Only side 4 adds a conveyor frame below.
      if(side == 4) {
         y += 31;
         int conveyorFrame = 0;
         if(animated) {
            // Active buttons run the conveyor frames in reverse. With beltFrame 0, isEntry draws
            // frame 2 and inactive draws frame 0.
            conveyorFrame = isEntry?2 - this.beltFrame:this.beltFrame;
         }

         portalSprites[conveyorFrame].draw(graphics, x + 2, y + 1);
      }

   }

   private final void refreshCursorAction() {
      if(integrityKey4 != GuardTable.keys[4]) {
         return;
      }

      computeCursorAction();
      // A zero at selectedTab in itemsLeft turns a placeable result (0) into 2.
      if(this.itemsLeft[this.selectedTab] == 0 && this.cursorAction == 0) {
         this.cursorAction = 2;
      }

   }

   private final void computeCursorAction() {
      if(integrityKey5 != GuardTable.keys[5]) {
         return;
      }

      int cell = this.cursorCellY * this.columns + this.cursorCellX;
      Cache entity;
      int index;
      switch(this.currentTool) {
      case 0:
         // Belt tool: 0 on a free floor cell, 1 on a plain belt or a pair end, 2 otherwise.
         if(this.isFreeTile(cell)) {
            this.cursorAction = 0;
         } else if(this.hasBelt(cell) && this.cellIndex[cell] == -1 || this.hasCellOfType(cell, 7) || this.hasCellOfType(cell, 8)) {
            this.cursorAction = 1;
         } else {
            this.cursorAction = 2;
         }

         return;
      case 1:
         // Switcher tool on an existing switcher: 1 when it has the current facing, 2 otherwise.
         for(index = 0; index < switchers.size(); ++index) {
            if((entity = (Cache)switchers.elementAt(index)).cellX == this.cursorCellX && entity.cellY == this.cursorCellY) {
               if(this.direction == entity.state[0]) {
                  this.cursorAction = 1;
               } else {
                  this.cursorAction = 2;
               }

               return;
            }
         }

         // Placement needs the centre and the three cells that facing joins all free.
         if(this.isFreeTile(cell) && (this.direction == 0 && this.isFreeTile(cell + this.columns) && this.isFreeTile(cell - 1) && this.isFreeTile(cell + 1) || this.direction == 1 && this.isFreeTile(cell - 1) && this.isFreeTile(cell - this.columns) && this.isFreeTile(cell + this.columns) || this.direction == 2 && this.isFreeTile(cell - this.columns) && this.isFreeTile(cell - 1) && this.isFreeTile(cell + 1) || this.direction == 3 && this.isFreeTile(cell + 1) && this.isFreeTile(cell - this.columns) && this.isFreeTile(cell + this.columns))) {
            this.cursorAction = 0;
         } else {
            this.cursorAction = 2;
         }

         return;
      case 2:
         // Once pairStage is nonzero, the base tile itself reports 1 before any free-cell test.
         if(this.pairStage != 0 && this.cursorCellX == this.baseX && this.cursorCellY == this.baseY) {
            this.cursorAction = 1;
         } else if(this.isFreeTile(cell)) {
            this.cursorAction = 0;
         } else if(this.hasBelt(cell) && this.cellIndex[cell] == -1) {
            this.cursorAction = 1;
         } else if(this.cellIndex[cell] != -1) {
            int kind;
            if((kind = ((Cache)this.cellDefs.elementAt(this.cellIndex[cell])).type) != 7 && kind != 8) {
               this.cursorAction = 2;
            } else {
               this.cursorAction = 1;
            }
         } else {
            this.cursorAction = 2;
         }

         return;
      // Reroute: only a belt cell is allowed.
      case 3:
         this.cursorAction = 2;
         if(this.hasBelt(cell)) {
            this.cursorAction = 0;
         }
         break;
      case 4:
         // Erase: a machine, switcher or pair end under the cursor gives 3, and so does a plain
         // belt or a belt on a machine's connector.
         for(index = 0; index < this.cellDefs.size(); ++index) {
            if(((entity = (Cache)this.cellDefs.elementAt(index)).type == 1 || entity.type == 6 || entity.type == 8 || entity.type == 7) && entity.occupies(this.cursorCellX, this.cursorCellY)) {
               this.cursorAction = 3;
               return;
            }
         }

         if(this.hasBelt(cell) && (this.cellIndex[cell] == -1 || this.hasCellOfType(cell, 1))) {
            this.cursorAction = 3;
         } else {
            this.cursorAction = 2;
         }

         return;
      case 5:
         // Machine tool: the same machine in the same rotation at the cursor gives 1, for removal.
         int footprintCell = this.connectorCell(this.selectedMachine, this.direction, this.cursorCellX, this.cursorCellY, 0);
         if((entity = this.getCellIfType(footprintCell, 1)) != null && entity.cellX == this.cursorCellX && entity.cellY == this.cursorCellY) {
            byte placedTile = entity.state[11];
            byte placedDirection = entity.state[9];
            if(placedTile == this.selectedMachine && this.direction == placedDirection && footprintCell == this.connectorCell(placedTile, placedDirection, this.cursorCellX, this.cursorCellY, 0)) {
               this.cursorAction = 1;
               return;
            }
         }

         // Width comes from machineWidth and rows from machineHeight. Footprint is read row-major and
         // slot keeps counting across rows. An entry of -1 needs no free cell.
         byte[] footprint = this.machineShapes[this.selectedMachine][this.direction];
         int footprintWidth = this.machineWidth(this.selectedMachine, this.direction, false);
         int footprintRows = this.machineHeight(this.selectedMachine, this.direction, false);
         int anchorCell = this.connectorCell(this.selectedMachine, this.direction, this.cursorCellX, this.cursorCellY, 0);
         int secondCell = this.connectorCell(this.selectedMachine, this.direction, this.cursorCellX, this.cursorCellY, 1);
         // Each connector cell must be free floor or a plain belt, and then every cell of the
         // shape must be free floor.
         if((this.isFreeTile(anchorCell) || this.hasBelt(anchorCell) && this.cellIndex[anchorCell] == -1) && (this.isFreeTile(secondCell) || this.hasBelt(secondCell) && this.cellIndex[secondCell] == -1)) {
            int slot = 0;

            for(int row = this.cursorCellY; row < this.cursorCellY + footprintRows; ++row) {
               cell = row * this.columns + this.cursorCellX;

               for(index = this.cursorCellX; index < this.cursorCellX + footprintWidth; ++slot) {
                  if(footprint[slot] != -1 && !this.isFreeTile(cell)) {
                     this.cursorAction = 2;
                     return;
                  }

                  ++index;
                  ++cell;
               }
            }

            this.cursorAction = 0;
            return;
         }

         this.cursorAction = 2;
      default:
      }
   }

   public final int connectorCell(int tile, int rotation, int x, int y, int part) {
      if(integrityKey6 != GuardTable.keys[6]) {
         return 0;
      }

      // Rotation r turns the connector offset r quarter turns clockwise in the w × h box; rotation
      // 1 maps (x, y) to (h - 1 - y, x). With w 3, h 2 and (2, 0), rotation 1 gives (1, 2).
      int lastX = this.machineTable[tile * 8 + 0] - 1;
      int lastY = this.machineTable[tile * 8 + 1] - 1;
      byte offsetX;
      byte offsetY;
      if(part == 0) {
         offsetX = this.machineTable[tile * 8 + 2];
         offsetY = this.machineTable[tile * 8 + 3];
      } else {
         offsetX = this.machineTable[tile * 8 + 5];
         offsetY = this.machineTable[tile * 8 + 6];
      }

      int dx;
      int dy;
      if(rotation == 1) {
         dx = -offsetY + lastY;
         dy = offsetX;
      } else if(rotation == 2) {
         dx = -offsetX + lastX;
         dy = -offsetY + lastY;
      } else if(rotation == 3) {
         dx = offsetY;
         dy = -offsetX + lastX;
      } else {
         dx = offsetX;
         dy = offsetY;
      }

      return (y + dy) * this.columns + (x + dx);
   }

   public final int connectorX(int tile, int rotation, int base, int part) {
      if(integrityKey7 != GuardTable.keys[7]) {
         return 0;
      }

      // Same mapping as connectorCell, returning the x part added to base; connectors may lie at
      // -1 or at the width.
      int lastX = this.machineTable[tile * 8 + 0] - 1;
      int lastY = this.machineTable[tile * 8 + 1] - 1;
      byte offsetX;
      byte offsetY;
      if(part == 0) {
         offsetX = this.machineTable[tile * 8 + 2];
         offsetY = this.machineTable[tile * 8 + 3];
      } else {
         offsetX = this.machineTable[tile * 8 + 5];
         offsetY = this.machineTable[tile * 8 + 6];
      }

      // Same rotation mapping as connectorCell, x component only. centerOnCursor reads a -1 result
      // from base 0 as a marker.
      if(rotation == 1) {
         return base + (-offsetY + lastY);
      } else if(rotation == 2) {
         return base + (-offsetX + lastX);
      } else {
         return rotation == 3?base + offsetY:base + offsetX;
      }
   }

   public final int connectorY(int tile, int rotation, int base, int part) {
      if(integrityKey7 != GuardTable.keys[7]) {
         return 0;
      }

      // Same mapping as connectorCell, returning the y part added to base.
      int lastX = this.machineTable[tile * 8 + 0] - 1;
      int lastY = this.machineTable[tile * 8 + 1] - 1;
      byte offsetX;
      byte offsetY;
      if(part == 0) {
         offsetX = this.machineTable[tile * 8 + 2];
         offsetY = this.machineTable[tile * 8 + 3];
      } else {
         offsetX = this.machineTable[tile * 8 + 5];
         offsetY = this.machineTable[tile * 8 + 6];
      }

      // Same rotation mapping as connectorCell, y component only.
      if(rotation == 1) {
         return base + offsetX;
      } else if(rotation == 2) {
         return base + (-offsetY + lastY);
      } else {
         return rotation == 3?base + (-offsetX + lastX):base + offsetY;
      }
   }

   public final byte connectorSide(int tile, int shift, int part) {
      if(integrityKey7 != GuardTable.keys[7]) {
         return 0;
      }

      int column;
      if(part == 0) {
         column = 4;
      } else {
         column = 7;
      }

      int value;
      // Shifting left by the rotation turns the side clockwise, and values above 8 wrap with >> 4.
      // Side 8 at rotation 1 gives 16, then 1; side 4 at rotation 3 gives 32, then 2.
      if((value = this.machineTable[tile * 8 + column] << shift) > 8) {
         value >>= 4;
      }

      return (byte)value;
   }

   private final void updateObjectLists(Cache entity, int mode) {
      if(integrityKey7 != GuardTable.keys[7]) {
         return;
      }

      boolean inMachines = false;
      boolean inSwitchers = false;
      boolean inGems = false;
      boolean inChains = false;
      boolean inPairStarts = false;
      boolean inPairEnds = false;
      boolean isCellDef = false;
      boolean inProducts = false;
      // Kinds 9 and 10 go only to cellDefs, and kind 0 only to products. Every kind goes to
      // allEntities.
      if(entity.type == 9 || entity.type == 10) {
         isCellDef = true;
      }

      if(entity.type == 7) {
         inPairStarts = true;
         isCellDef = true;
      } else if(entity.type == 8) {
         inPairEnds = true;
         isCellDef = true;
      } else if(entity.type == 1) {
         inMachines = true;
         isCellDef = true;
      } else if(entity.type == 6) {
         inSwitchers = true;
         isCellDef = true;
      } else if(entity.type == 3) {
         inGems = true;
         isCellDef = true;
      } else if(entity.type == 4) {
         inChains = true;
         isCellDef = true;
      } else if(entity.type == 0) {
         inProducts = true;
      }

      // mode 0 adds to each list; any other value removes.
      if(mode == 0) {
         if(inMachines) {
            machines.addElement(entity);
         }

         if(inSwitchers) {
            switchers.addElement(entity);
         }

         if(inGems) {
            gems.addElement(entity);
         }

         if(inChains) {
            chains.addElement(entity);
         }

         if(inPairStarts) {
            pairNearEnds.addElement(entity);
         }

         if(inPairEnds) {
            pairFarEnds.addElement(entity);
         }

         if(inProducts) {
            this.products.addElement(entity);
         }

         this.allEntities.addElement(entity);
         if(isCellDef) {
            this.cellDefs.addElement(entity);
         }
      } else {
         if(inMachines) {
            machines.removeElement(entity);
         }

         if(inSwitchers) {
            switchers.removeElement(entity);
         }

         if(inGems) {
            gems.removeElement(entity);
         }

         if(inChains) {
            chains.removeElement(entity);
         }

         if(inPairStarts) {
            pairNearEnds.removeElement(entity);
         }

         if(inPairEnds) {
            pairFarEnds.removeElement(entity);
         }

         if(inProducts) {
            this.products.removeElement(entity);
         }

         this.allEntities.removeElement(entity);
         // Removed cell pieces stay in cellDefs as type -1, so later slots still match cellIndex.
         if(isCellDef) {
            entity.type = -1;
         }
      }

   }

   private final void addObject(Cache entity) {
      if(integrityKey7 != GuardTable.keys[7]) {
         return;
      }

      this.updateObjectLists(entity, 0);
   }

   private final void removeObject(Cache entity) {
      if(integrityKey0 != GuardTable.keys[0]) {
         return;
      }

      this.updateObjectLists(entity, 1);
   }

   private final void centerOnCursor(boolean immediate) {
      if(integrityKey6 != GuardTable.keys[6]) {
         return;
      }

      // Skipped while a failure is shown, so the camera stays on it.
      if(this.actionMode != 3) {
         // The cursor is clamped to the map first.
         if(this.cursorCellX < 0) {
            this.cursorCellX = 0;
         } else if(this.cursorCellX >= this.columns) {
            this.cursorCellX = this.columns - 1;
         }

         if(this.cursorCellY < 0) {
            this.cursorCellY = 0;
         } else if(this.cursorCellY >= this.mapHeight) {
            this.cursorCellY = this.mapHeight - 1;
         }

         int tileX = this.cursorCellX;
         int tileY = this.cursorCellY;
         int areaWidth = 24;
         int areaHeight = 24;
         // Machine tool: centre on the shape plus its connectors, starting one row below the
         // cursor. A connector at -1 moves the area one cell left or up; otherwise one cell is
         // taken off that size.
         if(this.currentTool == 5) {
            tileY = this.cursorCellY + 1;
            areaWidth = Cache.cellToPixel(this.machineWidth(this.selectedMachine, this.direction, true));
            areaHeight = Cache.cellToPixel(this.machineHeight(this.selectedMachine, this.direction, true));
            if(this.connectorX(this.selectedMachine, this.direction, 0, 0) != -1 && this.connectorX(this.selectedMachine, this.direction, 0, 1) != -1) {
               areaWidth -= 24;
            } else {
               --tileX;
            }

            if(this.connectorY(this.selectedMachine, this.direction, 0, 0) != -1 && this.connectorY(this.selectedMachine, this.direction, 0, 1) != -1) {
               areaHeight -= 24;
            } else {
               --tileY;
            }
         }

         this.setScrollTarget(Cache.cellToPixel(tileX) + (areaWidth >> 1), Cache.cellToPixel(tileY) + (areaHeight >> 1), immediate);
      }
   }

   public final void centerOnTile(int tileX, int tileY, boolean immediate) {
      if(integrityKey0 != GuardTable.keys[0]) {
         return;
      }

      // +12 is the middle of a 24-pixel cell.
      this.setScrollTarget(Cache.cellToPixel(tileX) + 12, Cache.cellToPixel(tileY) + 12, immediate);
   }

   public final void setScrollTarget(int x, int y, boolean immediate) {
      if(integrityKey3 != GuardTable.keys[3]) {
         return;
      }

      // Turns a centre point into a top-left view and clamps it; x 100 on a 176-wide screen gives
      // 12. A map narrower than the screen ends at 0.
      this.scrollTargetX = x - (this.screenWidth >> 1);
      this.scrollTargetY = y - (this.screenHeight >> 1);
      if(this.scrollTargetX >= this.pixelWidth - this.screenWidth) {
         this.scrollTargetX = this.pixelWidth - this.screenWidth - 1;
      }

      if(this.scrollTargetY >= this.pixelHeight - this.screenHeight) {
         this.scrollTargetY = this.pixelHeight - this.screenHeight - 1;
      }

      if(this.scrollTargetX < 0) {
         this.scrollTargetX = 0;
      }

      if(this.scrollTargetY < 0) {
         this.scrollTargetY = 0;
      }

      // Without immediate, only the target moves and updateScroll eases scrollX and scrollY toward
      // it.
      if(immediate) {
         this.scrollX = this.scrollTargetX;
         this.scrollY = this.scrollTargetY;
      }

   }

   private final void updateScroll() {
      if(integrityKey2 != GuardTable.keys[2]) {
         return;
      }

      if(this.actionMode == 1 || this.actionMode == 2) {
         if(this.freeCamera == 0) {
            // While running with the camera not free, the view follows followedProduct. When it
            // sits on a piece other than a machine and its state[0] is not 9 or 10, that piece's
            // centre is used instead.
            if(this.followedProduct.links[0] != null && this.followedProduct.state[0] != 9 && this.followedProduct.state[0] != 10) {
               Cache target;
               if((target = this.followedProduct.links[0]).type == 1) {
                  this.setScrollTarget(this.followedProduct.pixelX, this.followedProduct.pixelY, false);
               } else {
                  this.setScrollTarget(target.pixelX + target.spanW / 2, target.pixelY + target.spanH / 2, false);
               }
            } else {
               this.setScrollTarget(this.followedProduct.pixelX, this.followedProduct.pixelY, false);
            }
         }
      }

      // Ease the view toward the scroll target.
      int dx = this.scrollTargetX - this.scrollX;
      int dy = this.scrollTargetY - this.scrollY;
      // Moves a quarter of the gap, or half when the quarter rounds to 0, or the whole gap when it
      // is exactly 1: gaps 40, 3 and 1 move 10, 1 and 1.
      dx = dx != 1?(dx >> 2 == 0?dx >> 1:dx >> 2):dx;
      this.scrollX += dx;
      dy = dy != 1?(dy >> 2 == 0?dy >> 1:dy >> 2):dy;
      this.scrollY += dy;
      // Converts pixels to visible tile bounds with 24-pixel tiles. With scrollX = 50 on a
      // 176-wide screen, columns 2 to 9 are drawn. clipBottom gets one extra row before the clamp
      // below.
      this.clipLeft = this.scrollX / 24;
      this.clipTop = this.scrollY / 24;
      this.clipRight = (this.scrollX + this.screenWidth - 1) / 24;
      this.clipBottom = (this.scrollY + this.screenHeight - 1) / 24 + 1;
      if(this.clipLeft < 0) {
         this.clipLeft = 0;
      }

      if(this.clipTop < 0) {
         this.clipTop = 0;
      }

      if(this.clipRight >= this.columns) {
         this.clipRight = this.columns - 1;
      }

      if(this.clipBottom >= this.mapHeight) {
         this.clipBottom = this.mapHeight - 1;
      }

   }

   private final void advanceScript() {
      if(integrityKey2 != GuardTable.keys[2]) {
         return;
      }

      // Eases toward the tour point rather than snapping; handleInput snaps when a key is pressed.
      this.centerOnTile(this.scriptPoints[this.scriptPos], this.scriptPoints[this.scriptPos + 1], false);
      this.scriptPos += 2;
   }

   public final byte[] rotateShape(int width, int height, byte[] pixels, byte[] palette) {
      if(integrityKey0 != GuardTable.keys[0]) {
         return null;
      }

      byte[] result = new byte[pixels.length];
      int out = 0;

      // Reads columns left to right, each from bottom to top, turning the grid a quarter clockwise
      // into a height-wide result. Values go through palette and -1 stays -1; [a b; c d; e f]
      // becomes [e c a; f d b].
      for(int column = 0; column < width; ++column) {
         for(int row = height - 1; row >= 0; --row) {
            byte pixel;
            if((pixel = pixels[row * width + column]) == -1) {
               result[out++] = -1;
            } else {
               result[out++] = palette[pixel];
            }
         }
      }

      return result;
   }

   private final void loadProductSprites(int theme) {
      if(integrityKey1 != GuardTable.keys[1]) {
         return;
      }

      Sprite paletteFreeImage = null;
      byte[] paletteFreeData;
      boolean hasPaletteFree;
      // An optional _nopal image and .plte palette. When they exist, frames from the base image
      // also get palette-patched copies.
      if(hasPaletteFree = (paletteFreeData = GameScreen.getResourceByName((new StringBuffer()).append("product_t").append(theme).append("_nopal.png").toString())) != null) {
         paletteFreeImage = new Sprite(paletteFreeData);
      }

      byte[] imageData = GameScreen.getResourceByName((new StringBuffer()).append("product_t").append(theme).append(".png").toString());
      byte[] palette = null;
      if(hasPaletteFree) {
         palette = GameScreen.getResourceByName((new StringBuffer()).append("product_t").append(theme).append(".plte").toString());
      }

      Sprite baseImage = new Sprite(imageData);
      Sprite recoloredImage = hasPaletteFree?new Sprite(GameScreen.patchBytes(imageData, palette)):null;
      byte[] frameData = GameScreen.getResourceByName((new StringBuffer()).append("product_t").append(theme).append(".dat").toString());
      // Values start at offset 1, and byte 0 selects two-byte values.
      this.setReader(frameData[0] == 1, 1);

      int frameCount = this.readValue(frameData);
      this.productFrames = new Sprite[frameCount];
      this.recoloredProductFrames = new Sprite[frameCount];

      // Per frame: source (0 for the base image, otherwise the palette-free one), then left, top,
      // width and height.
      for(int frame = 0; frame < frameCount; ++frame) {
         int source = this.readValue(frameData);
         int left = this.readValue(frameData);
         int top = this.readValue(frameData);
         int width = this.readValue(frameData);
         int height = this.readValue(frameData);
         if(source == 0) {
            this.productFrames[frame] = new Sprite(baseImage, left, top, width, height);
            if(hasPaletteFree) {
               this.recoloredProductFrames[frame] = new Sprite(recoloredImage, left, top, width, height);
            }
         } else {
            this.productFrames[frame] = new Sprite(paletteFreeImage, left, top, width, height);
         }
      }

      int blockCount = this.readValue(frameData);
      this.frameBlocks = new byte[blockCount][];

      // Per block: a part count, then for each of the 8 facings that many (frame, transform, dx,
      // dy) entries.
      for(int block = 0; block < blockCount; ++block) {
         int partCount = this.readValue(frameData);
         this.frameBlocks[block] = new byte[partCount * 8 * 4];
         int offset = 0;

         for(int facing = 0; facing < 8; ++facing) {
            for(int part = 0; part < partCount; ++part) {
               byte[] blockData = this.frameBlocks[block];
               byte frameId = (byte)this.readValue(frameData);
               byte transform = (byte)this.readValue(frameData);
               byte offsetX = (byte)this.readValue(frameData);
               byte offsetY = (byte)this.readValue(frameData);
               blockData[offset++] = frameId;
               blockData[offset++] = transform;
               blockData[offset++] = offsetX;
               blockData[offset++] = offsetY;
            }
         }
      }

      // Groups: count, draw origin, then for each group and facing a list of block ids.
      int groupCount = this.readValue(frameData);
      this.productOriginX = this.readValue(frameData);
      this.productOriginY = this.readValue(frameData);
      this.frameGroups = new byte[groupCount * 8][];

      for(int group = 0; group < groupCount; ++group) {
         for(int facing = 0; facing < 8; ++facing) {
            int slot = group * 8 + facing;
            int length = this.readValue(frameData);
            this.frameGroups[slot] = new byte[length];

            for(int index = 0; index < length; ++index) {
               byte blockId = (byte)this.readValue(frameData);
               this.frameGroups[slot][index] = blockId;
            }
         }
      }

      // One bank per group, plus one when a recoloured set exists.
      this.bankCount = (byte)(groupCount + (hasPaletteFree?1:0));
   }

   public final void drawFrameGroup(int group, boolean recolored, int facing, Graphics graphics, int x, int y) {
      if(integrityKey6 != GuardTable.keys[6]) {
         return;
      }

      x -= this.productOriginX;
      y -= this.productOriginY;
      byte[] blocks = this.frameGroups[group * 8 + facing];

      for(int index = 0; index < blocks.length; ++index) {
         byte blockId = blocks[index];

         byte[] blockData;
         int partCount;
         // A block stores parts × 8 facings × 4 bytes, so length >> 5 is the part count and a
         // facing's entries start at parts × facing × 4; two parts at facing 3 start at 24.
         int offset = (partCount = (blockData = this.frameBlocks[blockId]).length >> 5) * facing * 4;
         for(int part = 0; part < partCount; ++part) {
            byte frame = blockData[offset++];
            byte transform = blockData[offset++];
            byte offsetX = blockData[offset++];
            byte offsetY = blockData[offset++];
            // Frame -1 is an empty part.
            if(frame != -1) {
               // recoloredProductFrames entries are null when no _nopal resource exists or the frame came from
               // the palette-free image. The plain frame is drawn instead.
               if(recolored && this.recoloredProductFrames[frame] != null) {
                  this.recoloredProductFrames[frame].drawTransformed(graphics, x + offsetX, y + offsetY, transform);
               } else {
                  this.productFrames[frame].drawTransformed(graphics, x + offsetX, y + offsetY, transform);
               }
            }
         }
      }

   }

   public final byte oppositeDirection(int bits) {
      if(integrityKey7 != GuardTable.keys[7]) {
         return 0;
      }

      // Single bits map to their opposite, 16 maps to itself and any combination gives 0, so
      // tracePath's dead-end test matches only single ends.
      bits &= 31;
      if(bits == 1) {
         return 4;
      } else if(bits == 4) {
         return 1;
      } else if(bits == 8) {
         return 2;
      } else if(bits == 2) {
         return 8;
      } else {
         return (byte)(bits == 16?16:0);
      }
   }
}
