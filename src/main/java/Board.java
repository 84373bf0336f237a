import java.util.Vector;

public final class Board {

    public GameScreen game;
    public static Board instance;
    public int mode;
    public int screenWidth = 176;
    public int height = 220;
    private int offsetX, offsetY, bottomBarHeight;
    private int cursorX, cursorY;
    public int offsetX2, cursor;
    private byte[] cellStates;
    private byte[] layerFlags;
    private byte[] cellNumbers;
    private byte cursorIndex, drawMode, direction, edgeTile, layerCount;
    public byte frameWidth, bankCount;
    public long startTime;
    private long lastTimestamp;
    private static byte[] directionTable;
    private static byte[] glyphOffsets;
    public int columns, mapHeight, pixelWidth, pixelHeight, clipLeft, clipRight, clipTop, clipBottom;
    public byte[] cellFlags;

    public final byte getTileType(int cellNum) {
        // Returns 0 whenever integrityKey1 differs from GuardTable.entries[1]; the other checked
        // methods do the same with their own keys.
        if (integrityKey1 != GuardTable.entries[1]) {
            return 0;
        }
        // Only the low five bits are the tile type (0-31). Bit 64, which loadLevel sets on
        // occupied cells, is masked off, so 67 yields 3.
        return (byte) (cellFlags[cellNum] & 31);
    }

    public byte[] cellRotations;
    public byte[] cellIndex;
    public int cursorX2, cursorY2, exitX, exitY;
    public static Sprite[] conveyorSprites;
    public int flipIndex;
    public static Vector tileList;
    public static Vector doorList, gateList, enemies, doors, shieldObjects;
    public Vector cellDefs;
    public Vector beltList;
    public Vector drawOrder;
    public Vector allEntities;
    public Cache cursorRegion;
    public int moveCount, animDelay, animCount, elapsedTicks;
    public byte kind, fillKind;
    private byte[] commandStream;
    private byte[] extraData;
    private int scriptPos, moveTimer;
    public int ammo, cameraY, actionMode, cameraH;
    public Cache currentTrack;
    public boolean dirty, isLoaded;
    private String[] labels;
    private int menuIndex, listStart, lastMessageLine, menuH, levelKind, leftTextWidth;
    private int infoX, iconSpacing;
    private static Sprite iconLeft, iconMiddle, blankSprite;
    private static Sprite cursorSprite;
    private int hudX, hudY, hudW, blinkTimer, blinkCount;
    public boolean isDirty, blinkOn;
    public Cache selectedTile;
    private int blinkTimer2, flashState, buttonX, buttonY, boardWidth, boardHeight;
    private String[] hintLines;
    private String[] labelRows;
    public int frameCount;
    private int animBase, elapsedTime;
    private int bestLevel, bestTime, recordDelta;
    private boolean isNewRecord, bonusUnlocked, gameOver;
    private String messageText;
    public static Sprite[] fontSprites, fontSprites2, digitSprites, cursorSprites;
    public int levelIndex = -1, lastLevel = -1;
    public boolean assetsLoaded = false;
    public byte[][][] tileFrames;
    public byte[][][] animFrames;
    private byte[] frameTable;
    private Sprite[] animSprites, overlaySprites;
    private int scrollAccum, leftWidth, markerAnim, cellWidth, animCounter, bottomEdge, messageTimer;
    private static long lastTickTime;
    private static boolean isEnabled;
    private static byte pauseFlags;
    private long elapsed;
    private final static int[] dirBits = new int[]{8, 2, 1, 4};
    private int carry;
    public boolean isBusy;
    private int pendingCount, stage, animLength, baseX, baseY, animColor;
    public static byte[] iconIndices;
    public static int iconOffsetX, frameCounter;
    private static final short[] bitmasks = new short[]{341, 170, 414, 97, 311, 473};
    private static byte colorKey = (byte) 1;
    private static byte[] colorTable;
    public static final int[] colors = new int[]{2959872, 2829099, 1646136};
    private int animIndex;
    private static byte[] colorTable2;
    private static byte[] decodedTable;
    private static byte[] secondaryIcons;
    private static byte[] anchorTable;
    public Sprite[] frames;
    public Sprite[] altFrames;
    private byte[][] frameBlocks;
    private int frameBase, frameStep;
    private byte[][] frameGroups;
    public byte[] tileIds, finalValues, baseFlags;
    public static byte[] tileKinds;
    private static byte[] tileAltIcons;
    public boolean hidden;
    private byte lastDir, nextDir;
    private int maxVisibleCells, tileStride, startOffsetX, firstVisible, lastVisible;
    public static int selectedLevel = 3;

