import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One level of the game: the tile grid, the pieces placed on it and the cursor used to place them.
 */
public final class Board {
    public GameScreen game;
    public static Board instance;
    public int screenWidth = 176;
    public int counter;
    private byte[] cellUsed;
    private byte[] cellEnergy;
    private byte option;
    private byte direction;
    private byte tileType;
    public byte status;
    public long tileFrame;
    public int mapWidth;
    public int mapHeight;
    public byte[] cellFlags;
    public byte[] pieceKinds;
    public byte[] cellMap;
    public int posX;
    public int posY;
    public static Sprite[] iconSprites;
    public static Vector tiles;
    public Vector objects;
    public int timer;
    public int ticks;
    public int delay;
    public byte substate;
    public int displayMode;
    private static Sprite cursorSprite;
    public static Sprite[] panelSprites;
    public static Sprite[] dotSprites;
    public int levelIndex = -1;
    public byte[][][] tileShapes;
    public byte[][][] tileOverlays;
    private byte[] tileSizes;
    private int cursorMode;
    private int cursorDistance;
    private int pushDirection;
    public static byte[] cornerOverlays;
    public static int iconOffsetX;
    public static int iconOffsetY;
    private static final short[] blinkPatterns;
    private static byte highlightGroup;
    private static byte[] tileGroups;
    public static final int[] stageColors;
    private int editMode;
    public byte[] tileMap;
    public byte[] overlayMap;
    public byte[] savedTiles;
    private static byte labelFrame;
    public static Sprite[][] sprites;
    public static byte[][][] frames;

    /* Each method returns early when its value no longer matches the guard table. */
    public static int guard0 = 19488;
    public static int guard1 = 47527;
    public static int guard2 = 47521;
    public static int guard3 = 65403;
    public static int guard4 = 35105;
    public static int guard5 = 40361;
    public static int guard6 = 41874;
    public static int guard7 = 33950;

    private final void joinPieces() {
        if (guard7 != Guard.values[7]) {
            return;
        }
        int index = posY * mapWidth + posX;
        byte objectIndex = cellMap[index];
        Cache piece = (Cache) objects.elementAt(objectIndex);
        Cache first;
        Cache second;
        // A piece of cacheType 7 and its first child form the pair. Which one is first depends
        // only on that type, not on which one the cursor is on.
        if (piece.cacheType == 7) {
            first = piece;
            second = piece.children[0];
        } else {
            second = piece;
            first = piece.children[0];
        }
        int firstIndex = first.index();
        int secondIndex = second.index();
        cellMap[firstIndex] = -1;
        cellMap[secondIndex] = -1;
        removeObject(first);
        removeObject(second);
        propagate(secondIndex);
        propagate(firstIndex);
        // A saved value of -1 means no tile was covered, so the current tile is kept.
        if (savedTiles[firstIndex] != -1) {
            tileMap[firstIndex] = savedTiles[firstIndex];
        }
        if (savedTiles[secondIndex] != -1) {
            tileMap[secondIndex] = savedTiles[secondIndex];
        }
    }

