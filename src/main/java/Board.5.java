import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Play-field state. Per-cell arrays are indexed row * columns + column; cellIndex holds a cellDefs
 * position for each cell, or -1 when the cell has none.
 */
public final class Board {
    public Game game;
    public static Board instance;
    private byte[] layerFlags;
    private byte[] levelGrid;
    private byte[] levelEffect;
    public byte[] cellFlags;
    public byte[] cellRotations;
    public byte[] cellIndex;
    public Vector cellDefs;
    public Vector beltList;
    public Vector drawOrder;
    public Vector allEntities;
    public static Vector tileList;
    public static Vector doorList;
    public static Sprite[] conveyorSprites;
    private String[] labels;
    private static Sprite iconLeft;
    private static Sprite cursorSprite;
    public byte[][][] tileFrames;
    private static byte[] bankA;
    private static byte[] bankB;
    private static byte borderSideId;
    private static byte borderTopId;
    private static byte borderBottomId;
    public int flipIndex;
    public int screenWidth = 176;
    public int offsetX2;
    public int offsetY2;
    public int columns;
    private int animLength;
    public boolean hidden;
    private int stage;
    private int baseX;
    private int baseY;
    private int animIndex;
    public boolean levelStarted;
    public long startTime;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    public int cursorX2;
    public int cursorY2;
    public Cache cursorRegion;
    public Cache selectedCell;
    public int levelIndex = -1;
    public byte frameWidth;
    public int frameCount;
    public int moveCount;
    public byte kind;
    public int actionMode;
    private byte drawMode;
    private int animColor;
    private byte edgeTile;
    private byte direction;
    public byte bankCount;
    // Each method bails out when its key no longer matches the guard table.
    public static int integrityKey0 = 0x4c20;
    public static int integrityKey1 = 0xb9a7;
    public static int integrityKey2 = 0xb9a1;
    public static int integrityKey3 = 0xff7b;
    public static int integrityKey4 = 0x8921;
    public static int integrityKey6 = 0xa392;


    /**
     * Draws the cell at grid index x, plus the seam pieces that join it to matching neighbours. It
     * reads x - columns, x - 1, x + 1 and x + columns without range checks, so x must not lie in
     * the outer row or column of the grid.
     */
    public final void drawEdges(int x, Graphics g, int yy, int yy2) {
        if (integrityKey2 != GuardTable.entries[2]) {
            return;
        }
        byte rotation = cellRotations[x];
        // A rotation of -1 means there is nothing to draw.
        if (rotation != -1) {
            // The low four bits pick the shape. Bit 16 lets the cell use the shared flipIndex
            // frame, otherwise frame 0 is used. Bit 32 mirrors the frame as 2 - frame while
            // actionMode is non-zero.
            int frame = this.flipIndex;
            if ((rotation & 16) == 0) {
                frame = 0;
            }
            if (actionMode != 0 && (rotation & 32) != 0) {
                frame = 2 - frame;
            }
            int shape = rotation & 15;
            // Everything is lifted 7 pixels; the bottom seam sits one 24-pixel cell lower.
            drawSprite(0, shape, frame, g, yy, yy2 - 7);
            int stride = columns;
            if (shape == 0 || shape == 7 || shape == 6) {
                int above;
                if ((above = cellRotations[x - stride] & 15) == 15 || above == 7 || above == 6) {
                    drawSpriteAt(0, borderTopId, g, yy, yy2 - 7);
                }
            }
            if (shape == 2 || rotation == 6 || rotation == 5) {
                int left;
                if ((left = cellRotations[x - 1] & 15) == 15 || left == 5 || left == 6) {
                    drawSpriteAt(0, borderSideId, g, yy, yy2 - 7);
                }
            }
            if (shape == 2 || shape == 7 || shape == 4) {
                int right;
                if ((right = cellRotations[x + 1] & 15) == 15 || right == 4 || right == 7) {
                    // The right seam goes on the cell's last pixel column (24 - 1).
                    drawSpriteAt(0, borderSideId, g, yy + 24 - 1, yy2 - 7);
                }
            }
            if (shape == 0 || shape == 4 || shape == 5) {
                int below;
                if ((below = cellRotations[x + stride] & 15) == 15 || below == 4 || below == 5) {
                    drawSpriteAt(0, borderBottomId, g, yy, yy2 + 24 - 7);
                }
            }
        }
    }