    public final boolean hasTileItem(int cellNum) {
        if (integrityKey3 != GuardTable.entries[3]) {
            return false;
        }
        /* true when the cell holds a tile type and has a rotation set */
        int tileType;
        // Rotation -1 is the empty value loadLevel writes into every cell.
        if (((tileType = cellFlags[cellNum] & 31) != 0) && (cellRotations[cellNum] != -1)) {
            return true;
        }
        return false;
    }

    public final static int[] levelTable = new int[]{100, 400, 800};
    public final static int[] scoreLevels = new int[]{10000, 20000, 37000, 50000, 70000, 90000};
    private final static int[] levelLabelIds = new int[]{95, 99, 100};
    private static byte[] bankA;
    private static byte[] bankB;
    private static byte borderSideId, borderTopId, borderBottomId;
    public static Sprite[][] buttonSprites;
    public static byte[][][] frameIndices;
    public static byte[][][] frameOffsets;
    private static int batchA, batchB;

    static {
        /* unused tables */
        int[] colorsA = {12255232, 47872, 187, 12255419};
        int[] colorsB = {16711680, 65280, 255, 16711935};
        byte[] sizes = {23, 23, 12, 12, 12};
    }

    public final boolean isSolid(int tileType) {
        if (integrityKey0 != GuardTable.entries[0]) {
            return false;
        }
        /* checks whether the tile is solid or not */
        if ((tileType >= 0) && (tileKinds[tileType] == 1)) {
            return true;
        }
        return false;
    }

    public final boolean isFreeTile(int cellNum) {
        if (integrityKey0 != GuardTable.entries[0]) {
            return false;
        }
        /* finds whether the tile is free - i.e. solid and with nothing placed on it */
        if (((cellIndex[cellNum] == -1) && (cellFlags[cellNum] == 0)) && (isSolid(tileIds[cellNum]) == true)) {
            return true;
        }
        return false;
    }
    public static int integrityKey0 = 19488;
    public static int integrityKey1 = 47527;
    public static int integrityKey2 = 47521;
    public static int integrityKey3 = 65403;
    public static int integrityKey4 = 35105;
    public static int integrityKey5 = 40361;
    public static int integrityKey6 = 41874;
    public static int integrityKey7 = 33950;

    public final byte getAnchor(int kind) {
        if (integrityKey3 != GuardTable.entries[3]) {
            return 0;
        }
        // Unlisted kinds fall through to -1, the same as kind 0.
        switch (kind) {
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
                return (byte) -1;
        }
    }

    /**
     * Main constructor of Board
     *
     * @param game - Instance of GameScreen
     * @param gameType - theme of the game
     * @param level - level number to load
     */
    public Board(GameScreen game, int gameType, int level) {
        this.game = game;
        instance = this;
        Cache.board = this;
        GameScreen.pendingWin = false;
        // Order matters: setTheme reads iconMiddle and sprite set 2, both loaded by loadAssets,
        // and loadLevel reads the levelIndex that setTheme sets.
        loadAssets();
        setTheme(gameType);
        loadLevel(gameType, level);
        loadProductSprites(gameType);
        startLevel();
    }