    private final void moveCursor3() {
        if (guard6 != Guard.values[6]) {
            return;
        }
        // Cursor mode 0, and mode 1 on level 2, use moveCursor2 instead of the steered movement
        // below.
        if (cursorMode != 0 && (levelIndex != 2 || cursorMode != 1)) {
            boolean left = GameScreen.isKeyPressed(4);
            boolean right = GameScreen.isKeyPressed(8);
            boolean up = GameScreen.isKeyPressed(1);
            boolean down = GameScreen.isKeyPressed(2);
            // Mode 2 only records a push direction bit: up 1, right 2, down 4, left 8. The checks
            // run in order, so with several keys held the last one wins and left takes priority.
            if (cursorMode == 2) {
                if (up) {
                    pushDirection = 1;
                }
                if (right) {
                    pushDirection = 2;
                }
                if (down) {
                    pushDirection = 4;
                }
                if (left) {
                    pushDirection = 8;
                }
                return;
            }
            // A key pointing toward the facing side sends handleKeyPress(0); a key pointing away
            // sends handleKeyPress(1). Only the two remaining keys move the cursor.
            if (direction == 0 && left || direction == 1 && up || direction == 2 && right || direction == 3 && down) {
                handleKeyPress(0);
                return;
            }
            if (direction == 0 && right || direction == 1 && down || direction == 2 && left || direction == 3 && up) {
                handleKeyPress(1);
                return;
            }
            if (direction == 0) {
                // On level 0 the cursor can move away from the facing side only while
                // cursorDistance is below 4.
                if (up && posY > 0 && (levelIndex != 0 || cursorDistance < 4)) {
                    posY--;
                    cursorDistance++;
                    return;
                }
                if (down && posY < mapHeight - 1) {
                    posY++;
                    cursorDistance--;
                    // When the distance drops to 1, the cursor jumps three more cells and turns to
                    // face back the other way, with the distance set to 2. For example, facing 0
                    // at posY 10 with distance 2, pressing down goes to posY 11 and distance 1,
                    // then lands on posY 14 with distance 2, facing 2.
                    if (cursorDistance == 1) {
                        posY += 3;
                        cursorDistance = 2;
                        direction = 2;
                        return;
                    }
                }
            } else if (direction == 1) {
                if (right && posX < mapWidth - 1 && (levelIndex != 0 || cursorDistance < 4)) {
                    posX++;
                    cursorDistance++;
                    return;
                }
                if (left && posX > 0) {
                    posX--;
                    cursorDistance--;
                    if (cursorDistance == 1) {
                        posX -= 3;
                        cursorDistance = 2;
                        direction = 3;
                        return;
                    }
                }
            } else if (direction == 2) {
                if (up && posY > 0) {
                    posY--;
                    cursorDistance--;
                    if (cursorDistance == 1) {
                        posY -= 3;
                        cursorDistance = 2;
                        direction = 0;
                        return;
                    }
                } else if (down && posY < mapHeight - 1 && (levelIndex != 0 || cursorDistance < 4)) {
                    posY++;
                    cursorDistance++;
                    return;
                }
            } else if (direction == 3) {
                if (right && posX < mapWidth - 1) {
                    posX++;
                    cursorDistance--;
                    if (cursorDistance == 1) {
                        posX += 3;
                        cursorDistance = 2;
                        direction = 1;
                        return;
                    }
                } else if (left && posX > 0 && (levelIndex != 0 || cursorDistance < 4)) {
                    posX--;
                    cursorDistance++;
                }
            }
            return;
        }
        moveCursor2();
    }

    public final void placePiece() {
        if (guard4 != Guard.values[4]) {
            return;
        }
        int index = posY * mapWidth + posX;
        if (editMode == 1) {
            handleTileHit();
            // Only the first slot with cellUsed set to 1 loses one energy.
            for (int slot = 0; slot < cellUsed.length; slot++) {
                if (cellUsed[slot] == 1) {
                    cellEnergy[slot]--;
                    return;
                }
            }
            return;
        }
        Cache piece = new Cache(6);
        piece.cacheData[0] = direction;
        if (direction == 0) {
            piece.cacheData[2] = direction;
        }
        piece.setPos(posX, posY);
        piece.linkX = -1;
        piece.linkY = -1;
        piece.width = 1;
        piece.height = 1;
        cellFlags[index] |= 0x40;
        // Directions 1 and 3 give kind 1, directions 0 and 2 give kind 3.
        if (direction != 0 && direction != 2) {
            pieceKinds[piece.index()] = 1;
        } else {
            pieceKinds[piece.index()] = 3;
        }
        // The size is read before addObject, so cellMap records the index the piece had when the
        // count was taken.
        byte objectIndex = (byte) objects.size();
        addObject(piece);
        // Each direction marks three of the four neighbours and skips one side: 0 skips above, 1
        // skips right, 2 skips below, 3 skips left. The neighbours used must lie inside the map,
        // because the index arithmetic does not wrap-check rows.
        if (direction == 0 || direction == 1 || direction == 3) {
            cellMap[index + mapWidth] = objectIndex;
            recalcCell(index + mapWidth);
        }
        if (direction == 1 || direction == 2 || direction == 3) {
            cellMap[index - mapWidth] = objectIndex;
            recalcCell(index - mapWidth);
        }
        if (direction == 0 || direction == 2 || direction == 3) {
            cellMap[index + 1] = objectIndex;
            recalcCell(index + 1);
        }
        if (direction == 0 || direction == 1 || direction == 2) {
            cellMap[index - 1] = objectIndex;
            recalcCell(index - 1);
        }
    }

