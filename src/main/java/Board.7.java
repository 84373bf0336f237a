import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Board {
    public Game game;
    public int mode;
    public int screenWidth = 176;
    public int height = 220;
    private int offsetX;
    private int offsetY;
    private int cursorX;
    private int cursorY;
    public int offsetX2;
    public int cursor;
    private byte[] cellStates;
    private byte drawMode;
    public long startTime;
    private long remainingTime;
    public byte[] cellFlags;
    public byte[] cellRotations;
    public byte[] cellIndex;
    public int cursorX2;
    public int cursorY2;
    public int callCount2;
    public static Vector tileList;
    public static Vector doorList;
    public static Vector gateList;
    public static Vector enemies;
    public static Vector doors;
    public static Vector shieldObjects;
    public Vector beltList;
    public Vector allEntities;
    public int stepCount;
    public int variant;
    private int moveTimer;
    public int ammo;
    public int hitCount;
    public int actionMode;
    public int cameraMode;
    public boolean dirty;
    public boolean isLoaded;
    private String[] labels;
    private int menuIndex;
    private int listStart;
    private int lastMessageLine;
    private int menuH;
    private int leftTextWidth;
    private int infoX;
    private int iconSpacing;
    private int hudX;
    private int blinkTimer;
    private int blinkCount;
    public boolean isDirty;
    public boolean blinkOn;
    public Cache selectedTile;
    private int blinkTimer2;
    public int frameCount;
    private int reportStep;
    private int elapsedTime;
    private int previousScore;
    private int bestTime;
    private int recordDelta;
    private boolean isNewRecord;
    private boolean bonusUnlocked;
    private boolean isGameOver;
    private String messageText;
    public int levelIndex = -1;
    public int lastLevel = -1;
    public byte[][][] tileFrames;
    private static boolean isEnabled;
    public static int iconOffsetX;
    public static int frameCounter;
    public static int iconOffsetY;
    public static final int[] levelTable;
    private static final int[] levelNameIds;
    public static Sprite[][] buttonSprites;
    public static byte[][][] frameIndices;
    public static byte[][][] frameOffsets;
    private static int batchA;
    private static int batchB;
    // Each method compares one of these against IntegrityCheck.keys and does nothing on a mismatch.
    public static int integrityKey0 = 19488;
    public static int integrityKey1 = 47527;
    public static int integrityKey2 = 47521;
    public static int integrityKey3 = 65403;
    public static int integrityKey4 = 35105;
    public static int integrityKey5 = 40361;
    public static int integrityKey6 = 41874;
    public static int integrityKey7 = 33950;

    // Inserts the thousands separator text between groups of three digits.
    public static final String formatNumber(int number) {
        if (integrityKey5 != IntegrityCheck.keys[5]) {
            return null;
        }
        String numStr = String.valueOf(number);
        for (int pos = numStr.length(); pos >= 3; pos--) {
            if (pos % 3 == 1) {
                // pos counts the characters left to the right of the insertion point plus one, so
                // a separator goes in wherever a multiple of three digits remains to the right.
                // Each insertion lands left of the digits still to be grouped, so it works for a
                // separator of any length. For example, 1234567 gives "1", separator, "234",
                // separator, "567". Numbers under 1000 come back unchanged.
                numStr = new StringBuffer().append(numStr.substring(0, numStr.length() - pos + 1)).append(Game.texts[20]).append(numStr.substring(numStr.length() - pos + 1)).toString();
            }
        }
        return numStr;
    }

    private final void prepareReport() {
        boolean allFilledBefore;

        if (integrityKey5 != IntegrityCheck.keys[5]) {
            return;
        }
        // Mode 5 is the report. This guard keeps a second call from adding levelTable again or
        // storing the score twice.
        if (this.mode == 5) {
            return;
        }
        allFilledBefore = Game.allCellsFilled();
        if (Game.countFilled(levelIndex) == 9) {
            if (levelIndex < 2) {
                bonusUnlocked = true;
            }
        }
        // remainingTime is the value last set by update(). prepareReport must run before anything
        // else touches it.
        elapsedTime = 600000 - (int) remainingTime;
        previousScore = frameCount;
        Game.totalPlayTime += (long) elapsedTime;
        // The level is read before setCell so that recordDelta reflects a level-up caused by this
        // result alone.
        int oldLevel = Game.levelForScore(Game.totalScore());
        frameCount += levelTable[levelIndex];
        bestTime = frameCount;
        // A result is stored only when it beats the stored value for this cell. Ties keep the old
        // entry and report no new record.
        if (frameCount > Game.getCell(levelIndex, lastLevel)) {
            Game.scoreUploaded = false;
            isNewRecord = true;
            Game.setCell(levelIndex, lastLevel, frameCount);
        } else {
            isNewRecord = false;
        }
        int newLevel = Game.levelForScore(Game.totalScore());
        recordDelta = newLevel > oldLevel ? newLevel : -1;
        // This is true only when this very report filled the last cell, not when every cell was
        // already filled.
        isGameOver = allFilledBefore == false && Game.allCellsFilled() == true;
        messageText = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(Game.texts[101]).append("\n").toString()).append(Game.texts[102]).toString()).append(": %U\n\n").toString()).append(Game.texts[103]).toString()).append(": $%U\n").toString()).append(Game.texts[104]).toString()).append(": $%U\n").toString()).append(Game.texts[105]).toString()).append(": $%U\n\n").toString()).append(Game.texts[79]).toString()).toString()).toString();
        reportStep = 0;
        // Pending key presses are cleared so a key still held from play does not step through the
        // report.
        Game.clearKeyState();
        this.mode = 5;
    }

    private final void moveCursor() {
        int cameraX;
        int cameraY;

        if (integrityKey7 != IntegrityCheck.keys[7]) {
            return;
        }
        if (actionMode != 3) {
            // The free-camera toggle is ignored while a target is being shown.
            if (Game.consumePressed(16)) {
                cameraMode = 1 - cameraMode;
            }
        }
        if (cameraMode == 1) {
            cameraX = cursorX;
            cameraY = cursorY;
            // Left wins over right and up over down. Each pending key pans the camera by 10 px.
            if (Game.keyDownPending(4)) {
                cameraX -= 10;
            } else {
                if (Game.keyDownPending(8)) {
                    cameraX += 10;
                }
            }
            if (Game.keyDownPending(1)) {
                cameraY -= 10;
            } else {
                if (Game.keyDownPending(2)) {
                    cameraY += 10;
                }
            }
            // setScrollTarget takes the point to center on, so half the screen size is added to
            // the top-left corner.
            setScrollTarget(cameraX + (screenWidth / 2), cameraY + (height / 2), false);
        }
    }

    private final void updateTargeting() {
        String message;

        if (integrityKey3 != IntegrityCheck.keys[3]) {
            return;
        }
        if ((actionMode == 1) || (actionMode == 2)) {
            // ammo is decremented only when the timer has run out. A shot fires only if ammo was
            // still positive before that decrement.
            if (moveTimer <= 0 && ammo-- > 0) {
                splitCell();
                // The delay between shots is 15 frames in mode 1 and 7 frames (15 >> 1) in mode 2.
                moveTimer = 15 >> (actionMode == 1 ? 0 : 1);
            }
            moveTimer--;
            callCount2 = ((callCount2 + 1) % 3);
            return;
        }
        // The message appears only once the camera has reached its target.
        if ((actionMode == 3) && (offsetX2 == cursorX) && (cursor == cursorY)) {
            message = Game.texts[84 + hudX];
            // Messages 2 and 4 take the level name as their argument, and message 3 takes the name
            // of the selected entity's kind.
            if (hudX == 2 || hudX == 4) {
                message = Game.replaceArgs(message, new String[]{Game.texts[levelNameIds[levelIndex]]});
            } else if (hudX == 3) {
                byte entityKind = selectedTile.parts[0].values[4];
                message = Game.replaceArgs(message, new String[]{Game.texts[89 + entityKind]});
            }
            showMessage(message, 1, 1, true);
        }
    }

    private final void resetState() {
        if (integrityKey5 != IntegrityCheck.keys[5]) {
            return;
        }
        this.actionMode = 0;
        hudX = -1;
        moveTimer = 0;
        hitCount = 0;
        ammo = 5;
        cameraMode = 0;
        while (beltList.size() > 0) {
            // Belt entities are also removed from allEntities so they are no longer updated.
            this.allEntities.removeElement(beltList.elementAt(0));
            beltList.removeElementAt(0);
        }
        Cache e = null;
        for (int i = 0; i < gateList.size(); i++) {
            e = (Cache) gateList.elementAt(i);
            e.values[2] = 0;
            this.cellFlags[e.cellIndex()] &= ~0x10;
        }
        for (int i = 0; i < enemies.size(); i++) {
            e = (Cache) enemies.elementAt(i);
            e.values[3] = 0;
            e.values[5] = 0;
            e.values[6] = 0;
            int pos = e.cellIndex();
            // Every enemy cell gets its flags overwritten with 64, not just one bit cleared, and
            // its rotation reset to -1.
            this.cellFlags[pos] = 64;
            this.cellRotations[pos] = -1;
        }
        for (int i = 0; i < doorList.size(); i++) {
            e = (Cache) doorList.elementAt(i);
            e.values[3] = 0;
        }
        for (int i = 0; i < doors.size(); i++) {
            e = (Cache) doors.elementAt(i);
            e.values[2] = 0;
            e.flags[0] = false;
        }
        for (int i = 0; i < shieldObjects.size(); i++) {
            e = (Cache) shieldObjects.elementAt(i);
            e.values[0] = 0;
            e.flags[0] = false;
        }
    }

    public final void selectTarget(Cache chosen) {
        if (integrityKey7 != IntegrityCheck.keys[7]) {
            return;
        }
        Hud.show(4, 0);
        invalidate(chosen);
        cameraMode = 1;
        // The fifth hit ends the round with the report.
        if (++hitCount == 5) {
            prepareReport();
        }
    }

    public final void beginTargeting(int messageId, Cache item) {
        if (integrityKey3 != IntegrityCheck.keys[3]) {
            return;
        }
        Hud.show(4, 7);
        Hud.setDelay(500);
        hudX = messageId;
        selectedTile = item;
        // The tile toggles every 2 updates, 6 times, for 12 updates in all. Then update() drops
        // the selection.
        blinkTimer = 2;
        blinkCount = 6;
        blinkOn = true;
        isDirty = true;
        cursorX2 = item.column;
        cursorY2 = item.row;
        refreshCell();
        cameraMode = 0;
        centerOnTile(cursorX2, cursorY2, false);
        // Action mode 3 is set last, so updateTargeting waits for the camera to reach this tile.
        actionMode = 3;
    }

    private final void showMessage(String text, int side, int closeAction, boolean waitForInput) {
        if (integrityKey6 != IntegrityCheck.keys[6]) {
            return;
        }
        setPauseFlag(8);
        Game.clearKeyState();
        int maxWidth = side == 0 ? leftTextWidth : infoX;
        if (Game.swapSoftKeys) {
            // When the soft keys are swapped, the text wraps narrower to leave room for the key
            // icon plus 4 px.
            maxWidth -= buttonSprites[16][12].frameWidth + 4;
        }
        menuIndex = side;
        labels = Game.wrapLines(text, maxWidth, 3);
        if (waitForInput) {
            isLoaded = true;
        } else {
            dirty = true;
        }
        listStart = 0;
        lastMessageLine = iconSpacing - 1;
        // The visible range is clamped so a short text does not run past its last line.
        if (lastMessageLine >= labels.length) {
            lastMessageLine = labels.length - 1;
        }
        // The close action is used by closeMessage: 1 resets the board, 2 switches to mode 3, and
        // any other value only closes the message.
        menuH = closeAction;
        blinkTimer2 = 10;
    }

    private final void closeMessage() {
        if (integrityKey0 != IntegrityCheck.keys[0]) {
            return;
        }
        clearPauseFlag(12);
        dirty = false;
        if (menuH == 1) {
            resetState();
        } else {
            if (menuH == 2) {
                mode = 3;
            }
        }
        blinkTimer2 = 10;
    }

    public final void update() {
        if (integrityKey7 != IntegrityCheck.keys[7]) {
            return;
        }
        if (Game.isFlagSet(0)) {
            prepareReport();
            return;
        }
        handleInput();
        updateAnimations();
        // While a message is up the world is frozen, and only the target blink keeps running.
        if (dirty) {
            if (actionMode == 3 && blinkCount > 0 && --blinkTimer == 0) {
                blinkTimer = 2;
                blinkOn = !blinkOn;
                if (--blinkCount == 0) {
                    selectedTile = null;
                    isDirty = false;
                }
            }
            return;
        }
        updateScroll();
        updateTargeting();
        if (actionMode != 2) {
            rebuildDrawOrder();
        }
        Enumeration e = allEntities.elements();
        while (e.hasMoreElements()) {
            ((Cache) e.nextElement()).update();
        }
        // In action mode 2 the draw order is rebuilt between two entity update passes, so entities
        // move twice per frame. In every other mode it is rebuilt once, before the single pass.
        if (actionMode == 2) {
            rebuildDrawOrder();
        }
        if (actionMode == 2) {
            Enumeration e2 = allEntities.elements();
            while (e2.hasMoreElements()) {
                ((Cache) e2.nextElement()).update();
            }
        }
        reorderDrawOrder();
        if (mode == 4 && !isEnabled) {
            // The clock runs for 600000 ms (ten minutes) from startTime and counts only in mode 4.
            // It stays frozen while isEnabled is set.
            remainingTime = 600000 - (int) (System.currentTimeMillis() - startTime);
            if (remainingTime < 0L) {
                remainingTime = 0L;
            }
            // This maps the remaining time onto 0..1000. For example, 300000 ms left gives 500,
            // and a finished clock gives 0.
            frameCount = (int) (remainingTime * 1000L / 600000L);
        }
        // isLoaded delays the freeze by one update, so the frame that opened the message still
        // runs to completion.
        if (isLoaded) {
            isLoaded = false;
            dirty = true;
        }
    }

    private static final Sprite loadSpriteByKeys(int spriteId, String imageKey, String headerKey, boolean isMenu) {
        if (integrityKey7 != IntegrityCheck.keys[7]) {
            return null;
        }
        // Resources are looked up by the hashCode of their name.
        return loadSprite(spriteId, Game.findResourceIndex(imageKey.hashCode()), Game.findResourceIndex(headerKey.hashCode()), isMenu);
    }

    public static final Sprite loadSprite(int spriteId, int imageId, int headerId, boolean isMenu) {
        if (integrityKey1 != IntegrityCheck.keys[1]) {
            return null;
        }
        return loadSpriteFromSheet(spriteId, imageId, headerId, -1, isMenu);
    }

    private static final Sprite loadSpriteFromSheet(int spriteId, int imageId, int headerId, int listId, boolean isMenu) {
        if (integrityKey5 != IntegrityCheck.keys[5]) {
            return null;
        }
        Sprite sheet;
        // With -1 the sheet comes from the header resource as is. Otherwise the header bytes are
        // patched with the list resource first.
        if (listId == -1) {
            sheet = new Sprite(headerId);
        } else {
            sheet = new Sprite(Game.patchBytes(Game.getResourceBytes(headerId), Game.getResourceBytes(listId)));
        }
        // The description is read from the imageId resource.
        decodeSprites(spriteId, imageId, sheet, isMenu);
        return sheet;
    }

    private static final void decodeSprites(int spriteId, int listId, Sprite sheet, boolean isMenu) {
        if (integrityKey7 != IntegrityCheck.keys[7]) {
            return;
        }
        try {
            int count;
            int poseSets;
            int[] frameRects;
            int i;
            int offset;
            int index;
            int x;
            int y;
            int w;
            int h;
            int rect;

            // All sprite sets share these 24 slots, indexed by spriteId, and a later load into the
            // same slot replaces the earlier one.
            if (buttonSprites == null) {
                buttonSprites = new Sprite[24][];
                frameIndices = new byte[24][][];
                frameOffsets = new byte[24][][];
            }

            byte[] bytes = Game.getResourceBytes(listId);

            // The header is three flag bytes. Every following value is read from offset 3 at the
            // width chosen by wideValues.
            boolean packed = bytes[0] == 1;
            boolean useOffsets = bytes[1] == 1;
            boolean wideValues = bytes[2] == 1;

            setReader(wideValues, 3);

            int count2 = readValue(bytes);
            // In the packed layout a table of rectangles comes first, four values each, read later
            // as x, y, w, h. Then each frame gives a rectangle number and an extra index for the
            // Sprite.
            if (packed) {
                frameRects = new int[count2 * 4];
                i = 0;
                int j = 0;
                while (j < count2) {
                    offset = readValue(bytes);
                    index = readValue(bytes);
                    x = readValue(bytes);
                    y = readValue(bytes);

                    frameRects[i++] = offset;
                    frameRects[i++] = index;
                    frameRects[i++] = x;
                    frameRects[i++] = y;
                    j++;
                }

                count = readValue(bytes);
                buttonSprites[spriteId] = new Sprite[count];
                if (useOffsets) {
                    frameOffsets[spriteId] = new byte[count][2];
                }

                i = 0;
                while (i < count) {
                    offset = readValue(bytes);
                    index = readValue(bytes);
                    if (useOffsets) {
                        frameOffsets[spriteId][i][0] = (byte) readValue(bytes);
                        frameOffsets[spriteId][i][1] = (byte) readValue(bytes);
                    }

                    // 0xFF in both values marks an empty frame
                    if ((offset != 0xFF) || (index != 0xFF)) {
                        rect = offset * 4;
                        x = frameRects[rect++];
                        y = frameRects[rect++];
                        w = frameRects[rect++];
                        h = frameRects[rect];

                        buttonSprites[spriteId][i] = new Sprite(sheet, x, y, w, h, index);
                    }
                    i++;
                }
            } else {
                buttonSprites[spriteId] = new Sprite[count2];
                if (useOffsets) {
                    frameOffsets[spriteId] = new byte[count2][2];
                }

                int k = 0;
                while (k < count2) {
                    x = readValue(bytes);
                    y = readValue(bytes);
                    w = readValue(bytes);
                    h = readValue(bytes);

                    if (useOffsets) {
                        frameOffsets[spriteId][k][0] = (byte) readValue(bytes);
                        frameOffsets[spriteId][k][1] = (byte) readValue(bytes);
                    }
                    // In the inline layout a zero width or height marks an empty frame.
                    if ((w != 0) && (h != 0)) {
                        buttonSprites[spriteId][k] = new Sprite(sheet, x, y, w, h);
                    } else {
                        buttonSprites[spriteId][k] = null;
                    }
                    k++;
                }
            }

            // Each animation is a list of frame numbers. They are stored as signed bytes, so only
            // 0..127 can index a frame.
            count = readValue(bytes);
            frameIndices[spriteId] = new byte[count][];

            i = 0;
            while (i < count) {
                poseSets = readValue(bytes);
                frameIndices[spriteId][i] = new byte[poseSets];

                int p = 0;
                while (p < poseSets) {
                    frameIndices[spriteId][i][p] = (byte) readValue(bytes);
                    p++;
                }
                i++;
            }
        } catch (Exception garbage) {
            System.out.println(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("id=").append(spriteId).toString()).append(" spriteResource=").toString()).append(listId).toString()
                    + new StringBuffer().append(" ptr=").append(batchA).toString());
            garbage.printStackTrace();
        }
        System.gc();
    }

    private static final void setReader(boolean useShort, int offset) {
        if (integrityKey2 != IntegrityCheck.keys[2]) {
            return;
        }
        // The reader state is static and shared, so only one description can be decoded at a time.
        batchA = offset;
        batchB = (useShort ? 2 : 1);
    }

    // Reads one unsigned byte, or one big-endian unsigned short when the reader is set to two bytes.
    private static final int readValue(byte[] source) {
        int result;

        if (integrityKey1 != IntegrityCheck.keys[1]) {
            return 0;
        }
        if (batchB == 2) {
            result = (source[batchA] & 255) << 8 | source[batchA + 1] & 255;
        } else {
            result = source[batchA] & 255;
        }
        // The read position advances by the value width, one or two bytes.
        batchA = batchA + batchB;

        return result;
    }

    public static final void drawSprite(int spriteId, int frameId, int poseSet, Graphics g, int x, int y) {
        if (integrityKey2 != IntegrityCheck.keys[2]) {
            return;
        }
        Sprite result;
        // The animation number and step select a frame through frameIndices.
        if ((result = buttonSprites[spriteId][frameIndices[spriteId][frameId][poseSet]]) != null) {
            result.draw(g, x, y);
        }
    }

    public static final void drawSpriteAnchored(int spriteId, int frameId, int poseSet, Graphics g, int x, int y) {
        if (integrityKey4 != IntegrityCheck.keys[4]) {
            return;
        }
        byte poseIndex = frameIndices[spriteId][frameId][poseSet];
        // This needs a sheet decoded with offsets, because frameOffsets stays null otherwise. The
        // stored offset is subtracted here, while drawSpriteOffset adds it.
        int anchoredX = x - frameOffsets[spriteId][poseIndex][0];
        int anchoredY = y - frameOffsets[spriteId][poseIndex][1];
        Sprite result;
        if ((result = buttonSprites[spriteId][poseIndex]) != null) {
            result.draw(g, anchoredX, anchoredY);
        }
    }

    public static final void drawSpriteOffset(int spriteId, int frameId, int poseSet, Graphics g, int x, int y) {
        if (integrityKey7 != IntegrityCheck.keys[7]) {
            return;
        }
        byte poseIndex = frameIndices[spriteId][frameId][poseSet];
        int anchoredX = x + frameOffsets[spriteId][poseIndex][0];
        int anchoredY = y + frameOffsets[spriteId][poseIndex][1];
        Sprite result;
        if ((result = buttonSprites[spriteId][poseIndex]) != null) {
            result.draw(g, anchoredX, anchoredY);
        }
    }

    public static final void drawSpriteScaled(int spriteId, int setId, int poseSet, Graphics g, int x, int y, int anchor) {
        if (integrityKey4 != IntegrityCheck.keys[4]) {
            return;
        }
        Sprite result;
        if ((result = buttonSprites[spriteId][frameIndices[spriteId][setId][poseSet]]) != null) {
            result.draw(g, x, y, anchor);
        }
    }

    /**
     * setId indexes the frames directly, without going through an animation.
     */
    public static final void drawSpriteAt(int spriteId, int setId, Graphics g, int x, int y) {
        if (integrityKey0 != IntegrityCheck.keys[0]) {
            return;
        }
        Sprite result;
        if ((result = buttonSprites[spriteId][setId]) != null) {
            // 20 is Graphics.TOP | Graphics.LEFT.
            result.draw(g, x, y, 20);
        }
    }

    public static final void drawSpriteFrame(int spriteId, int setId, Graphics g, int x, int y, int anchor) {
        if (integrityKey3 != IntegrityCheck.keys[3]) {
            return;
        }
        Sprite result;
        if ((result = buttonSprites[spriteId][setId]) != null) {
            result.draw(g, x, y, anchor);
        }
    }

    public static final Sprite getSprite(int spriteId, int setId, int poseSet) {
        if (integrityKey2 != IntegrityCheck.keys[2]) {
            return null;
        }
        return buttonSprites[spriteId][frameIndices[spriteId][setId][poseSet]];
    }
}