    /**
     * Creates the shared lists and loads the shared images once.
     */
    public final void loadAssets() {
        if (integrityKey4 != GuardTable.entries[4]) {
            return;
        }
        // The lists are rebuilt before the assetsLoaded check, so every call empties them even
        // when loading is skipped.
        tileList = new Vector(1);
        doorList = new Vector(1);
        gateList = new Vector(1);
        enemies = new Vector(1);
        doors = new Vector(1);
        shieldObjects = new Vector(1);
        allEntities = new Vector(5);
        beltList = new Vector(5);
        drawOrder = new Vector(5);
        cellDefs = new Vector(5);

        if (assetsLoaded) {
            return;
        }
        colorTable = GameScreen.getResourceBytes(65726);
        anchorTable = GameScreen.getResourceBytes(65727);
        bankB = GameScreen.getResourceBytes(65728);
        bankA = GameScreen.getResourceBytes(65729);
        directionTable = GameScreen.getResourceBytes(65731);
        GameScreen.getResourceBytes(65732);
        secondaryIcons = GameScreen.getResourceBytes(65733);
        colorTable2 = GameScreen.getResourceBytes(65734);
        iconIndices = GameScreen.getResourceBytes(65735);
        glyphOffsets = GameScreen.getResourceBytes(65736);
        tileKinds = GameScreen.getResourceBytes(65737);
        tileAltIcons = GameScreen.getResourceBytes(65738);

        // Drops the first byte and lowers each remaining one by 1; for example, {x, 5, 1} becomes
        // {4, 0}.
        decodedTable = new byte[colorTable2.length - 1];
        for (int i = 0; i < decodedTable.length; i++) {
            decodedTable[i] = (byte) (colorTable2[i + 1] - 1);
        }
        GameScreen.loadGlyphs(3);
        GameScreen.loadGlyphs(4);
        loadSprite(6, 65591, 65592, false);
        loadSpriteFromSheet(7, 65591, 65592, 65608, false);
        loadSpriteFromSheet(8, 65591, 65592, 65607, false);
        loadSprite(9, 65551, 65552, false);
        loadSpriteFromSheet(10, 65551, 65552, 65600, false);
        loadSpriteFromSheet(11, 65551, 65552, 65599, false);
        loadSpriteFromSheet(23, 65553, 65554, 65601, false);
        loadSpriteFromSheet(12, 65551, 65552, 65601, false);
        loadSprite(16, 65618, 65617, false);
        // Needs set 16, which is loaded on the line before.
        boardWidth = screenWidth - buttonSprites[16][15].width - 2;
        labelRows = GameScreen.wrapText(83, boardWidth, 3);
        cellWidth = buttonSprites[16][0].width;
        animCounter = buttonSprites[16][1].height - 3;
        bottomEdge = buttonSprites[16][0].height - 3;
        loadSprite(13, 65583, 65584, false);
        cursorSprite = new Sprite(65568);
        byte[] digitBase = GameScreen.getResourceBytes(65560);
        digitSprites = new Sprite[]{new Sprite(digitBase),
                new Sprite(GameScreen.patchBytes(digitBase, GameScreen.getResourceBytes(65602))),
                new Sprite(GameScreen.patchBytes(digitBase, GameScreen.getResourceBytes(65604))),
                new Sprite(GameScreen.patchBytes(digitBase, GameScreen.getResourceBytes(65603)))};
        byte[] cursorBase = GameScreen.getResourceBytes(65561);
        cursorSprites = new Sprite[]{new Sprite(cursorBase),
                new Sprite(GameScreen.patchBytes(cursorBase, GameScreen.getResourceBytes(65602))),
                new Sprite(GameScreen.patchBytes(cursorBase, GameScreen.getResourceBytes(65604))),
                new Sprite(GameScreen.patchBytes(cursorBase, GameScreen.getResourceBytes(65603)))};

        Sprite fontBase = new Sprite(65572);
        fontSprites2 = fontBase.split(fontBase.width / 24);
        loadSprite(1, 65581, 65582, false);
        loadSprite(2, 65542, 65543, false);
        iconMiddle = new Sprite(65555);
        blankSprite = new Sprite(65556);
        assetsLoaded = true;
    }