    private final void removePiece(Cache piece) {
        if (guard6 != Guard.values[6]) {
            return;
        }
        removeObject(piece);
        byte side = piece.cacheData[0];
        int index = piece.index();
        cellFlags[index] = 0;
        pieceKinds[index] = -1;
        // Uses the same side-to-neighbour rule as placePiece, so the three cells it marked are
        // cleared here.
        if (side == 0 || side == 1 || side == 3) {
            cellMap[index + mapWidth] = -1;
            propagate(index + mapWidth);
        }
        if (side == 1 || side == 2 || side == 3) {
            cellMap[index - mapWidth] = -1;
            propagate(index - mapWidth);
        }
        if (side == 0 || side == 2 || side == 3) {
            cellMap[index + 1] = -1;
            propagate(index + 1);
        }
        if (side == 0 || side == 1 || side == 2) {
            cellMap[index - 1] = -1;
            propagate(index - 1);
        }
        // Released only after its cells are cleared and propagated.
        piece.release();
    }

    /**
     * Places a multi-cell piece of the selected tile type at the cursor, or removes the one there in edit mode.
     * The tiles it covers are saved and restored when it is erased.
     */
    private final void placeGroup() {
        if (guard0 != Guard.values[0]) {
            return;
        }
        int columns = countCellX(tileType, direction, false);
        int rows = countCellY(tileType, direction, false);
        // In edit mode the columns and rows computed above go unused; only a piece whose origin is
        // exactly at the cursor is removed.
        if (editMode == 1) {
            removeTileAt(posX, posY);
            return;
        }
        int firstConnector = getConnectorIndex(tileType, direction, posX, posY, 0);
        int secondConnector = getConnectorIndex(tileType, direction, posX, posY, 1);
        // A connector landing on a cell with a tile item adds one energy to slot 0.
        if (hasTileItem(firstConnector)) {
            if (hasTileItem(firstConnector)) {
                cellEnergy[0]++;
            }
            propagate(firstConnector);
        }
        if (hasTileItem(secondConnector)) {
            if (hasTileItem(secondConnector)) {
                cellEnergy[0]++;
            }
            propagate(secondConnector);
        }
        byte[] shape = tileShapes[tileType][direction];
        int cell = 0;
        for (int row = 0; row < rows; row++) {
            int index = (posY + row) * mapWidth + posX;
            for (int column = 0; column < columns; column++) {
                // Only cells of the shape that are not -1 are claimed. A -1 marks a gap in the
                // piece's bounding box.
                if (shape[cell++] != -1) {
                    cellFlags[index] |= 0x20;
                }
                index++;
            }
        }
        Cache piece = new Cache(1);
        piece.cacheData[9] = direction;
        piece.cacheData[11] = tileType;
        piece.setPos(posX, posY);
        piece.setSize(columns, rows);
        byte objectIndex = (byte) objects.size();
        addObject(piece);
        int firstX = getTileX(tileType, direction, posX, 0);
        int firstY = getTileY(tileType, direction, posY, 0);
        byte firstFlag = getTileFlag(tileType, direction, 0);
        int firstIndex = firstY * mapWidth + firstX;
        // The connector flag names the side the piece is on: 1 below, 4 above, 8 right, 2 left.
        // That neighbouring cell gets bit 0x40.
        if (firstFlag == 1) {
            cellFlags[firstIndex + mapWidth] |= 0x40;
        } else if (firstFlag == 4) {
            cellFlags[firstIndex - mapWidth] |= 0x40;
        } else if (firstFlag == 8) {
            cellFlags[firstIndex + 1] |= 0x40;
        } else if (firstFlag == 2) {
            cellFlags[firstIndex - 1] |= 0x40;
        }
        // Layout of cacheData: 0-2 hold the first connector's x, y and flag, 3-5 the second's, 9
        // the direction and 11 the tile type. eraseTile and drawing read these positions. The
        // coordinates are stored as bytes, so only values up to 127 survive.
        piece.cacheData[0] = (byte) firstX;
        piece.cacheData[1] = (byte) firstY;
        piece.cacheData[2] = (byte) firstFlag;
        cellMap[firstIndex] = objectIndex;
        recalcCell(firstIndex);
        int secondX = getTileX(tileType, direction, posX, 1);
        int secondY = getTileY(tileType, direction, posY, 1);
        byte secondFlag = getTileFlag(tileType, direction, 1);
        int secondIndex = secondY * mapWidth + secondX;
        if (secondFlag == 1) {
            cellFlags[secondIndex + mapWidth] |= 0x40;
        } else if (secondFlag == 4) {
            cellFlags[secondIndex - mapWidth] |= 0x40;
        } else if (secondFlag == 8) {
            cellFlags[secondIndex + 1] |= 0x40;
        } else if (secondFlag == 2) {
            cellFlags[secondIndex - 1] |= 0x40;
        }
        piece.cacheData[3] = (byte) secondX;
        piece.cacheData[4] = (byte) secondY;
        piece.cacheData[5] = (byte) secondFlag;
        cellMap[secondIndex] = objectIndex;
        recalcCell(secondIndex);
        int width = countCellX(tileType, direction, false);
        int height = countCellY(tileType, direction, false);
        byte[] layout = tileShapes[tileType][direction];
        int layoutIndex = 0;
        for (int row = 0; row < height; row++) {
            int index = (posY + row) * mapWidth + posX;
            for (int column = 0; column < width; column++) {
                byte value;
                if ((value = layout[layoutIndex++]) != -1) {
                    // Each covered tile is saved before it is overwritten, so eraseTile and
                    // joinPieces can put it back.
                    savedTiles[index] = tileMap[index];
                    tileMap[index] = value;
                }
                index++;
            }
        }
        byte[] overlay = tileOverlays[tileType][direction];
        int overlayIndex = 0;
        for (int row = 0; row < height; row++) {
            int index = (posY + row) * mapWidth + posX;
            for (int column = 0; column < width; column++) {
                byte value;
                if ((value = overlay[overlayIndex++]) != -1) {
                    overlayMap[index] = value;
                }
                index++;
            }
        }
        // The two children exist only after generatePiece, so they are added last.
        piece.generatePiece();
        addObject(piece.children[0]);
        addObject(piece.children[1]);
    }