    /**
     * Returns null for an out-of-range position, for an empty (-1) cell, and when the guard check
     * fails.
     */
    public final Cache getCell(int n) {
        if (integrityKey6 != GuardTable.entries[6]) {
            return null;
        }
        if (n >= 0 && n < cellIndex.length) {
            byte slot;
            if ((slot = cellIndex[n]) != -1) {
                Cache cell = (Cache) cellDefs.elementAt(slot);
                return cell;
            }
            return null;
        }
        return null;
    }

    /**
     * Unlike getCell, index is not range-checked, so the caller must keep it within cellIndex.
     */
    public final boolean hasCellOfType(int index, int type) {
        if (integrityKey0 != GuardTable.entries[0]) {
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

    public final Cache getCellIfType(int cellIndex_, int type) {
        if (integrityKey4 != GuardTable.entries[4]) {
            return null;
        }
        if (cellIndex_ >= 0 && cellIndex_ < this.cellIndex.length && this.cellIndex[cellIndex_] != -1) {
            Cache cell;
            if ((cell = (Cache) this.cellDefs.elementAt(this.cellIndex[cellIndex_])).type != type) return null;
            return cell;
        }
        return null;
    }

    /**
     * Two positions are linked when both hold a type 9 or 10 cell (the two may be different cells)
     * or when both map to the same cellDefs slot. An out-of-range or empty position gives false.
     */
    public final boolean areLinked(int index1, int index2) {
        if (integrityKey2 != GuardTable.entries[2]) {
            return false;
        }
        if (index1 < 0 || index1 >= this.cellIndex.length || index2 < 0 || index2 >= this.cellIndex.length) {
            return false;
        }
        byte x = this.cellIndex[index1];
        byte y = this.cellIndex[index2];
        if (x == -1 || y == -1) {
            return false;
        }
        Cache first = (Cache) this.cellDefs.elementAt(x);
        Cache second = (Cache) this.cellDefs.elementAt(y);
        boolean flag1 = first.type != 9 && first.type != 10 ? false : true;
        boolean flag2 = second.type != 9 && second.type != 10 ? false : true;
        if (flag1 && flag2) {
            return true;
        }
        if (this.cellIndex[index1] == this.cellIndex[index2]) {
            return true;
        }
        return false;
    }

    /**
     * Precondition: cellIndex[index] is not -1, otherwise elementAt(-1) throws
     * ArrayIndexOutOfBoundsException.
     */
    public final boolean cellAccepts(int index, int cellX, int cellY) {
        if (integrityKey4 != GuardTable.entries[4]) {
            return false;
        }
        Cache cell = (Cache) this.cellDefs.elementAt(
                this.cellIndex[index]);
        return cell.containsCell(cellX, cellY);
    }

    public final void splitCell() {
        if (integrityKey2 != GuardTable.entries[2]) {
            return;
        }
        // Builds a new type-0 object at the cursor region and links it back to that region through
        // links[0].
        Cache cache = new Cache(0);
        cache.setPosition(this.cursorRegion.x, this.cursorRegion.y);
        cache.setAttr(1, this.kind);
        cache.attrs[1] = this.kind;
        cache.attrs[0] = 5;
        cache.attrs[8] = Cache.stateFor(this.kind);
        cache.attrs[2] = this.kind;
        cache.links[0] = this.cursorRegion;
        // Kind 4 is placed one row above the cursor region.
        if (this.kind == 4) cache.setPosition(this.cursorRegion.x, this.cursorRegion.y - 1);
        // With frameWidth 0 the object takes the last bank, bankCount - 1.
        if (this.frameWidth == 0) cache.attrs[7] = (byte) (this.bankCount - 1);
        addObject(cache);
    }

    public final void invalidate(Cache cell) {
        if (integrityKey2 != GuardTable.entries[2]) {
            return;
        }
        // Only marks the cell with type -1; the object stays in every list that holds it.
        cell.type = -1;
    }

    private final void rebuildDrawOrder() {
        if (integrityKey1 != GuardTable.entries[1]) {
            return;
        }
        // Type-0 entries are left out. The rest go through addToDrawOrder, so the list ends up
        // sorted and clipped.
        this.drawOrder.removeAllElements();
        for (int i = 0; i < this.allEntities.size(); ++i) {
            Cache cell;
            if ((cell = (Cache) this.allEntities.elementAt(i)).type != 0)
                addToDrawOrder(cell);
        }
    }

    /**
     * Keeps drawOrder sorted by ascending key.
     */
    public final void addToDrawOrder(Cache cell) {
        if (integrityKey6 != GuardTable.entries[6]) {
            return;
        }
        int sz = this.drawOrder.size();
        boolean inserted = false;
        // The first cell added to an empty list skips the clip test, so it is kept even when off
        // screen.
        if (sz > 0) {
            if (cell.x + cell.width > this.clipRight || cell.spriteX + cell.spriteWidth < this.clipLeft || cell.y + cell.height > this.clipBottom || cell.spriteY + cell.spriteHeight < this.clipTop)
                return;
            int key;
            // A type-1 key uses drawY plus the pixel height of its shape from countColumns. Every
            // other type uses drawY + depth.
            if (cell.type == 1) {
                key = cell.drawY + Cache.toPixels(this.countColumns(cell.attrs[11], cell.attrs[9], false));
            } else {
                key = cell.drawY + cell.depth;
            }
            for (int i = 0; i < sz; ++i) {
                Cache other;
                int otherKey;
                if ((other = (Cache) this.drawOrder.elementAt(i)).type == 1) {
                    otherKey = other.drawY + Cache.toPixels(this.countColumns(other.attrs[11], other.attrs[9], false));
                } else {
                    otherKey = other.drawY + other.depth;
                }
                // The comparison is strict, so a cell with an equal key lands after the existing
                // ones and equal keys keep insertion order.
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

    /**
     * After sorting, moves each belt entry relative to the object its links[0] points at. A pull
     * places it right after that target; a push places it right before. Only entries whose target
     * is in drawOrder are handled.
     */
    private final void reorderDrawOrder() {
        if (integrityKey4 != GuardTable.entries[4]) {
            return;
        }
        for (int i = 0; i < this.beltList.size(); ++i) {
            Cache cell;
            if ((cell = (Cache) this.beltList.elementAt(i)).links[0] == null)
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
                    byte b;
                    boolean isCart = (b = cell.attrs[0]) == 1;
                    boolean matchFliph = cell.attrs[1] == 1;
                    boolean matchFlipv = cell.attrs[1] == 4;
                    boolean checkPair = isCart && matchFliph || !isCart && matchFlipv;
                    if (checkPair) {
                        byte side = dst.attrs[6];
                        // The pull target switches to one of dst's own links, chosen by
                        // dst.attrs[6]. If that piece is not in drawOrder, indexOf returns -1 and
                        // the pull at the end moves nothing.
                        dst = isCart ? dst.links[side] : dst.links[1 - side];
                        shouldPull = true;
                    } else if ((cell.attrs[1] & 0xa) != 0) {
                        shouldPush = true;
                    }
                } else if (dst.type == 4) {
                    if (dst.attrs[0] == 1) {
                        shouldPull = true;
                    } else {
                        shouldPull = true;
                    }
                } else if (dst.type == 8) {
                    if (this.levelIndex == 1) {
                        if (cell.attrs[1] != 4)
                            shouldPush = true;
                    } else if (this.levelIndex == 2) {
                        shouldPull = true;
                    }
                } else if (dst.type == 7) {
                    // On level 0 the cell is moved after the target's own links[0] and then after
                    // the target, so it ends up after both.
                    if (this.levelIndex == 0) {
                        Cache src = dst.links[0];
                        int srcIdx = this.drawOrder.indexOf(src);
                        if (srcIdx > this.drawOrder.indexOf(cell)) {
                            this.drawOrder.removeElement(cell);
                            this.drawOrder.insertElementAt(cell, srcIdx + 1);
                        }
                        int dstIdx = this.drawOrder.indexOf(dst);
                        int cellIdx = this.drawOrder.indexOf(cell);
                        if (this.drawOrder.indexOf(dst) > cellIdx) {
                            this.drawOrder.removeElement(cell);
                            this.drawOrder.insertElementAt(cell, dstIdx + 1);
                        }
                    } else {
                        // The cell is inserted here even if it was not in drawOrder before,
                        // because removeElement on a missing element does nothing.
                        this.drawOrder.removeElement(cell);
                        this.drawOrder.insertElementAt(cell, this.drawOrder.indexOf(dst) + 1);
                    }
                }
            } else {
                if (!this.drawOrder.contains(cell) || !this.drawOrder.contains(dst))
                    continue;
                byte b;
                boolean isCart = (b = cell.attrs[0]) == 3 || b == 1 || b == 8;
                boolean matchFliph = cell.attrs[1] == 1;
                boolean matchFlipv = cell.attrs[1] == 4;
                boolean checkPair = isCart && matchFliph || !isCart && matchFlipv;
                if (checkPair) {
                    shouldPull = true;
                } else if ((cell.attrs[1] & 0xa) != 0) {
                    shouldPush = true;
                }
            }
            if (shouldPull && this.drawOrder.indexOf(cell) < this.drawOrder.indexOf(dst)) {
                this.drawOrder.removeElement(cell);
                // The index of dst is read after the removal, so the cell lands directly after
                // dst.
                this.drawOrder.insertElementAt(cell, this.drawOrder.indexOf(dst) + 1);
                continue;
            }
            // A push only moves a cell that currently comes after its target.
            if (!shouldPush || this.drawOrder.indexOf(cell) <= this.drawOrder.indexOf(dst))
                continue;
            this.drawOrder.removeElement(cell);
            this.drawOrder.insertElementAt(cell, this.drawOrder.indexOf(dst));
        }
    }

    public final void drawDirectionArrow(int n, Graphics g, int xx2, int yy2) {
        if (integrityKey1 != GuardTable.entries[1]) {
            return;
        }
        // n is one of the single bits 1, 2, 4 or 8; any other value draws nothing.
        if (n == 8) {
            drawSpriteFrame(6, 13, g, xx2, yy2, 3);
        } else if (n == 2) {
            drawSpriteFrame(6, 14, g, xx2, yy2, 3);
        } else if (n == 1) {
            drawSpriteFrame(6, 11, g, xx2, yy2, 3);
        } else if (n == 4) {
            drawSpriteFrame(6, 12, g, xx2, yy2, 3);
        }
    }

    public final void drawCursor(Graphics g, int x, int y) {
        if (integrityKey3 != GuardTable.entries[3]) {
            return;
        }
        // The cursor is held in cells; it is converted to pixels and shifted by the scroll x, y.
        // Adding 12 reaches the centre of a 24-pixel cell.
        int px = Cache.toPixels(this.cursorX2) - x;
        int py = Cache.toPixels(this.cursorY2) - y;
        if (this.hidden)
            return;
        byte bank = bankA[this.animIndex];
        if (this.drawMode == 0) {
            drawSpriteFrame(bank, 9, g, px + 12, py + 12, 10);
            drawSpriteFrame(bank, 10, g, px - 1 + 12, py + 12, 6);
        } else if (this.drawMode == 1) {
            drawWalls(g, px, py);
        } else if (this.drawMode == 2) {
            drawPieceWithTrail(g, px, py);
        } else if (this.drawMode == 5) {
            drawSpriteGroup(g, this.edgeTile, this.direction, px, py, false);
        } else if (this.drawMode == 3) {
            byte overlayBank = bankB[this.animIndex];
            drawSpriteFrame(overlayBank, 2, g, px + 12, py + 12, 3);
        } else if (this.drawMode == 4) {
            Cache cell = null;
            if (this.animIndex == 2) {
                drawSpriteFrame(7, 15, g, px + 12, py + 12, 3);
            } else {
                // Mode 4 highlights whatever lies under the cursor. Flag 32 (the tile list) wins
                // over cellIndex, which wins over flag 64 (the door list). If none applies, the
                // plain frame is drawn.
                int cellPos = this.cursorY2 * this.columns + this.cursorX2;
                if ((this.cellFlags[cellPos] & 32) != 0) {
                    for (int i = 0; i < tileList.size(); i++) {
                        cell = (Cache) tileList.elementAt(i);
                        if (cell.containsCell(this.cursorX2, this.cursorY2)) {
                            drawSpriteGroup(g, cell.attrs[11], cell.attrs[9], cell.drawX - x, cell.drawY - y, true);
                            break;
                        }
                    }
                } else if (this.cellIndex[cellPos] != -1) {
                    cell = getCell(cellPos);
                    if (cell.type == 1) {
                        drawSpriteGroup(g, cell.attrs[11], cell.attrs[9], cell.drawX - x, cell.drawY - y, true);
                    } else if (cell.type == 7) {
                        drawSpriteAt(7, 0, g, cell.drawX - x, cell.drawY - y);
                        Cache cell2 = cell.links[0];
                        drawSpriteAt(7, 0, g, cell2.drawX - x, cell2.drawY - y);
                    } else if (cell.type == 8) {
                        drawSpriteAt(7, 0, g, cell.drawX - x, cell.drawY - y);
                        Cache cell2 = cell.links[0];
                        drawSpriteAt(7, 0, g, cell2.drawX - x, cell2.drawY - y);
                    } else if (cell.type == 6) {
                        drawWalls(g, cell.drawX - x, cell.drawY - y);
                    }
                } else if ((this.cellFlags[cellPos] & 64) != 0) {
                    for (int i = 0; i < doorList.size(); i++) {
                        cell = (Cache) doorList.elementAt(i);
                        if (cell.containsCell(this.cursorX2, this.cursorY2)) {
                            drawWalls(g, cell.drawX - x, cell.drawY - y);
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

    /**
     * Draws the piece with a border on every side except the one direction leaves open: 0 top, 1
     * right, 2 bottom, 3 left.
     */
    public final void drawWalls(Graphics g, int x2, int y2) {
        if (integrityKey2 != GuardTable.entries[2]) {
            return;
        }
        byte bank = bankA[this.animIndex];
        drawSpriteAt(bank, 0, g, x2 - 1, y2 - 2);
        if (this.direction != 0)
            drawBorder(g, 1, x2, y2 - 24);
        if (this.direction != 2)
            drawBorder(g, 4, x2, y2 + 24 - 1);
        if (this.direction != 3)
            drawBorder(g, 8, x2 - 24, y2);
        if (this.direction != 1)
            drawBorder(g, 2, x2 + 24, y2);
    }

    /**
     * Stage 0 draws only the piece and its overlay at the cursor. At stage 1 and above, levels
     * below 2 also draw a trail animLength cells long and move the overlay to the trail's far end.
     * Level 2 and above instead draw a marker at the base cell (baseX, baseY). Stage 2 replaces
     * the overlay with an arrow.
     */
    private final void drawPieceWithTrail(Graphics g, int x2, int y2) {
        if (integrityKey6 != GuardTable.entries[6]) {
            return;
        }
        int startX = x2;
        int startY = y2;
        byte bank = bankA[this.animIndex];
        byte overlayBank = bankB[this.animIndex];
        if (this.stage >= 1) {
            if (this.levelIndex < 2) {
                int trailLength = Cache.toPixels(this.animLength);
                if (this.direction == 0) {
                    // The trail is built from 12-pixel segments. With a trailLength of 72,
                    // segments sit at y2 + 24, 36, 48 and 60, and the end is at y2 + 71.
                    for (int i = y2 + 24; i < y2 + trailLength; i += 12)
                        drawSpriteFrame(bank, 6, g, x2 + 12, i, 17);
                    y2 += trailLength - 1;
                } else if (this.direction == 1) {
                    for (int i = x2 - 12; i > x2 - trailLength + 12; i -= 12)
                        drawSpriteFrame(bank, 5, g, i, y2 + 12, 6);
                    // Left and up trails end at -trailLength; right and down trails end at
                    // +trailLength - 1.
                    x2 -= trailLength;
                } else if (this.direction == 2) {
                    for (int i = y2 - 12; i > y2 - trailLength + 12; i -= 12)
                        drawSpriteFrame(bank, 6, g, x2 + 12, i, 17);
                    y2 -= trailLength;
                } else if (this.direction == 3) {
                    for (int i = x2 + 24; i < x2 + trailLength; i += 12)
                        drawSpriteFrame(bank, 5, g, i, y2 + 12, 6);
                    x2 += trailLength - 1;
                }
                drawSpriteAt(bank, 0, g, x2 - 1, y2 - 2);
            } else {
                int baseDrawX = Cache.toPixels(this.baseX) - this.offsetX2;
                int baseDrawY = Cache.toPixels(this.baseY) - this.offsetY2;
                drawSpriteAt(6, 0, g, baseDrawX - 1, baseDrawY - 2);
            }
        }
        // The start piece is drawn after the trail so it sits on top of it.
        drawSpriteAt(bank, 0, g, startX - 1, startY - 2);
        if (this.stage != 2)
            drawSpriteFrame(overlayBank, 1, g, x2 + 12, y2 + 12, 3);
        else {
            // 65280 is 0x00FF00, pure green.
            g.setColor(65280);
            drawDirectionArrow(this.animColor, g, startX + 12, startY + 12);
        }
    }

    private final void drawBorder(Graphics g, int side, int x2, int y2) {
        if (integrityKey1 != GuardTable.entries[1]) {
            return;
        }
        // Side codes are 1 top, 4 bottom, 8 left and 2 right, matching drawWalls; any other value
        // draws nothing.
        if (side == 1)
            drawSpriteFrame(bankA[this.animIndex], 7, g, x2 + 12, y2 + 24 - 2, 33);
        else if (side == 4)
            drawSpriteFrame(bankA[this.animIndex], 8, g, x2 + 12, y2 + 2, 17);
        else if (side == 8)
            drawSpriteFrame(bankA[this.animIndex], 9, g, x2 + 24 - 1, y2 + 12, 10);
        else if (side == 2)
            drawSpriteFrame(bankA[this.animIndex], 10, g, x2 + 1, y2 + 12, 6);
    }

    /**
     * Outlines the mask for shape and rotation, countSlots wide by countColumns tall, in 24-pixel
     * slots. When flag is true, the centred cursor sprite is left off.
     */
    private final void drawSpriteGroup(Graphics g, int shape, int rotation, int x2, int y2, boolean flag) {
        if (integrityKey0 != GuardTable.entries[0]) {
            return;
        }
        byte bank = bankA[this.animIndex];
        // Two extra border pieces are placed at getOffsetX/getOffsetY positions, given in cells,
        // with a side code from getScaledByte.
        for (int i = 0; i < 2; i++) {
            int offsetX = this.getOffsetX(shape, rotation, 0, i);
            int offsetY = this.getOffsetY(shape, rotation, 0, i);
            int side = this.getScaledByte(shape, rotation, i);
            this.drawBorder(g, side, x2 + Cache.toPixels(offsetX), y2 + Cache.toPixels(offsetY));
        }
        // The mask is row-major with width entries per row; -1 marks an empty slot.
        byte[] mask = this.tileFrames[shape][rotation];
        int width = this.countSlots(shape, rotation, false);
        int height = countColumns(shape, rotation, false);
        int slot = 0;
        int rowY = y2;
        // outline every open side of each filled slot
        for (int j = 0; j < height; ++j) {
            int colX = x2;
            for (int k = 0; k < width; ++k) {
                // The grid edge counts as open, and the short-circuit keeps the slot - 1, slot -
                // width, slot + 1 and slot + width reads inside the mask.
                boolean openLeft = k == 0 || mask[slot - 1] == -1;
                boolean openTop = j == 0 || mask[slot - width] == -1;
                boolean openRight = k == width - 1 || mask[slot + 1] == -1;
                boolean openBottom = j == height - 1 || mask[slot + width] == -1;
                if (mask[slot] != -1) {
                    if (openLeft) {
                        // Each 24-pixel side is drawn as two 12-pixel halves.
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
        rowY = y2;
        // corner pieces: outer corners on filled slots, inner corners on empty ones
        for (int l = 0; l < height; ++l) {
            int colX = x2;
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
        // The sprite is centred on the group's box. For example, a box 48 pixels wide and a sprite
        // 16 pixels wide give an offset of 16.
        if (!flag)
            cursorSprite.draw(g, x2 + (Cache.toPixels(width) - cursorSprite.frameWidth) / 2, y2 + (Cache.toPixels(height) - cursorSprite.frameHeight) / 2);
    }


}