    public final void setTheme(int level) {
        if (integrityKey4 != GuardTable.entries[4]) {
            return;
        }
        // levelIndex starts at -1, so the first call always loads; later calls with the same theme
        // keep the current sprites.
        if (level == levelIndex) {
            return;
        }
        levelIndex = level;
        loadSpriteByKeys(0, "conveyor_sprite.dat", "conveyor_sprite_t" + levelIndex + ".png", false);
        conveyorSprites = new Sprite("conveyor_portal_t" + levelIndex + ".png").split(3);
        // The last three frames of set 0 serve as the border pieces.
        borderSideId = (byte) (buttonSprites[0].length - 3);
        borderTopId = (byte) (buttonSprites[0].length - 2);
        borderBottomId = (byte) (buttonSprites[0].length - 1);
        // Centres the portal in a 24-pixel cell, so width 18 gives 3. The next line with height 12
        // gives 24 - 12 - 7 = 5.
        iconOffsetX = (24 - conveyorSprites[0].width) >> 1;
        frameCounter = (24 - conveyorSprites[0].height) - 7;
        loadSpriteByKeys(21, "walls_floor_sprite.dat", "walls_floor_sprite_t" + levelIndex + ".png", false);
        loadSpriteByKeys(20, "machinetiles_sprite.dat", "machinetiles_t" + levelIndex + ".png", false);
        loadSpriteByKeys(3, "gate_sprite.dat", "gate_t" + levelIndex + ".png", false);
        if (levelIndex == 0) {
            loadSprite(5, 65575, 65576, false);
            fontSprites = (new Sprite(65538)).split(4);
        } else if (levelIndex == 1) {
            loadSprite(14, 65589, 65590, false);
            loadSprite(19, 65569, 65570, false);
        } else {
            loadSprite(15, 65573, 65574, false);
        }
        iconLeft = new Sprite("icon_owner_t" + levelIndex + ".png");
        infoX = screenWidth - 4 - iconMiddle.width - 8;
        int midLineWidth = getSprite(2, 1, 2).width;
        leftTextWidth = screenWidth - iconLeft.width - midLineWidth - 8;
        // Number of text lines, each line height plus 2, that fit in the icon height less 12. For
        // example, an icon 60 high with lines of 10 gives 48 / 12 = 4.
        iconSpacing = ((iconLeft.height - 4 - 4) - 4) / (GameScreen.lineHeights[3] + 2);
    }