    private final void removeTileAt(int x, int y) {
        if (guard4 != Guard.values[4]) {
            return;
        }
        // Matches on the piece's origin cell only. Stops at the first match and does nothing if
        // none is found.
        Enumeration elems = tiles.elements();
        while (elems.hasMoreElements()) {
            Cache e = (Cache) elems.nextElement();
            if (e.xPos == x && e.yPos == y) {
                eraseTile(e);
                return;
            }
        }
    }

    private final void eraseTile(Cache e) {
        if (guard5 != Guard.values[5]) {
            return;
        }
        byte type = e.cacheData[11];
        byte side = e.cacheData[9];
        byte[] table = tileShapes[type][side];
        int columns = countCellX(type, side, false);
        int rows = countCellY(type, side, false);
        int cell = 0;
        for (int row = 0; row < rows; row++) {
            int index = (e.yPos + row) * mapWidth + e.xPos;
            for (int column = 0; column < columns; column++) {
                if (table[cell++] != -1) {
                    // All flag bits of covered cells are cleared, not only 0x20.
                    cellFlags[index] = 0;
                    if (savedTiles[index] != -1) {
                        tileMap[index] = savedTiles[index];
                    }
                    overlayMap[index] = -1;
                }
                index++;
            }
        }
        removeObject(e);
        removeObject(e.children[0]);
        removeObject(e.children[1]);
        int k = getConnectorIndex(type, side, e.xPos, e.yPos, 0);
        // Both connector cells are emptied and re-propagated after the objects are gone.
        cellMap[k] = -1;
        propagate(k);
        k = getConnectorIndex(type, side, e.xPos, e.yPos, 1);
        cellMap[k] = -1;
        propagate(k);
    }

    public final int countCellX(int type, int side, boolean isUb) {
        if (guard3 != Guard.values[3]) {
            return 0;
        }
        // tileSizes holds 8 bytes per type: byte 0 is the width and byte 1 the height for sides 0
        // and 2. Sides 1 and 3 swap them.
        byte w = side != 0 && side != 2 ? tileSizes[type * 8 + 1] : tileSizes[type * 8 + 0];
        int extra = 0;
        if (isUb) {
            int e;
            // With isUb set, one column is added for each connector lying outside the shape at x
            // -1 or x == w. For example, w 3 with connectors at x 3 and x 1 gives 4.
            if ((e = getTileX(type, side, 0, 0)) == -1 || e == w) {
                extra++;
            }
            if ((e = getTileX(type, side, 0, 1)) == -1 || e == w) {
                extra++;
            }
        }
        return w + extra;
    }

    public final int countCellY(int type, int side, boolean usf) {
        if (guard0 != Guard.values[0]) {
            return 0;
        }
        byte h = side != 0 && side != 2 ? tileSizes[type * 8 + 0] : tileSizes[type * 8 + 1];
        int extra = 0;
        if (usf) {
            int e;
            // With usf set, one row is added for each connector outside the shape at y -1 or y ==
            // h.
            if ((e = getTileY(type, side, 0, 0)) == -1 || e == h) {
                extra++;
            }
            if ((e = getTileY(type, side, 0, 1)) == -1 || e == h) {
                extra++;
            }
        }
        return h + extra;
    }

    public static final int cornerToIcon(int flag) {
        if (guard2 != Guard.values[2]) {
            return 0;
        }
        // Maps the eight corner codes built in drawCell to icons 0-7. Any other code falls back to
        // icon 0, the same as code 5.
        if (flag == 5) {
            return 0;
        } else if (flag == 17) {
            return 1;
        } else if (flag == 9) {
            return 2;
        } else if (flag == 20) {
            return 3;
        } else if (flag == 24) {
            return 4;
        } else if (flag == 6) {
            return 5;
        } else if (flag == 18) {
            return 6;
        } else if (flag == 10) {
            return 7;
        }
        return 0;
    }

    public final void drawCell(int type, int side, int ind, boolean ext, int pa, Graphics g, int x, int y) {
        if (guard5 != Guard.values[5]) {
            return;
        }
        int w = getTileX(type, side, 0, ind);
        int z = getTileY(type, side, 0, ind);
        byte rel = getTileFlag(type, side, ind);
        byte[] table = tileShapes[type][side];
        int o = countCellX(type, side, false);
        int m = countCellY(type, side, false);
        int cx = w;
        int cy = z;
        // Steps from the connector to the shape cell it is attached to, using the same flag
        // directions as placeGroup.
        if (rel == 1) {
            cy++;
        } else if (rel == 4) {
            cy--;
        } else if (rel == 8) {
            cx++;
        } else if (rel == 2) {
            cx--;
        }
        // The shape cell's open sides decide which corner sprite is used.
        boolean l = cx == 0;
        boolean r = cx == o - 1;
        boolean u = cy == 0;
        boolean dd = cy == m - 1;
        // Sides at the shape's border or next to an empty cell count as open
        if (!l) {
            l |= table[cy * o + cx - 1] == -1;
        }
        if (!r) {
            r |= table[cy * o + cx + 1] == -1;
        }
        if (!u) {
            u |= table[(cy - 1) * o + cx] == -1;
        }
        if (!dd) {
            dd |= table[(cy + 1) * o + cx] == -1;
        }
        int corner;
        if (rel == 1) {
            int spare = 0;
            if (l) {
                corner = 5;
            } else if (r) {
                corner = 9;
            } else {
                corner = 17;
            }
        } else if (rel == 4) {
            // Moves the draw position so the corner sprite lines up beside the connector for each
            // flag.
            z -= 2;
            int spare = 0;
            if (l) {
                corner = 6;
            } else if (r) {
                corner = 10;
            } else {
                corner = 18;
            }
        } else if (rel == 8) {
            w++;
            z--;
            int spare = 0;
            if (u) {
                corner = 5;
            } else if (dd) {
                corner = 6;
            } else {
                corner = 20;
            }
        } else {
            w--;
            z--;
            int spare = 0;
            if (u) {
                corner = 9;
            } else if (dd) {
                corner = 10;
            } else {
                corner = 24;
            }
        }
        int drawX = x + Cache.toPixels(w);
        int drawY = y + Cache.toPixels(z);
        int icon = cornerToIcon(corner);
        drawSpriteOffset(20, 2, icon, g, drawX, drawY);
        // The overlay sprite is drawn one 24-pixel row below the corner sprite.
        drawY += 24;
        byte ibuf;
        // Some overlays are swapped for variants depending on the flag or on whether the left or
        // right side is closed.
        if ((ibuf = cornerOverlays[icon]) == 8 && rel == 4) {
            ibuf = 9;
        } else if (ibuf == 11 && !l) {
            ibuf = 13;
        } else if (ibuf == 10 && !r) {
            ibuf = 12;
        }
        if (ibuf != -1) {
            drawSpriteOffset(20, 2, ibuf, g, drawX, drawY);
        }
        if (ext) {
            int iconX = drawX + iconOffsetX;
            int iconY = drawY + iconOffsetY;
            iconSprites[pa].paint(g, iconX, iconY);
        }
    }