    public final void loadLevel(int theme, int levelNum) {

        if (integrityKey0 != GuardTable.entries[0]) {
            return;
        }
        lastLevel = levelNum;

        byte[] data = GameScreen.getResourceByName("level_t" + theme + "_" + levelNum + ".dat");
        int offset = 0;
        levelKind = data[offset++];
        moveCount = data[offset++] + 2;
        animDelay = data[offset++] + 2;
        kind = data[offset++];
        animCount = data[offset++] + 2;
        elapsedTicks = data[offset++] + 2;
        fillKind = data[offset++];
        byte bonus = data[offset++];
        byte delay = data[offset++];
        byte timer = data[offset++];
        byte stepCount = data[offset++];

        // Holds stepCount coordinate pairs plus four tail bytes: exit x, exit y, then the cell two
        // steps out from the entry. The file supplies only the pairs; the tail is filled in below.
        this.commandStream = new byte[stepCount * 2 + 4];
        System.arraycopy(data, offset, this.commandStream, 0, this.commandStream.length - 4);
        // Stored coordinates leave out the two-cell border, so adding 2 maps them onto the padded
        // grid. The four zero tail bytes also become 2 here until they are overwritten.
        for (int i = 0; i < this.commandStream.length; i++) {
            this.commandStream[i] += 2;
        }

        // The tail is written after the +2 pass, so these already shifted values are not shifted
        // again; moving this above the loop would offset them by 4.
        this.commandStream[this.commandStream.length - 4] = (byte) this.animCount;

        this.commandStream[this.commandStream.length - 3] = (byte) this.elapsedTicks;

        // Skips only the bytes read from the file, not the four tail slots.
        offset += this.commandStream.length - 4;

        byte subCount = data[offset++];

        this.extraData = new byte[subCount * 2];
        System.arraycopy(data, offset, this.extraData, 0, this.extraData.length);

        offset += this.extraData.length;

        // In the demo build, theme 1 level 22 swaps the first two coordinate pairs and replaces
        // extraData with {0, 0, 1, 1}.
        if (GameScreen.isDemo() && (theme == 1) && (levelNum == 22)) {
            byte swapX = this.commandStream[0];
            byte swapY = this.commandStream[1];
            this.commandStream[0] = this.commandStream[2];
            this.commandStream[1] = this.commandStream[3];
            this.commandStream[2] = swapX;
            this.commandStream[3] = swapY;
            this.extraData = new byte[]{0, 0, 1, 1};
        }
        subCount = data[offset++];

        // Four bytes per entry; the second byte is the width later copied into cellNumbers.
        byte[] subData = new byte[subCount * 4];
        System.arraycopy(data, offset, subData, 0, subData.length);
        offset += subData.length;

        // Plus four for the two-cell border on each side.
        columns = data[offset++] + 4;
        mapHeight = data[offset++] + 4;
        pixelWidth = Cache.sizeFor(columns);
        pixelHeight = Cache.sizeFor(mapHeight);

        if (pixelWidth < screenWidth) {
            // Centres a narrow board; for example, pixelWidth 120 gives (176 - 120) >> 1 = 28. A
            // board at least as wide as the screen keeps its previous offset.
            offsetX = (screenWidth - pixelWidth) >> 1;
        }
        if (pixelHeight < height) {
            offsetY = (height - pixelHeight) >> 1;
            // The bottom bar takes the odd pixel: height 220 with pixelHeight 151 gives offsetY 34
            // and bottomBarHeight 35.
            bottomBarHeight = height - pixelHeight - offsetY;
        }

        int totalCells = columns * mapHeight;
        cellFlags = new byte[totalCells];
        cellRotations = new byte[totalCells];
        cellIndex = new byte[totalCells];
        baseFlags = new byte[totalCells];

        // -1 marks no rotation, no object and no base flag; isFreeTile and hasTileItem test
        // against this state.
        for (int k = cellFlags.length - 1; k >= 0; k--) {
            cellFlags[k] = 0;
            cellRotations[k] = -1;
            cellIndex[k] = -1;
            baseFlags[k] = -1;
        }

        tileIds = new byte[totalCells];
        finalValues = new byte[totalCells];

        // The default tile is the last frame index of set 21.
        byte defaultTile = (byte) ((frameIndices[21][0].length - 1));
        int col = 0;
        int row = 0;

        for (int k = 0; k < tileIds.length; k++) {
            // Only interior cells read a byte, so the file carries (columns-4)*(mapHeight-4) tile
            // bytes row by row. The two-cell border always gets the default tile, and so does a
            // stored -1.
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

        cursorRegion = new Cache(9);
        cursorRegion.setPosition(moveCount, animDelay);

        int cursorX = moveCount;
        int cursorY = animDelay;

        // kind picks the step: 1 moves up, 4 down, 8 left, 2 right. Any other value leaves the
        // cell on the entry itself.
        if (kind == 1) {
            cursorY--;
        } else if (kind == 4) {
            cursorY++;
        } else if (kind == 8) {
            cursorX--;
        } else if (kind == 2) {
            cursorX++;
        }

        int prevCell = cursorY * columns + cursorX;

        if (kind == 1) {
            // The cell below the entry gets tile -1, which isSolid always reports as not solid.
            tileIds[cursorRegion.index() + columns] = -1;
        }

        cellFlags[cursorRegion.index()] = 64;

        // The size is read before addObject, so it is the number of entries before this object.
        cellIndex[prevCell] = (byte) cellDefs.size();

        addObject(cursorRegion);
        recalcCell(prevCell);

        // A second step in the same direction, so exitX/exitY and the tail end two cells from the
        // entry.
        if (kind == 1) {
            cursorY--;
        } else if (kind == 4) {
            cursorY++;
        } else if (kind == 8) {
            cursorX--;
        } else if (kind == 2) {
            cursorX++;
        }

        exitX = cursorX;
        exitY = cursorY;

        commandStream[commandStream.length - 2] = (byte) cursorX;
        commandStream[commandStream.length - 1] = (byte) cursorY;

        Cache exitRegion = new Cache(10);
        exitRegion.setPosition(animCount, elapsedTicks);

        // These locals hide the exitX and exitY fields, which keep the values set on the entry
        // side above.
        int exitX = animCount;
        int exitY = elapsedTicks;

        if (fillKind == 1) {
            exitY--;
        } else if (fillKind == 4) {
            exitY++;
        } else if (fillKind == 8) {
            exitX--;
        } else if (fillKind == 2) {
            exitX++;
        }

        int nextCell = exitY * columns + exitX;

        if (fillKind == 1) {
            tileIds[exitRegion.index() + columns] = -1;
        }

        cellFlags[exitRegion.index()] = 64;

        cellIndex[nextCell] = (byte) cellDefs.size();

        addObject(exitRegion);
        recalcCell(nextCell);

        byte chainCount = data[offset++];

        for (int k = 0; k < chainCount; k++) {
            byte chainX = (byte) (data[offset++] + 2);
            byte chainY = (byte) (data[offset++] + 2);
            byte chainSize = data[offset++];

            Cache chain = new Cache(4);
            chain.setPosition(chainX, chainY);
            chain.data[2] = chainSize;
            // data[0] is 1 only when the tile just left of the chain cell is of kind 1; that
            // decides whether a link object goes one row below.
            chain.data[0] = (byte) ((tileKinds[tileIds[(chainY * columns + chainX) - 1]] == 1) ? 1 : 0);

            cellFlags[chainY * columns + chainX] |= 0x40;

            if (chain.data[0] == 1) {
                Cache link = new Cache(5);
                link.setPosition(chain.x, chain.y + 1);
                addObject(link);
            }

            byte enemyIdx = (byte) enemies.size();
            // Taken after any link object is added but before the chain itself, and reused for
            // both chain cells after the gem loop.
            byte cellIdx = (byte) cellDefs.size();

            chain.data[4] = enemyIdx;

            addObject(chain);

            // A chain without a link gets linkIndex and cost -1 and state 1.
            if (chain.data[0] == 0) {
                chain.linkIndex = -1;
                chain.cost = -1;
                chain.state = 1;
            }

            for (int m = 0; m < chainSize; m++) {
                byte gemType = data[offset++];
                byte gemX = (byte) (data[offset++] + 2);
                byte gemY = (byte) (data[offset++] + 2);

                Cache gem = new Cache(3);
                gem.setPosition(gemX, gemY);
                // Gem type 0 gets data[0] 1 and rotation 2; any other type gets data[0] 0,
                // rotation 0 and cost -1.
                gem.data[0] = (byte) ((gemType == 0) ? 1 : 0);
                gem.parents[0] = chain;
                gem.data[3] = enemyIdx;

                if (gem.data[0] == 0) {
                    gem.cost = -1;
                }

                // A gem covers two cells, and both point at its own entry.
                cellIndex[gem.getY() * columns + gem.getX()] = (byte) cellDefs.size();
                cellIndex[gem.getY2() * columns + gem.getX2()] = (byte) cellDefs.size();
                addObject(gem);

                cellFlags[gemY * columns + gemX] = 64;
                cellRotations[gemY * columns + gemX] = (gemType == 0) ? (byte) 2 : (byte) 0;

                recalcCell(gem.getY() * columns + gem.getX());
                recalcCell(gem.getY2() * columns + gem.getX2());
            }

            int gy = chain.getY() * columns + chain.getX();
            cellIndex[gy] = cellIdx;
            recalcCell(gy);

            gy = chain.getY2() * columns + chain.getX2();
            cellIndex[gy] = cellIdx;
            recalcCell(gy);
        }

        // subCount now holds the second count read above, not the extraData count.
        this.tileFrames = new byte[subCount][][];
        this.animFrames = new byte[subCount][][];
        this.frameTable = new byte[subCount * 8];

        this.animSprites = new Sprite[this.tileFrames.length];
        this.overlaySprites = new Sprite[this.tileFrames.length];

        byte[] widths = new byte[subCount];

        for (int m = 0; m < this.tileFrames.length; m++) {
            int pos = m * 4;

            byte b0 = subData[pos];
            byte b1 = subData[pos + 1];
            byte b2 = subData[pos + 2];
            byte b3 = subData[pos + 3];

            widths[m] = b1;
            this.frameWidth += b1;

            buildLevelImages(m, theme, b0, b2, b3);
        }

        // Five slots cover bonus, timer, delay and the two -1 terminators, plus one per sub-entry;
        // each zero header value drops a slot. Example: bonus 3, timer 0, delay 2 and two
        // sub-entries give 6 slots, {3, 2, w0, w1, -1, -1}.
        int frameCount = 5 + this.tileFrames.length;

        if (bonus == 0) {
            frameCount--;
        }

        if (timer == 0) {
            frameCount--;
        }

        if (delay == 0) {
            frameCount--;
        }

        cellNumbers = new byte[frameCount];

        int idx = 0;

        if (bonus > 0) {
            cellNumbers[idx++] = bonus;
        }

        if (timer > 0) {
            cellNumbers[idx++] = timer;
        }

        if (delay > 0) {
            cellNumbers[idx++] = delay;
        }

        System.arraycopy(widths, 0, cellNumbers, idx, widths.length);
        idx += widths.length;

        cellNumbers[idx++] = -1;
        cellNumbers[idx] = -1;

        cellStates = new byte[frameCount];
        layerFlags = new byte[frameCount];
        idx = 0;

        // cellStates codes follow the cellNumbers order: 0 bonus, 1 timer, 2 delay, 5 per
        // sub-entry, then 3 and 4 for the two terminator slots.
        if (bonus > 0) {
            layerFlags[idx] = 0;
            cellStates[idx++] = 0;
        }
        if (timer > 0) {
            layerFlags[idx] = 4;
            cellStates[idx++] = 1;
        }
        if (delay > 0) {
            // The delay slot gets layer flag 4 only in themes 0 and 1. levelIndex comes from
            // setTheme, which must run first.
            layerFlags[idx] = (byte) ((levelIndex < 2) ? 4 : 0);
            cellStates[idx++] = 2;
        }
        layerCount = (byte) idx;
        while (idx < (cellStates.length - 2)) {
            cellStates[idx++] = 5;
        }

        boolean mirrorExact;
        for (int m = 0; m < this.tileFrames.length; m++) {
            // A sub-entry counts as mirrored when the two cellIndexAt probes agree and frame 0 has
            // -1 at matching positions from both ends. For example, {-1, 3, 5, -1} passes and {-1,
            // 3, 5, 7} fails. Mirrored gets flag 2, otherwise 4.
            mirrorExact = cellIndexAt(m, 0, 0, 0, 0) == cellIndexAt(m, 2, 0, 0, 1);

            if (mirrorExact) {
                byte[] frame = this.tileFrames[m][0];
                int left = 0;
                int right = frame.length - 1;
                for (; left < right; left++, right--) {
                    if ((frame[left] == -1 && frame[right] != -1) || (frame[left] != -1 && frame[right] == -1)) {
                        mirrorExact = false;
                        break;
                    }
                }
            }
            layerFlags[layerCount + m] = (byte) (mirrorExact ? 2 : 4);
        }

        // After the fill loop idx is cellStates.length - 2, so these write the two final slots.
        layerFlags[idx] = 0;
        cellStates[idx++] = 3;
        layerFlags[idx] = 0;
        cellStates[idx] = 4;

        drawMode = cellStates[0];
        maxVisibleCells = 2;

        // Starts at 2 and counts only positive entries, so the -1 terminators never add to it.
        for (int m = 0; m < cellNumbers.length; m++) {
            if (cellNumbers[m] > 0) {
                maxVisibleCells++;
            }
        }
        computeLayout();
    }

}