    private final void drawLabel(Graphics graphics, int x, int y) {
        if (guard3 != Guard.values[3]) {
            return;
        }
        drawSprite(0, 0, 0, graphics, x, y - 7);
        drawFrame(0, labelFrame, graphics, x, y - 7 + 24);
    }

    private final void drawFooter(Graphics graphics, int x, int y) {
        if (guard2 != Guard.values[2]) {
            return;
        }
        drawSprite(0, 2, 0, graphics, x, y - 7);
    }

    public final void drawTable(int panel, int count, int mode, int frame, int cursor, Graphics graphics, int x, int y) {
        if (guard1 != Guard.values[1]) {
            return;
        }
        Sprite buf = sprites[3][0];
        if (mode == 0) {
            int length = frames[3][0].length;
            if (frame < length) {
                drawSprite(3, 0, frame, graphics, x, y - 8);
            } else if (frame == length) {
                drawLabel(graphics, x, y - 4);
            } else if (frame == length + 1) {
                drawLabel(graphics, x, y);
            }
            x -= 24;
            y -= 13;
            // levelIndex starts at -1 and must be set to a stage before drawing, since it indexes
            // stageColors and blinkPatterns.
            graphics.setColor(stageColors[levelIndex]);
            buf.paint(graphics, x, y);
            // The neighbouring entries cursor-1 and cursor+1 index tileMap, so the cursor must not
            // be at either end.
            drawTrolley(cursor - 1, graphics, x, y + 24);
            graphics.drawLine(x + 24 - 1, y + 24, x + 24 - 1, y + 24 + 13);
            x += 48;
            buf.paint(graphics, x, y);
            drawTrolley(cursor + 1, graphics, x, y + 24);
            graphics.drawLine(x, y + 24, x, y + 24 + 13);
        } else {
            y -= 37;
            buf.paint(graphics, x, y);
            int labelY = y + 24;
            int length = frames[3][1].length;
            if (frame < length) {
                drawSprite(3, 1, frame, graphics, x, labelY);
            } else {
                drawSprite(3, 1, length - 1, graphics, x, labelY);
            }
            // The footer is drawn lower on the frame after the last one.
            if (frame == length - 1) {
                drawFooter(graphics, x, labelY + 9);
            } else if (frame == length) {
                drawFooter(graphics, x, labelY + 13);
            }
        }
        int left = x + 4;
        y += 2;
        int stepX = dotSprites[0].frameWidth + 2;
        int stepY = dotSprites[0].frameHeight + 1;
        panelSprites[panel].paint(graphics, left, y);
        if (count == 0 && (displayMode == 1 || displayMode == 2)) {
            // Blink between two 3x3 dot patterns of the current stage
            short first = blinkPatterns[levelIndex << 1];
            short second = blinkPatterns[(levelIndex << 1) + 1];
            // Uses the first pattern while frameCounter % 10 is 0 to 4 and the second while it is
            // 5 to 9, so each pattern shows for five frames.
            int pattern = GameScreen.frameCounter % 10 * 2 < 10 ? (int) first : (int) second;
            for (int row = 0; row < 3; row++) {
                int c = left;
                for (int column = 0; column < 3; column++) {
                    // Bits are read lowest first, row by row, so bit 0 is the top-left dot and bit
                    // 8 is the bottom-right one.
                    if ((pattern & 1) == 1) {
                        dotSprites[panel].paint(graphics, c, y);
                    }
                    pattern >>= 1;
                    c += stepX;
                }
                y += stepY;
            }
            return;
        }
        // Draws one dot per unit of count, at most nine, filling rows left to right. A count of
        // zero or less draws none.
        for (int row = 0; row < 3; row++) {
            int c = left;
            for (int column = 0; column < 3; column++) {
                if (--count < 0) {
                    return;
                }
                dotSprites[panel].paint(graphics, c, y);
                c += stepX;
            }
            y += stepY;
        }
    }

    public final void drawTrolley(int ind, Graphics graphics, int x, int y) {
        if (guard6 != Guard.values[6]) {
            return;
        }
        // A trolley uses the highlighted sprite when its tile belongs to the current highlight
        // group.
        if (tileGroups[tileMap[ind]] == highlightGroup) {
            sprites[3][2].paint(graphics, x, y);
            return;
        }
        sprites[3][1].paint(graphics, x, y);
    }
}
