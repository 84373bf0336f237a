/*
 * Holds one board object whose behaviour is picked by its type number, and moves the type-0
 * products along the board's direction tiles, through machines (type 1), switchers (6), type-3 and
 * type-4 cells, paired ends (7 and 8) and the exit (10). Positions are kept three ways at once: in
 * sub-units of 1/128 pixel, in pixels and in 24-pixel cells. Each setter refreshes all three
 * together with the last cell covered by the span. tick advances one frame, which for a product
 * runs its phase machine in think and pushes it onto the board draw order, and draw picks the
 * painter for the type. Each method first compares one static guard field with an entry of
 * GuardTable.keys, and returns at once when they differ, giving 0, false or null where a value is
 * due.
 */
import javax.microedition.lcdui.Graphics;

public final class Cache {
    /**
     * Shared by every instance; columns, cellIndex, cellDefs and the drawing helpers are all read
     * through it, so it must be set before any index, tick or draw call.
     */
    public static Board board;
    /**
     * Array lengths are indexed by type, so type must be 0..10. Type 0 gets 10 state bytes, 3
     * jumpMotion values and one link; type 1 gets 12 state bytes and two links.
     */
    private static final byte[] stateSizes = new byte[]{10, 12, 0, 4, 7, 0, 5, 3, 1, 0, 0};
    /**
     * Only type 0 gets ints: jumpMotion[1] is the jump height and jumpMotion[2] its velocity,
     * while index 0 is neither read nor written in this class.
     */
    private static final byte[] intSizes = new byte[]{3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Only types 7 and 8 get flags; flags[0] marks a running animation that tick advances and then
     * clears.
     */
    private static final byte[] boolSizes = new byte[]{0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 0};
    /**
     * Types 4, 5, 6, 9 and 10 get no links array, so code that reads links on them finds null.
     */
    private static final byte[] linkSizes = new byte[]{1, 2, 1, 1, 0, 0, 0, 1, 1, 0, 0};
    /**
     * For a type-0 product the state bytes are: phase [0], direction bit [1], clip direction [2],
     * target cell [3] and [4], countdown [5], machines passed [6], sprite bank [7], facing frame
     * [8] and turn stage [9]; other types give these indices their own meaning.
     */
    public byte[] state;
    public int[] jumpMotion;
    public boolean[] flags;
    public Cache[] links;
    /**
     * Read by allocateArrays when the object is built; changing it later does not resize the
     * arrays.
     */
    public int type;
    /**
     * cellX/cellY is the cell of the top-left pixel and lastCellX/lastCellY the cell of the
     * bottom-right pixel of the span; pixelX 30 with spanW 24 gives 1 and 2.
     */
    public int cellX;
    public int cellY;
    public int lastCellX;
    public int lastCellY;
    /**
     * In this class only spawnHalves sets the margins, to -1, -1, 1 and 1 on each half.
     */
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int pixelX;
    public int pixelY;
    /**
     * Size in pixels, one 24-pixel cell by default.
     */
    public int spanW = 24;
    public int spanH = 24;
    /**
     * Position in 1/128 pixel; stepTowardTarget moves it by 384 per tick, which is 3 pixels.
     */
    public int subX;
    public int subY;
    /**
     * Indexed by currentTheme in enterPair.
     */
    private static final int[] soundIds = new int[]{2, 5, 9};
    /**
     * Indexed by a cell distance in enterPair, so that distance must stay within 0..4.
     */
    public static int[] speedSteps = new int[]{0, 512, 128, 768, 1280};
    /**
     * Public and mutable, so a change to any of them makes every method that tests it return
     * early.
     */
    public static int guardA = 18142;
    public static int guardB = 40826;
    public static int guardC = 49673;
    public static int guardD = 14714;

    /**
     * Allocates only the arrays whose table entry is positive: type 2 gets just a one-element
     * links array, type 5 gets none at all, and a type above 10 throws
     * ArrayIndexOutOfBoundsException.
     */
    private final void allocateArrays() {
        if (guardD != GuardTable.keys[17]) return;
        if (stateSizes[this.type] > 0) {
            this.state = new byte[stateSizes[this.type]];
        }
        if (intSizes[this.type] > 0) {
            this.jumpMotion = new int[intSizes[this.type]];
        }
        if (boolSizes[this.type] > 0) {
            this.flags = new boolean[boolSizes[this.type]];
        }
        if (linkSizes[this.type] > 0) {
            this.links = new Cache[linkSizes[this.type]];
        }
    }

    /**
     * After this call any method that reads state, flags or links throws NullPointerException.
     */
    public final void clearArrays() {
        if (guardD != GuardTable.keys[17]) return;
        this.state = null;
        this.jumpMotion = null;
        this.flags = null;
        this.links = null;
    }

    /**
     * Position starts at 0 with a 24 by 24 span, and lastCellX/lastCellY stay 0 until a setter
     * runs.
     */
    public Cache(int type) {
        this.type = type;
        this.allocateArrays();
    }

    /**
     * Returns null on both paths.
     */
    public final String toString() {
        if (guardD != GuardTable.keys[17]) return null;
        return null;
    }

    /**
     * Keeps the fraction in subX/subY and truncates to pixels and then cells: subX 3200 gives
     * pixelX 25, cellX 1 and, with the default span, lastCellX 2.
     */
    public final void setSubPosition(int subX, int subY) {
        if (guardD != GuardTable.keys[17]) return;
        this.subX = subX;
        this.subY = subY;
        this.pixelX = subX * 24 / 24 >> 7;
        this.pixelY = subY * 24 / 24 >> 7;
        this.cellX = this.pixelX / 24;
        this.cellY = this.pixelY / 24;
        this.lastCellX = (this.pixelX + this.spanW - 1) / 24;
        this.lastCellY = (this.pixelY + this.spanH - 1) / 24;
    }

    /**
     * Drops any sub-pixel fraction so the object sits exactly on the pixel; pixelX 30 gives subX
     * 3840 and cellX 1.
     */
    public final void setPixelPosition(int pixelX, int pixelY) {
        if (guardA != GuardTable.keys[14]) return;
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.subX = pixelX * 128;
        this.subY = pixelY * 128;
        this.cellX = pixelX / 24;
        this.cellY = pixelY / 24;
        this.lastCellX = (this.pixelX + this.spanW - 1) / 24;
        this.lastCellY = (this.pixelY + this.spanH - 1) / 24;
    }

    /**
     * Snaps to the top-left corner of the cell: cellX 2 gives pixelX 48 and subX 6144, the same
     * value stepTowardTarget computes for that cell as a target.
     */
    public final void setCellPosition(int cellX, int cellY) {
        if (guardC != GuardTable.keys[16]) return;
        this.cellX = cellX;
        this.cellY = cellY;
        this.pixelX = cellX * 24;
        this.pixelY = cellY * 24;
        this.subX = cellX * 24 * 128;
        this.subY = cellY * 24 * 128;
        this.lastCellX = (this.pixelX + this.spanW - 1) / 24;
        this.lastCellY = (this.pixelY + this.spanH - 1) / 24;
    }

    /**
     * Changes only the size; the top-left corner stays put and the last covered cells are
     * recomputed from it.
     */
    public final void setSpan(int spanW, int spanH) {
        if (guardA != GuardTable.keys[14]) return;
        this.spanW = spanW;
        this.spanH = spanH;
        this.updateExtent();
    }

    /**
     * setSpanCells(1, 1) restores the default 24 by 24 span.
     */
    public final void setSpanCells(int cellW, int cellH) {
        if (guardA != GuardTable.keys[14]) return;
        this.spanW = Cache.cellToPixel(cellW);
        this.spanH = Cache.cellToPixel(cellH);
        this.updateExtent();
    }

    /**
     * Must follow any span change so that lastCellX/lastCellY stay in step; spanH 25 at pixelY 0
     * makes lastCellY 1.
     */
    private final void updateExtent() {
        if (guardC != GuardTable.keys[16]) return;
        this.lastCellX = Cache.pixelToCell(this.pixelX + this.spanW - 1);
        this.lastCellY = Cache.pixelToCell(this.pixelY + this.spanH - 1);
    }

    /**
     * One cell is 24 * 128 = 3072 sub-units, which stepTowardTarget covers in 8 steps of 384.
     */
    public static final int cellToSub(int cell) {
        if (guardD != GuardTable.keys[17]) return 0;
        return cell * 24 * 128;
    }

    public static final int subToPixel(int sub) {
        if (guardA != GuardTable.keys[14]) return 0;
        // Returns sub >> 7, which is a pixel count rather than a cell number: 3072 gives 24.
        // updateCornerFrame compares this result with 6 and 18 pixels.
        return (sub * 24) / 24 >> 7;
    }

    public static final int cellToPixel(int cell) {
        if (guardD != GuardTable.keys[17]) return 0;
        return cell * 24;
    }

    /**
     * Integer division truncates toward zero, so every pixel from -23 to 23 maps to cell 0.
     */
    public static final int pixelToCell(int pixel) {
        if (guardC != GuardTable.keys[16]) return 0;
        return pixel / 24;
    }

    /**
     * Row-major index into the board's per-cell arrays; with 20 columns, cell (3, 2) is 43.
     */
    public final int cellIndex() {
        if (guardD != GuardTable.keys[17]) return 0;
        return this.cellY * Cache.board.columns + this.cellX;
    }

    /**
     * For types 3 and 4, state[0] 0 keeps the column and state[0] 1 moves one column, left when
     * state[1] is 0 and right otherwise. A machine asks the board for the column of its connector
     * on side state[6]. Other types give 0.
     */
    public final int forwardX() {
        if (guardA != GuardTable.keys[14]) return 0;
        if (this.type != 3 && this.type != 4) {
            if (this.type == 1) {
                return Cache.board.connectorX(this.state[11], this.state[9], this.cellX, this.state[6]);
            }
            return 0;
        }
        if (this.state[0] == 0) return this.cellX;
        return this.cellX + (this.state[1] == 0 ? -1 : 1);
    }

    /**
     * Mirrors forwardX on rows: state[0] 1 keeps the row; otherwise state[1] 0 gives the row above
     * and any other value the row below.
     */
    public final int forwardY() {
        if (guardC != GuardTable.keys[16]) return 0;
        if (this.type != 3 && this.type != 4) {
            if (this.type == 1) {
                return Cache.board.connectorY(this.state[11], this.state[9], this.cellY, this.state[6]);
            }
            return 0;
        }
        if (this.state[0] == 1) return this.cellY;
        return this.cellY + (this.state[1] == 0 ? -1 : 1);
    }

    /**
     * The neighbour opposite forwardX for types 3 and 4, and the connector on side 1 - state[6]
     * for a machine; forward and behind are the cells where a product enters and leaves.
     */
    public final int behindX() {
        if (guardC != GuardTable.keys[16]) return 0;
        if (this.type != 3 && this.type != 4) {
            if (this.type == 1) {
                return Cache.board.connectorX(this.state[11], this.state[9], this.cellX, 1 - this.state[6]);
            }
            return 0;
        }
        if (this.state[0] == 0) return this.cellX;
        return this.cellX + (this.state[1] == 1 ? -1 : 1);
    }

    public final int behindY() {
        if (guardD != GuardTable.keys[17]) return 0;
        if (this.type != 3 && this.type != 4) {
            if (this.type == 1) {
                return Cache.board.connectorY(this.state[11], this.state[9], this.cellY, 1 - this.state[6]);
            }
            return 0;
        }
        if (this.state[0] == 1) return this.cellY;
        return this.cellY + (this.state[1] == 1 ? -1 : 1);
    }

    /**
     * Returns the direction bit of the behind side, using the same bits turn moves by (1 up, 2
     * right, 4 down, 8 left). For a type 3 or 4 with state[0] 1 and state[1] 1 the behind cell
     * lies to the left, so the result is 8. leaveMachine takes it as the leaving direction.
     */
    public final byte facingDir() {
        if (guardB != GuardTable.keys[15]) return 0;
        if (this.type != 3 && this.type != 4) {
            if (this.type == 1) {
                return Cache.board.connectorSide(this.state[11], this.state[9], 1 - this.state[6]);
            }
            return 0;
        }
        if (this.state[0] == 1) return (byte)(this.state[1] == 1 ? 8 : 2);
        return (byte)(this.state[1] == 1 ? 1 : 4);
    }

    /**
     * Types 3, 4, 6, 9 and 10 match their own cell or any cell whose board cellIndex entry equals
     * their position in cellDefs. Types 7 and 8 match their own cell or the cell of links[0]. A
     * machine matches its two connector cells and every slot of its shape grid that is not -1.
     * Types 0, 2 and 5 never match.
     */
    public final boolean occupies(int x, int y) {
        if (guardD != GuardTable.keys[17]) return false;
        if (this.type != 4 && this.type != 3 && this.type != 9 && this.type != 10) {
            if (this.type == 7) {
                if (this.cellX == x && this.cellY == y) return true;
                Cache other;
                if ((other = this.links[0]).cellX == x && other.cellY == y) return true;
                return false;
            }
            if (this.type == 8) {
                if (this.cellX == x && this.cellY == y) return true;
                Cache other;
                if ((other = this.links[0]).cellX == x && other.cellY == y) return true;
                return false;
            }
            if (this.type == 6) {
                if (this.cellX == x && this.cellY == y) return true;
                int index = y * Cache.board.columns + x;
                if (Cache.board.cellIndex[index] == Cache.board.cellDefs.indexOf(this)) return true;
                return false;
            }
            if (this.type == 1) {
                if (x == this.forwardX() && y == this.forwardY()) return true;
                if (x == this.behindX() && y == this.behindY()) return true;
                byte kind = this.state[11];
                byte variant = this.state[9];
                int slotsW = Cache.board.machineWidth(kind, variant, false);
                int slotsH = Cache.board.machineHeight(kind, variant, false);
                // dx and dy are offsets into the machine's slotsW by slotsH grid, read row by row
                // from its top-left cell; in a grid 3 wide, offset (1, 1) reads slot 4.
                int dx = x - this.cellX;
                int dy = y - this.cellY;
                if (dx >= 0 && dy >= 0 && dx < slotsW && dy < slotsH) {
                    if (Cache.board.machineShapes[kind][variant][dy * slotsW + dx] != -1) return true;
                    return false;
                }
                return false;
            }
            return false;
        }
        if (this.cellX == x && this.cellY == y) return true;
        int index = y * Cache.board.columns + x;
        if (Cache.board.cellIndex[index] == Cache.board.cellDefs.indexOf(this)) return true;
        return false;
    }

    /**
     * Most phases call stepTowardTarget and act only on arrival, then add the product to the draw
     * order. updateCornerFrame runs at the end unless an early return skips it.
     */
    private final void think() {
        if (guardD != GuardTable.keys[17]) return;
        // In actionMode 3 every product is still drawn, but none moves or turns.
        if (Cache.board.actionMode == 3) {
            Cache.board.addToDrawOrder(this);
            return;
        }
        switch (this.state[0]) {
            case 0: {
                // On arrival, an empty cell just continues the walk, while an occupied one goes to
                // interact, which picks the reaction from the occupant's type.
                if (this.stepTowardTarget()) {
                    byte occupant;
                    if ((occupant = Cache.board.cellIndex[this.cellY * Cache.board.columns + this.cellX]) == -1) {
                        this.startMove();
                    } else {
                        this.interact((Cache)Cache.board.cellDefs.elementAt(occupant));
                    }
                }
                Cache.board.addToDrawOrder(this);
                break;
            }
            case 1: {
                if (this.stepTowardTarget()) {
                    // On arrival the object is not added to the draw order this tick;
                    // leaveMachine has just moved it to the exit side.
                    this.leaveMachine();
                } else {
                    Cache.board.addToDrawOrder(this);
                }
                break;
            }
            case 2: {
                // Once the product is out of the machine, the clip direction is cleared before the
                // walk resumes, so drawSelf paints the whole sprite again.
                if (this.stepTowardTarget()) {
                    this.state[2] = 0;
                    this.state[0] = 0;
                    this.links[0] = null;
                    this.startMove();
                }
                Cache.board.addToDrawOrder(this);
                break;
            }
            case 3: {
                if (this.stepTowardTarget()) {
                    Cache other;
                    // On arrival while moving down (4) or up (1), the product is placed 12 pixels
                    // above the linked object and switches to phase 4, with clip direction 4 or 0.
                    // The break skips this tick's draw-order entry but not updateCornerFrame. Any
                    // other direction unlinks the object and walks on.
                    if (this.state[1] == 4) {
                        other = this.links[0];
                        this.setPixelPosition(other.pixelX, other.pixelY - 12);
                        this.state[2] = 4;
                        this.state[0] = 4;
                        break;
                    }
                    if (this.state[1] == 1) {
                        other = this.links[0];
                        this.setPixelPosition(other.pixelX, other.pixelY - 12);
                        this.state[2] = 0;
                        this.state[0] = 4;
                        break;
                    }
                    this.links[0] = null;
                    this.state[0] = 0;
                    this.startMove();
                }
                Cache.board.addToDrawOrder(this);
                break;
            }
            case 4: {
                if (this.stepTowardTarget()) {
                    this.links[0] = null;
                    this.state[0] = 0;
                    this.state[2] = 0;
                    this.startMove();
                }
                Cache.board.addToDrawOrder(this);
                break;
            }
            case 5: {
                if (this.stepTowardTarget()) {
                    this.links[0] = null;
                    this.state[0] = 0;
                    this.state[2] = 0;
                    this.startMove();
                }
                Cache.board.addToDrawOrder(this);
                break;
            }
            case 6: {
                // Reaching the switcher cell lets chooseNextStep pick the exit and move the
                // product into phase 7.
                if (this.stepTowardTarget()) {
                    this.chooseNextStep();
                }
                Cache.board.addToDrawOrder(this);
                break;
            }
            case 7: {
                if (this.stepTowardTarget()) {
                    this.state[0] = 0;
                    this.startMove();
                }
                Cache.board.addToDrawOrder(this);
                break;
            }
            case 8: {
                // Until the bank reaches bankCount - 1, this phase fails the run
                // and returns. It skips both the draw order and updateCornerFrame.
                if (this.state[7] != Cache.board.bankCount - 1) {
                    Cache.board.failRun(1, this);
                    return;
                }
                // Only at the last bank does the product walk on to its target and, on arrival,
                // get passed to deliverProduct.
                if (this.stepTowardTarget()) {
                    Cache.board.deliverProduct(this);
                }
                Cache.board.addToDrawOrder(this);
                break;
            }
            case 9: {
                if (this.stepTowardTarget()) {
                    // The jump has reached the far end, since links[0] is the near end and its
                    // links[0] is the far end. The far end's cell flag picks one more cell to land
                    // on: 24 pixels left for 8, right for 2, up for 1, down for 4. Height is reset
                    // to 0 and velocity to 512 for a short hop in phase 10.
                    Cache next = this.links[0].links[0];
                    byte dir;
                    int x = (dir = Cache.board.cellFlags[next.cellIndex()]) == 8 ? this.pixelX - 24 : dir == 2 ? this.pixelX + 24 : this.pixelX;
                    int y = dir == 1 ? this.pixelY - 24 : dir == 4 ? this.pixelY + 24 : this.pixelY;
                    this.state[1] = dir;
                    this.state[3] = (byte)(x / 24);
                    this.state[4] = (byte)(y / 24);
                    this.jumpMotion[1] = 0;
                    this.jumpMotion[2] = speedSteps[1];
                    this.state[0] = 10;
                    if (Cache.board.currentTheme == 0) {
                        this.linkNearbyTarget();
                    }
                }
                Cache.board.addToDrawOrder(this);
                break;
            }
            case 10: {
                if (this.stepTowardTarget()) {
                    Cache target;
                    // Landing checks the cell the product came down on. An occupant goes to
                    // interact, and links[0] is kept only when that occupant is a type 7. An empty
                    // cell resumes the walk and resets the facing frame and the turn stage.
                    if ((target = Cache.board.getCell(this.cellIndex())) != null) {
                        if (target.type != 7) {
                            this.links[0] = null;
                        }
                        this.state[0] = 0;
                        this.interact(target);
                    } else {
                        this.links[0] = null;
                        this.state[0] = 0;
                        this.startMove();
                        this.state[8] = Cache.facingFor(this.state[1]);
                        this.state[9] = 0;
                    }
                }
                Cache.board.addToDrawOrder(this);
                break;
            }
            case 11: {
                // state[5] counts down from the frame count of frameIndices[15][3]. Once the
                // elapsed ticks reach frameIndices[15][4][0], the clip direction becomes -1, which
                // drawSelf takes as the signal to hide the product body.
                byte remaining = --this.state[5];
                int elapsed = Board.frameIndices[15][3].length - remaining;
                if (remaining == 0) {
                    // At zero the product moves onto the far end, takes that tile's direction and
                    // targets the next cell. It resets the near end's state[2] and starts the far
                    // end's counter from 0 with its flag set.
                    this.state[0] = 12;
                    this.state[5] = (byte)Board.frameIndices[15][3].length;
                    Cache previous = this.links[0];
                    Cache next = this.links[0].links[0];
                    this.links[0] = next;
                    this.setCellPosition(next.cellX, next.cellY);
                    this.state[1] = Cache.board.getDirectionBits(next.cellIndex());
                    this.turn(1, this.state[1]);
                    previous.state[2] = 0;
                    next.flags[0] = true;
                    next.state[0] = 0;
                } else if (elapsed >= Board.frameIndices[15][4][0]) {
                    this.state[2] = -1;
                }
                Cache.board.addToDrawOrder(this);
                break;
            }
            case 12: {
                // Math.max holds remaining at 0 once state[5] has run out, so from then on the
                // product steps every tick; before that it waits and shows its body again once
                // elapsed passes the threshold.
                int remaining = Math.max(--this.state[5], 0);
                int elapsed = Board.frameIndices[15][3].length - remaining;
                if (remaining == 0) {
                    if (this.stepTowardTarget()) {
                        this.links[0] = null;
                        this.state[0] = 0;
                        Cache target;
                        if ((target = Cache.board.getCell(this.cellIndex())) != null) {
                            this.interact(target);
                        } else {
                            this.startMove();
                        }
                    }
                } else if (elapsed > Board.frameIndices[15][4][0]) {
                    this.state[2] = 0;
                }
                Cache.board.addToDrawOrder(this);
                break;
            }
        }
        // Skipped by the early returns for actionMode 3 and for a failed phase 8.
        this.updateCornerFrame();
    }

    /**
     * Order matters here. checkBlocked and linkNearbyTarget both read the target cell that
     * setTargetAhead has just written.
     */
    private final void startMove() {
        if (guardD != GuardTable.keys[17]) return;
        this.setTargetAhead(1);
        this.checkBlocked();
        this.linkNearbyTarget();
    }

    /**
     * Links a type-7 object standing on the target cell. On theme 1 it also switches straight to
     * phase 10 with a fresh jump from height 0.
     */
    private final void linkNearbyTarget() {
        // On theme 1 the hop starts at height 0 with velocity 512, the same values phase 9 gives
        // on landing.
        if (guardC != GuardTable.keys[16]) return;
        int index = this.state[4] * Cache.board.columns + this.state[3];
        byte occupant;
        Cache target;
        if ((occupant = Cache.board.cellIndex[index]) != -1 && (target = (Cache)Cache.board.cellDefs.elementAt(occupant)).type == 7) {
            this.links[0] = target;
            if (Cache.board.currentTheme == 1) {
                this.state[0] = 10;
                this.jumpMotion[1] = 0;
                this.jumpMotion[2] = speedSteps[1];
            }
        }
    }

    /**
     * Moves each axis 384 sub-units (3 pixels) toward the target cell and clamps any overshoot, so
     * a 24-pixel cell takes 8 ticks and a diagonal target moves on both axes at once. It returns
     * true only when both axes sit exactly on the target.
     */
    private final boolean stepTowardTarget() {
        if (guardB != GuardTable.keys[15]) return false;
        boolean arrivedX = false;
        boolean arrivedY = false;
        byte targetCellX = this.state[3];
        byte targetCellY = this.state[4];
        int targetX = Cache.cellToSub(targetCellX);
        int targetY = Cache.cellToSub(targetCellY);
        int subXNow = this.subX;
        int subYNow = this.subY;
        if (subXNow < targetX) {
            if ((subXNow += 384) >= targetX) {
                subXNow = targetX;
                arrivedX = true;
            }
        } else if (subXNow > targetX) {
            if ((subXNow -= 384) <= targetX) {
                subXNow = targetX;
                arrivedX = true;
            }
        } else {
            arrivedX = true;
        }
        if (subYNow < targetY) {
            if ((subYNow += 384) >= targetY) {
                subYNow = targetY;
                arrivedY = true;
            }
        } else if (subYNow > targetY) {
            if ((subYNow -= 384) <= targetY) {
                subYNow = targetY;
                arrivedY = true;
            }
        } else {
            arrivedY = true;
        }
        // Goes through setSubPosition so the pixel, cell and extent fields follow the fractional
        // move.
        this.setSubPosition(subXNow, subYNow);
        // In the jump phases jumpMotion[1] is the height and jumpMotion[2] its velocity. Velocity drops by
        // 128 per tick, so from 512 the height gains 512, 384, 256, 128, 0 and then starts to
        // fall.
        if (this.state[0] == 9 || this.state[0] == 10) {
            this.jumpMotion[1] += this.jumpMotion[2];
            this.jumpMotion[2] -= 128;
        }
        if (arrivedX && arrivedY) return true;
        return false;
    }

    /**
     * The turn is decided by the direction bits of the cell the object currently stands on.
     */
    private final void setTargetAhead(int steps) {
        if (guardB != GuardTable.keys[15]) return;
        int cell = this.cellY * Cache.board.columns + this.cellX;
        this.turn(steps, Cache.board.getDirectionBits(cell));
    }

    /**
     * Board.nextDirection picks the new direction from the current direction and the tile bits,
     * and the target becomes steps cells that way. If it returns 2 at (5, 3) with steps 2, the
     * target is (7, 3). A result other than 1, 2, 4 or 8 leaves the target on the current cell.
     */
    public final void turn(int steps, byte tileDirs) {
        if (guardA != GuardTable.keys[14]) return;
        byte currentDir = this.state[1];
        // Cell coordinates must stay within 0..127, because targets are kept in bytes.
        byte nextX = (byte)this.cellX;
        byte nextY = (byte)this.cellY;
        byte newDir;
        if ((newDir = Board.nextDirection(currentDir, tileDirs)) == 1) {
            nextY -= steps;
        } else if (newDir == 4) {
            nextY += steps;
        } else if (newDir == 8) {
            nextX -= steps;
        } else if (newDir == 2) {
            nextX += steps;
        }
        this.state[3] = nextX;
        this.state[4] = nextY;
        this.state[1] = newDir;
        Cache occupant;
        // Aiming at an idle type-4 (state[3] equal to state[2], stage state[5] at 0) sets its
        // stage to 1, which makes tick start that object's 12-tick counter.
        if ((occupant = Cache.board.getCell(nextY * Cache.board.columns + nextX)) != null) {
            if (occupant.type == 4) {
                if (occupant.state[3] == occupant.state[2] && occupant.state[5] == 0) {
                    occupant.state[5] = 1;
                }
            }
        }
    }

    /**
     * A target cell holding a type-7 object is always allowed. Otherwise, two cases hand control
     * to the board with failRun(0): a tile without the bit returned for the current
     * direction, or an empty tile with no occupant.
     */
    private final void checkBlocked() {
        if (guardB != GuardTable.keys[15]) return;
        byte targetX = this.state[3];
        byte targetY = this.state[4];
        int index = this.cellY * Cache.board.columns + this.cellX;
        int targetIndex = targetY * Cache.board.columns + targetX;
        byte tile = Cache.board.getDirectionBits(targetIndex);
        byte occupant = Cache.board.cellIndex[targetY * Cache.board.columns + targetX];
        byte dir = this.state[1];
        if (Cache.board.hasCellOfType(index, 1)) {
            if (Cache.board.hasCellOfType(targetIndex, 7)) return;
        }
        if (Cache.board.hasCellOfType(targetIndex, 7)) {
            return;
        }
        if ((tile & Cache.board.oppositeDirection(dir)) == 0) {
            Cache.board.failRun(0, this);
            return;
        }
        if (tile == 0 && occupant == -1) {
            Cache.board.failRun(0, this);
            return;
        }
    }

    /**
     * distance is the pixel gap to the target along the axis of travel, which is x when dir has
     * bit 2 or 8. Stage 0 waits for the gap to drop below 6 and shows the corner frame. Stage 1
     * waits for a new target to push the gap above 6. Stage 2 returns to the straight frame at 18
     * or less.
     */
    private final void updateCornerFrame() {
        if (guardB != GuardTable.keys[15]) return;
        byte phase;
        if ((phase = this.state[0]) != 9 && phase != 10 && phase != 1) {
            byte targetX = this.state[3];
            byte targetY = this.state[4];
            int targetSubX = Cache.cellToSub(targetX);
            int targetSubY = Cache.cellToSub(targetY);
            byte frame = this.state[8];
            byte dir = this.state[1];
            byte tile = Cache.board.getDirectionBits(targetY * Cache.board.columns + targetX);
            int distX = Math.abs(Cache.subToPixel(this.subX - targetSubX));
            int distY = Math.abs(Cache.subToPixel(this.subY - targetSubY));
            int distance = (dir & 0xA) != 0 ? distX : distY;
            byte turnStage;
            // Trace at 3 pixels a tick: the gap runs 21, 18 ... 3, and at 3 the corner frame for
            // the target tile appears. Arrival sets the next target, so the gap is 24 and the
            // stage becomes 2. At 18 the straight frame returns, so the corner frame was shown for
            // three ticks.
            if ((turnStage = this.state[9]) == 0) {
                if (distance < 6) {
                    this.state[8] = this.computeFrame(frame, dir, tile);
                    this.state[9] = 1;
                    return;
                }
            } else if (this.state[9] == 1) {
                if (distance > 6) {
                    this.state[9] = 2;
                    return;
                }
            } else if (turnStage == 2 && distance <= 18) {
                this.state[8] = Cache.facingFor(dir);
                this.state[9] = 0;
                return;
            }
            return;
        }
        // Jumping or inside a machine, the frame is forced to the plain facing of the current
        // direction.
        this.state[8] = Cache.facingFor(this.state[1]);
        this.state[9] = 0;
    }

    /**
     * Maps a direction bit to an even frame of an eight-step ring: up 0, right 2, down 4, and
     * anything else, including left (8), 6.
     */
    public static final byte facingFor(int dir) {
        if (guardC != GuardTable.keys[16]) return 0;
        if (dir == 1) return 0;
        if (dir == 2) return 2;
        if (dir == 4) return 4;
        return 6;
    }

    /**
     * Values 5 and 10 join opposite sides, and a cellDir equal to oppositeDirection(facing) is
     * handled the same way; all of these fall back to the facing itself. The corner values 3, 6, 9
     * and 12 pick an odd slot that depends on the entry direction.
     */
    private final byte computeFrame(int baseFrame, int facing, int cellDir) {
        if (guardB != GuardTable.keys[15]) return 0;
        if (cellDir == 10 || cellDir == 5 || cellDir == Cache.board.oppositeDirection(facing)) {
            cellDir = facing;
        }
        // offset keeps any lean already present in baseFrame, and the sum wraps into 0..7.
        // baseFrame 0 with facing 8 and cellDir 3 gives offset -6 and step 7, so frame 1. When the
        // first test leaves cellDir at 6, baseFrame 2 with facing 2 gives step 1 and frame 1.
        int offset = baseFrame - Cache.facingFor(facing);
        int result = 0;
        int step = switch (cellDir) {
            case 1 -> 0;
            case 2 -> 2;
            case 3, 12 -> (facing == 8 || facing == 1) ? 7 : 3;
            case 4 -> 4;
            case 6, 9 -> (facing == 2 || facing == 1) ? 1 : 5;
            case 8 -> 6;
            default -> 0;
        };
        if ((result = step + offset) < 0) {
            result += 8;
        } else if (result >= 8) {
            result -= 8;
        }
        return (byte)result;
    }

    /**
     * Dispatches on the type of the occupant reached at the end of a step; types 0, 2 and 5 match
     * no branch and leave the product unchanged.
     */
    private final void interact(Cache target) {
        if (guardD != GuardTable.keys[17]) return;
        if (target.type == 7) {
            this.enterPair(target);
            return;
        }
        if (target.type == 1) {
            this.approach(target);
            return;
        }
        if (target.type == 6) {
            this.beginWalk(target);
            return;
        }
        if (target.type == 3) {
            this.passGem(target);
            return;
        }
        if (target.type == 4) {
            this.passChain(target);
            return;
        }
        if (target.type == 9) {
            this.startMove();
            return;
        }
        if (target.type == 10) {
            this.enterExit(target);
            return;
        }
        // Stepping straight onto a type-8 cell fails the run with code 2.
        if (target.type == 8) {
            Cache.board.failRun(2, this);
            return;
        }
    }

    /**
     * The type-7 object must face the matching direction; otherwise failRun(4) is called.
     * Each theme then handles the pair differently. Theme 0 jumps to the exit in phase 9. Theme 1
     * appears at the exit and walks on. Theme 2 plays the phase 11 countdown.
     */
    private final void enterPair(Cache nearEnd) {
        if (guardB != GuardTable.keys[15]) return;
        byte meetDir = nearEnd.state[0];
        if (Cache.board.oppositeDirection(meetDir) != this.state[1]) {
            Cache.board.failRun(4, this);
            return;
        }
        // soundIds has three entries, so currentTheme must be 0..2.
        Hud.playSound(4, soundIds[Cache.board.currentTheme]);
        Cache farEnd = nearEnd.links[0];
        if (Cache.board.currentTheme == 0) {
            this.links[0] = nearEnd;
            int targetX = farEnd.cellX;
            int targetY = farEnd.cellY;
            this.state[1] = nearEnd.state[0];
            this.state[3] = (byte)targetX;
            this.state[4] = (byte)targetY;
            // The Chebyshev distance picks the launch velocity: 1 cell gives 512 and 3 cells give
            // 768. The start height 3072 becomes a 30-pixel lift in drawSelf during phase 9: 12
            // pixels, then a further 18.
            int cellDistance = Math.max(Math.abs(this.cellX - targetX), Math.abs(this.cellY - targetY));
            this.jumpMotion[2] = speedSteps[cellDistance];
            this.jumpMotion[1] = 3072;
            // The product is first nudged one cell toward the far end, testing x before y, so the
            // jump starts off the near end cell.
            if (targetX < this.cellX) {
                this.setCellPosition(this.cellX - 1, this.cellY);
            } else if (targetX > this.cellX) {
                this.setCellPosition(this.cellX + 1, this.cellY);
            } else if (targetY < this.cellY) {
                this.setCellPosition(this.cellX, this.cellY - 1);
            } else {
                this.setCellPosition(this.cellX, this.cellY + 1);
            }
            this.state[0] = 9;
            nearEnd.flags[0] = true;
        } else if (Cache.board.currentTheme == 1) {
            // Theme 1 puts the product straight onto the far end at height 1536 with velocity 256.
            // For a left or right exit, the near end's state[2] starts at -2, which delays the
            // sparks by two ticks, since they are drawn only once state[2] is at least 0.
            this.links[0] = farEnd;
            this.setCellPosition(farEnd.cellX, farEnd.cellY);
            this.jumpMotion[1] = 1536;
            this.jumpMotion[2] = speedSteps[1] >> 1;
            this.state[1] = Cache.board.getDirectionBits(farEnd.cellIndex());
            if (this.state[1] == 8 || this.state[1] == 2) {
                nearEnd.state[2] = -2;
            }
            this.state[8] = Cache.facingFor(this.state[1]);
            nearEnd.flags[0] = true;
            this.startMove();
        } else if (Cache.board.currentTheme == 2) {
            // Theme 2 keeps the product on the near end, hands the move to the phase 11 countdown
            // and restarts the near end's counter at 0.
            this.links[0] = nearEnd;
            this.state[0] = 11;
            this.state[5] = (byte)Board.frameIndices[15][3].length;
            nearEnd.state[2] = 0;
            nearEnd.flags[0] = true;
        }
    }

    /**
     * A product enters a machine only from the machine's forward connector cell. It goes to phase
     * 1, clips on the entry side and targets two cells ahead through the machine. From any other
     * cell nothing changes.
     */
    private final void approach(Cache piece) {
        if (guardA != GuardTable.keys[14]) return;
        byte entryX = (byte)piece.forwardX();
        byte entryY = (byte)piece.forwardY();
        if (this.cellX == entryX && this.cellY == entryY) {
            this.links[0] = piece;
            this.state[0] = 1;
            byte kind = piece.state[11];
            byte variant = piece.state[9];
            byte side = piece.state[6];
            this.state[2] = Cache.board.connectorSide(kind, variant, side);
            this.setTargetAhead(2);
        }
    }

    /**
     * Runs when the product reaches its target inside the machine. It targets the behind connector
     * and switches to phase 2, with the exit side as clip direction and facingDir as its
     * direction.
     */
    private final void leaveMachine() {
        if (guardB != GuardTable.keys[15]) return;
        Cache piece;
        byte exitX = (byte)(piece = this.links[0]).behindX();
        byte exitY = (byte)piece.behindY();
        this.state[3] = exitX;
        this.state[4] = exitY;
        this.state[0] = 2;
        byte kind = piece.state[11];
        byte variant = piece.state[9];
        int side = 1 - piece.state[6];
        this.state[2] = Cache.board.connectorSide(kind, variant, side);
        byte dir = piece.facingDir();
        this.state[8] = Cache.facingFor(dir);
        this.state[1] = dir;
        // The product is placed one cell back from the exit against its leaving direction (two
        // rows back when leaving downward), so it visibly walks out to the exit cell.
        if (dir == 1) {
            exitY++;
        } else if (dir == 4) {
            exitY -= 2;
        } else if (dir == 8) {
            exitX++;
        } else if (dir == 2) {
            exitX--;
        }
        this.setCellPosition(exitX, exitY);
        this.linkNearbyTarget();
        byte[] states = this.state;
        // state[6] counts the machines passed and feeds the bank, which in drawSelf picks the
        // sprite group.
        byte machinesPassed = (byte)(states[6] + 1);
        states[6] = machinesPassed;
        // The shifts by 7 cancel, leaving machinesPassed * (bankCount - 1) / machineTotal. For example,
        // machinesPassed 3, bankCount 6 and machineTotal 10 give bank 1. A negative result is raised to 0.
        byte bank;
        // scale the count of machines passed onto the available banks
        if ((bank = (byte)((machinesPassed << 7) * (Cache.board.bankCount - 1) / (Cache.board.machineTotal << 7))) < 0) {
            bank = 0;
        }
        // One machine short of machineTotal forces the second-to-last bank. The last bank is the
        // one phase 8 waits for.
        if (machinesPassed == Cache.board.machineTotal - 1) {
            bank = (byte)(Cache.board.bankCount - 2);
        }
        this.state[7] = bank;
    }

    /**
     * Aims at the switcher's own cell and remembers it; the exit is chosen only on arrival, by
     * chooseNextStep in phase 6.
     */
    private final void beginWalk(Cache target) {
        if (guardB != GuardTable.keys[15]) return;
        this.state[3] = (byte)target.cellX;
        this.state[4] = (byte)target.cellY;
        this.links[0] = target;
        this.state[0] = 6;
    }

    /**
     * switcher.state[0] is its base direction 0..3 and state[1] its current side. With state[4] 1
     * the side picks between two exits; otherwise the base alone picks the exit. Base 0 and side 0
     * with state[4] 1 leave right (2) to x + 1, while without state[4] 1 base 0 always leaves
     * down.
     */
    private final void chooseNextStep() {
        if (guardB != GuardTable.keys[15]) return;
        Cache switcher;
        byte switcherDir = (switcher = this.links[0]).state[0];
        byte switchSide = switcher.state[1];
        int newDir;
        int dx = 0;
        int dy = 0;
        if (switcher.state[4] == 1) {
            if ((switcherDir == 0 && switchSide == 0) || (switcherDir == 2 && switchSide == 1)) {
                newDir = 2;
                dx = 1;
            } else if ((switcherDir == 1 && switchSide == 0) || (switcherDir == 3 && switchSide == 1)) {
                newDir = 4;
                dy = 1;
            } else if ((switcherDir == 2 && switchSide == 0) || (switcherDir == 0 && switchSide == 1)) {
                newDir = 8;
                dx = -1;
            } else {
                newDir = 1;
                dy = -1;
            }
        } else if (switcherDir == 0) {
            newDir = 4;
            dy = 1;
        } else if (switcherDir == 1) {
            newDir = 8;
            dx = -1;
        } else if (switcherDir == 2) {
            newDir = 1;
            dy = -1;
        } else {
            newDir = 2;
            dx = 1;
        }
        this.state[0] = 7;
        this.state[1] = (byte)newDir;
        this.state[3] = (byte)(switcher.cellX + dx);
        this.state[4] = (byte)(switcher.cellY + dy);
        // Each pass flips the side and puts the animation index at the end opposite to where tick
        // moves it, so the switcher plays its whole frame row; new side 1 starts at 0 and counts
        // up.
        byte newSwitchSide = (byte)(1 - switcher.state[1]);
        switcher.state[1] = newSwitchSide;
        switcher.state[3] = (byte)(newSwitchSide == 1 ? 0 : Board.frameIndices[1][0].length - 1);
    }

    /**
     * From the object's behind cell the product is leaving, so its clip direction is reversed and
     * it walks on. Otherwise it targets two cells ahead across the cell, sets clip 4 when moving
     * up or 1 when moving down, and enters phase 3.
     */
    private final void passGem(Cache target) {
        if (guardB != GuardTable.keys[15]) return;
        if (this.cellX == target.behindX() && this.cellY == target.behindY()) {
            this.state[2] = Cache.board.oppositeDirection(this.state[2]);
            this.links[0] = null;
            this.startMove();
            return;
        }
        this.setTargetAhead(2);
        this.state[8] = Cache.facingFor(this.state[1]);
        this.state[9] = 0;
        if (this.state[1] == 1) {
            this.state[2] = 4;
        } else if (this.state[1] == 4) {
            this.state[2] = 1;
        }
        // The first product to pass sets the object's state[2] to 1 and adds one to state[3] of
        // its linked object; later products add nothing while state[2] stays 1.
        if (target.state[2] == 0) {
            target.links[0].state[3]++;
            target.state[2] = 1;
        }
        this.links[0] = target;
        this.state[0] = 3;
    }

    /**
     * The product targets two cells ahead into the exit, clips on the board's exit direction and
     * waits in phase 8 for the last bank before delivery.
     */
    private final void enterExit(Cache target) {
        if (guardA != GuardTable.keys[14]) return;
        this.setTargetAhead(2);
        this.links[0] = target;
        this.state[2] = Cache.board.exitDirection;
        this.state[0] = 8;
    }

    /**
     * From the behind cell the object simply walks on. Otherwise it passes only when the type-4's
     * state[3] equals its state[2]; any other value calls failRun(3).
     */
    private final void passChain(Cache target) {
        if (guardC != GuardTable.keys[16]) return;
        if (this.cellX == target.behindX() && this.cellY == target.behindY()) {
            this.links[0] = null;
            this.startMove();
            return;
        }
        if (target.state[3] == target.state[2]) {
            this.setTargetAhead(2);
            this.state[8] = Cache.facingFor(this.state[1]);
            this.state[9] = 0;
            this.links[0] = target;
            return;
        }
        this.links[0] = target;
        Cache.board.failRun(3, this);
    }

    /**
     * Hides the product on the off beats of a failed-product blink and lifts it by half the jump
     * height in pixels. It then clips it against the object it is passing, draws a shadow in phase
     * 9 and paints the sprite from bank state[7] at facing state[8]. Last come any near-end,
     * far-end or spark overlays.
     */
    private final void drawSelf(Graphics graphics, int camX, int camY) {
        if (guardB != GuardTable.keys[15]) return;
        if (Cache.board.actionMode == 3 && Cache.board.failedProduct == this && Cache.board.blinking && !Cache.board.blinkOn) {
            return;
        }
        int drawX = this.pixelX - camX;
        int drawY = this.pixelY - camY;
        // clipDir starts as state[2]; phases 11 and 12 set it to -1 during the hidden part of the
        // countdown, which skips the body but still draws the overlays below.
        byte clipDir = this.state[2];
        if (this.state[0] == 9 || this.state[0] == 10) {
            // The height in jumpMotion[1] lifts the sprite by half its pixel value: 3072 lifts it 12
            // pixels.
            drawY -= (this.jumpMotion[1] >> 7) / 2;
        }
        if (this.state[0] == 11) {
            if (Board.frameIndices[15][3].length - this.state[5] >= Board.frameIndices[15][4][0]) {
                clipDir = -1;
            }
        } else {
            if (this.state[0] == 12) {
                if (Board.frameIndices[15][3].length - this.state[5] <= Board.frameIndices[15][4][0]) {
                    clipDir = -1;
                }
            }
        }
        boolean clipped = false;
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        int boundX = 0;
        int boundY = 0;
        int boundRow = 0;
        // The current clip is saved here and on the theme 1 path below. It is restored after
        // drawing when clipped is set.
        if (clipDir != 0 && clipDir != -1) {
            clipped = true;
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipW = graphics.getClipWidth();
            clipH = graphics.getClipHeight();
            Cache other;
            // For a machine the bound is the connector cell on the side in use (the entry side in
            // phase 1, the exit side otherwise), with boundRow one row above it. For any other
            // object the bound is the linked object's own pixel corner.
            if ((other = this.links[0]).type == 1) {
                byte kind = other.state[11];
                byte variant = other.state[9];
                byte side = other.state[6];
                int dirIndex = this.state[0] == 1 ? side : 1 - side;
                boundRow = Cache.board.connectorY(kind, variant, other.cellY, dirIndex) - 1;
                boundX = Cache.cellToPixel(Cache.board.connectorX(kind, variant, other.cellX, dirIndex)) - camX;
                boundY = Cache.cellToPixel(boundRow) - camY;
            } else {
                boundX = other.pixelX - camX;
                boundY = other.pixelY - camY;
            }
        }
        // Clip 4 shows only the part below the bound, and only while the product is still within a
        // row or so of it. Clip 8 keeps everything up to one cell right of the bound, and clip 2
        // everything from the bound rightward. Clip 1 keeps everything above a line that depends
        // on the linked object's type.
        if (clipDir == 4) {
            Cache other;
            if ((other = this.links[0]).type == 1) {
                if (this.cellY <= boundRow) {
                    graphics.setClip(boundX, boundY + Board.portalOffsetY + 1, Cache.board.screenWidth, Cache.board.screenHeight);
                }
            } else if (other.type == 3) {
                if (this.cellY <= other.cellY + 1) {
                    graphics.setClip(boundX, boundY + 4, Cache.board.screenWidth, Cache.board.screenHeight);
                }
            } else if (other.type == 9 || other.type == 10) {
                if (this.cellY <= other.cellY + 1) {
                    graphics.setClip(boundX, boundY + Board.portalOffsetY, Cache.board.screenWidth, Cache.board.screenHeight);
                }
            }
        } else if (clipDir == 8) {
            graphics.setClip(0, 0, boundX + 24, Cache.board.screenHeight);
        } else if (clipDir == 2) {
            graphics.setClip(boundX, 0, Cache.board.screenWidth, Cache.board.screenHeight);
        } else if (clipDir == 1) {
            Cache other;
            if ((other = this.links[0]).type == 1) {
                graphics.setClip(0, 0, Cache.board.screenWidth, boundY + 24);
            } else if (other.type == 9) {
                graphics.setClip(0, 0, Cache.board.screenWidth, boundY);
            } else if (other.type == 10) {
                graphics.setClip(0, 0, Cache.board.screenWidth, boundY - 7);
            } else {
                graphics.setClip(0, 0, Cache.board.screenWidth, boundY - 24);
            }
        }
        Cache other;
        byte exitDir;
        // On theme 1 a product hopping off a far end is clipped to the side its tile points to:
        // right of the far end for 2, left of it for 8.
        if (Cache.board.currentTheme == 1 && this.state[0] == 10 && (other = this.links[0]) != null && other.type == 8) {
            clipped = true;
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipW = graphics.getClipWidth();
            clipH = graphics.getClipHeight();
            if ((exitDir = Cache.board.getDirectionBits(other.cellIndex())) == 2) {
                graphics.setClip(other.pixelX - camX + 24, 0, Cache.board.screenWidth, Cache.board.screenHeight);
            } else if (exitDir == 8) {
                graphics.setClip(0, 0, other.pixelX - camX, Cache.board.screenHeight);
            }
        }
        if (clipDir != -1) {
            if (this.state[0] == 9) {
                // shadow under the jump
                graphics.setColor(1996488704);
                // The shadow narrows by one pixel per 512 of height, down to a floor of 7: height
                // 3072 gives width 18 and height 1536 gives 21.
                int shadowWidth = Math.max(7, this.spanW - (this.jumpMotion[1] >> 9));
                graphics.fillArc(drawX + (this.spanW - shadowWidth >> 1), drawY + (this.spanW >> 1) - shadowWidth + 12, shadowWidth, shadowWidth >> 1, 0, 360);
                // With h = jumpMotion[1] >> 7, phase 9 lifts the sprite by a further h/2 + h/4 pixels
                // on top of the earlier h/2.
                drawY -= (this.jumpMotion[1] >> 7) / 2 + (this.jumpMotion[1] >> 7) / 4;
            }
            byte bank = this.state[7];
            byte facing = this.state[8];
            // Sprites are anchored at drawX + 11 and drawY + 5.
            int spriteY = drawY + 12 - 7;
            // Outside theme 0, banks 5 and up draw group bank - 1. Only bank 5 exactly passes
            // true.
            if (bank >= 5 && Cache.board.currentTheme != 0) {
                if (bank == 5) {
                    Cache.board.drawFrameGroup(bank - 1, true, facing, graphics, drawX + 12 - 1, spriteY);
                } else if (bank > 5) {
                    Cache.board.drawFrameGroup(bank - 1, false, facing, graphics, drawX + 12 - 1, spriteY);
                }
            } else {
                Cache.board.drawFrameGroup(bank, false, facing, graphics, drawX + 12 - 1, spriteY);
            }
            if (clipped) {
                graphics.setClip(clipX, clipY, clipW, clipH);
            }
        }
        // Phase 11 draws the near end's frame from links[0].state[2] over the product. Phase 12
        // draws the far end's frame from its state[0], while its flag is on.
        if (this.state[0] == 11) {
            Board.drawSprite(15, 3, this.links[0].state[2], graphics, drawX, drawY - 7);
        } else if (this.state[0] == 12 && this.links[0].flags[0]) {
            Board.drawSprite(15, 3, this.links[0].state[0], graphics, drawX, drawY - 7);
        }
        // While linked to a theme-1 far end whose tile points down, the partner's spark counter is
        // halved into a frame and drawn at the far end's corner. A second spark, one frame behind,
        // is drawn one cell to the right.
        if (Cache.board.currentTheme == 1 && this.links[0] != null && this.links[0].type == 8) {
            Cache station = this.links[0];
            Cache partner;
            if (Cache.board.getDirectionBits(station.cellIndex()) == 4 && (partner = station.links[0]).flags[0] && partner.state[2] >= 0) {
                int spark = partner.state[2] >> 1;
                int sparkX = station.pixelX - camX;
                int sparkY = station.pixelY - camY;
                Board.drawSpriteAligned(19, 0, spark, graphics, sparkX, sparkY, 3);
                if (spark > 0) {
                    Board.drawSpriteAligned(19, 0, spark - 1, graphics, sparkX + 24, sparkY, 3);
                }
            }
        }
    }

    /**
     * Draws one connector of the machine in links[0]: the half that is the machine's links[0]
     * draws connector 0, the other draws connector 1. A vertical connector on a machine with
     * state[7] 1 animates with beltFrame, mirrored as 2 - frame on one side, so frame 0 shows as 2
     * there.
     */
    private final void drawPiece(Graphics graphics, int camX, int camY) {
        if (guardC != GuardTable.keys[16]) return;
        Cache other;
        int drawX = (other = this.links[0]).pixelX - camX;
        int drawY = other.pixelY - camY;
        byte kind = other.state[11];
        byte variant = other.state[9];
        byte side = other.state[6];
        boolean flip = other.state[7] == 1;
        int frame;
        if (this == other.links[0]) {
            boolean vertical = Cache.board.connectorSide(kind, variant, 0) == 4;
            frame = 0;
            if (vertical && flip) {
                frame = Cache.board.beltFrame;
                if (side == 1) {
                    frame = 2 - frame;
                }
            }
            Cache.board.drawConnector(kind, variant, 0, vertical, frame, graphics, drawX, drawY);
        } else {
            boolean vertical = Cache.board.connectorSide(kind, variant, 1) == 4;
            frame = 0;
            if (vertical && flip) {
                frame = Cache.board.beltFrame;
                if (side == 0) {
                    frame = 2 - frame;
                }
            }
            Cache.board.drawConnector(kind, variant, 1, vertical, frame, graphics, drawX, drawY);
        }
    }

    /**
     * Builds the two type-2 halves that draw this machine's connectors, one on the forward cell
     * and one on the behind cell, each linked back to the machine and stored in links[0] and
     * links[1]. It must be called on a type 1, whose links array has two slots.
     */
    public final void spawnHalves() {
        if (guardC != GuardTable.keys[16]) return;
        Cache firstHalf = new Cache(2);
        Cache secondHalf = new Cache(2);
        firstHalf.setCellPosition(this.forwardX(), this.forwardY());
        secondHalf.setCellPosition(this.behindX(), this.behindY());
        firstHalf.links[0] = this;
        secondHalf.links[0] = this;
        byte kind = this.state[11];
        byte variant = this.state[9];
        byte firstDir = Cache.board.connectorSide(kind, variant, 0);
        byte secondDir = Cache.board.connectorSide(kind, variant, 1);
        boolean firstOpen = false;
        boolean secondOpen = false;
        // A half grows one cell downward when its connector faces up (1). It also grows when the
        // connector faces left (8) and the cell below-right is open, or faces right (2) and the
        // cell below-left is open.
        int firstBelow = firstHalf.cellIndex() + Cache.board.columns;
        int secondBelow = secondHalf.cellIndex() + Cache.board.columns;
        if (firstDir == 8) {
            if (this.isOpenCell(firstBelow + 1)) firstOpen = true;
        } else if (firstDir == 2) {
            if (this.isOpenCell(firstBelow - 1)) firstOpen = true;
        } else if (firstDir == 1) {
            firstOpen = true;
        }
        if (secondDir == 8) {
            if (this.isOpenCell(secondBelow + 1)) secondOpen = true;
        } else if (secondDir == 2) {
            if (this.isOpenCell(secondBelow - 1)) secondOpen = true;
        } else if (secondDir == 1) {
            secondOpen = true;
        }
        // setSpan keeps lastCellY in step: a half at pixelY 48 with spanH 48 covers rows 2 and 3.
        if (firstOpen) {
            firstHalf.setSpan(firstHalf.spanW, firstHalf.spanH + 24);
        }
        if (secondOpen) {
            secondHalf.setSpan(secondHalf.spanW, secondHalf.spanH + 24);
        }
        firstHalf.marginLeft = -1;
        firstHalf.marginTop = -1;
        firstHalf.marginRight = 1;
        firstHalf.marginBottom = 1;
        secondHalf.marginLeft = -1;
        secondHalf.marginTop = -1;
        secondHalf.marginRight = 1;
        secondHalf.marginBottom = 1;
        this.links[0] = firstHalf;
        this.links[1] = secondHalf;
    }

    /**
     * True when bit 32 of the cell flags is set and bit 64 is clear; index must lie within
     * cellFlags.
     */
    private final boolean isOpenCell(int index) {
        if (guardC != GuardTable.keys[16]) return false;
        if ((Cache.board.cellFlags[index] & 32) != 0 && (Cache.board.cellFlags[index] & 64) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Shifts the anchor toward the edge named by the base direction (base 1 moves it 34 right and
     * 12 down), then draws frame state[3] of row switcherDir in sprite set 1.
     */
    private final void drawSwitcher(Graphics graphics, int x, int y) {
        if (guardB != GuardTable.keys[15]) return;
        byte switcherDir = this.state[0];
        byte frameIdx = this.state[3];
        if (switcherDir == 0) {
            x += 12;
            y -= 10;
        } else if (switcherDir == 1) {
            x += 34;
            y += 12;
        } else if (switcherDir == 2) {
            x += 12;
            y += 34;
        } else if (switcherDir == 3) {
            x -= 10;
            y += 12;
        }
        Board.drawSpriteAnchored(1, switcherDir, frameIdx, graphics, x, y - 7);
    }

    /**
     * extra is 1 when the cell below has no belt and its tile kind is not 2, and in that case a
     * base piece is also drawn one cell lower. Theme 0 draws frame state[2] of row state[1],
     * shifted by that frame's offset. Theme 1 draws a fixed frame, and theme 2 a still sprite.
     */
    private final void drawNearEnd(Graphics graphics, int x, int y) {
        if (guardD != GuardTable.keys[17]) return;
        int below = this.cellIndex() + Cache.board.columns;
        int extra = (!Cache.board.hasBelt(below) && Board.tileKinds[Cache.board.tileIds[below]] != 2) ? 1 : 0;
        if (Cache.board.currentTheme == 0) {
            byte frame = Board.frameIndices[5][this.state[1]][this.state[2]];
            int offsetX = -Board.frameOffsets[5][frame][0];
            int offsetY = -Board.frameOffsets[5][frame][1];
            Board.drawSprite(5, this.state[1], this.state[2], graphics, x + offsetX, y + offsetY - 7);
            if (extra != 0) {
                Board.drawSpriteAt(5, Board.spriteSets[5].length - 1, graphics, x, y - 7 + 24);
            }
        } else if (Cache.board.currentTheme == 1) {
            Board.drawSpriteFrame(14, 4, graphics, x, y + 24 - 7, 36);
            if (extra != 0) {
                Board.drawSpriteAt(14, 5, graphics, x, y + 24 - 7);
            }
        } else {
            Board.drawSprite(15, 0, 0, graphics, x, y - 7);
            if (extra != 0) {
                Board.drawSprite(15, 1, 0, graphics, x, y - 7 + 24);
            }
        }
    }

    /**
     * The frame comes from the far end's tile direction and differs per theme; on theme 0, up
     * gives 2, right 0, down 3 and left 1.
     */
    private final void drawFarEnd(Graphics graphics, int x, int y) {
        if (guardC != GuardTable.keys[16]) return;
        if (Cache.board.currentTheme == 0) {
            int frame;
            switch (Cache.board.getDirectionBits(this.cellIndex())) {
                case 1: {
                    frame = 2;
                    break;
                }
                case 2: {
                    frame = 0;
                    break;
                }
                case 4: {
                    frame = 3;
                    break;
                }
                case 8: {
                    frame = 1;
                    break;
                }
                default: {
                    frame = -1;
                    break;
                }
            }
            Board.farEndSprites[frame].draw(graphics, x, y - 7);
            Board.drawSpriteAt(5, Board.spriteSets[5].length - 1, graphics, x, y - 7 + 24);
        } else if (Cache.board.currentTheme == 1) {
            byte dir = Cache.board.getDirectionBits(this.cellIndex());
            Cache other = this.links[0];
            int frame;
            // The partner near end's spark counter is halved into a frame, and a second spark one
            // frame behind is drawn beside it, so counter 5 draws frames 2 and 1.
            if (dir == 1 && other.flags[0] && other.state[2] >= 0) {
                frame = other.state[2] >> 1;
                Board.drawSpriteAligned(19, 0, frame, graphics, x + 24, y - 12, 3);
                if (frame > 0) {
                    Board.drawSpriteAligned(19, 0, frame - 1, graphics, x, y - 12, 3);
                }
            }
            if (dir == 1) {
                frame = 2;
            } else if (dir == 4) {
                frame = 0;
            } else if (dir == 8) {
                frame = 3;
            } else {
                frame = 1;
            }
            Board.drawSpriteFrame(14, frame, graphics, x, y + 24 - 7, 36);
            int below = this.cellIndex() + Cache.board.columns;
            if (!Cache.board.hasBelt(below) && Board.tileKinds[Cache.board.tileIds[below]] != 2) {
                Board.drawSpriteAt(14, 5, graphics, x, y + 24 - 7);
            }
            if (dir == 8 || dir == 2) {
                if (other.flags[0] && other.state[2] >= 0) {
                    int sparkX = (dir == 8) ? x : x + 24;
                    int sparkY = y - 12 - 6;
                    int spark = other.state[2] >> 1;
                    Board.drawSpriteAligned(19, 0, spark, graphics, sparkX, sparkY, 3);
                    if (spark > 0) {
                        Board.drawSpriteAligned(19, 0, spark - 1, graphics, sparkX, sparkY + 12 + 6, 3);
                    }
                }
            }
        } else {
            byte dir;
            int frame;
            if ((dir = Cache.board.getDirectionBits(this.cellIndex())) == 1) {
                frame = 0;
            } else if (dir == 4) {
                frame = 1;
            } else if (dir == 8) {
                frame = 3;
            } else {
                frame = 2;
            }
            Board.drawSprite(15, 2, frame, graphics, x, y - 7);
            int below = this.cellIndex() + Cache.board.columns;
            if (!Cache.board.hasBelt(below) && Board.tileKinds[Cache.board.tileIds[below]] != 2) {
                Board.drawSprite(15, 1, 0, graphics, x, y - 7 + 24);
            }
        }
    }

    /**
     * Advances one frame for the types that animate: type 0 runs think, type 4 counts its stage,
     * type 6 moves its switch animation, and types 7 and 8 run their counters. Other types do
     * nothing.
     */
    public final void tick() {
        if (guardD != GuardTable.keys[17]) return;
        switch (this.type) {
            case 0: {
                this.think();
                return;
            }
            case 4: {
                // A type-4 counts only in stage 1, which turn sets. After 12 ticks it enters stage
                // 2 and rewrites its cell's board flags and rotation, with values chosen by
                // state[0].
                if (this.state[5] != 1) return;
                if (++this.state[6] == 12) {
                    this.state[5] = 2;
                    int index = this.cellIndex();
                    if (this.state[0] == 0) {
                        Cache.board.cellFlags[index] = 74;
                        Cache.board.cellRotations[index] = 16;
                    } else {
                        Cache.board.cellFlags[index] = 69;
                        Cache.board.cellRotations[index] = 18;
                    }
                }
                break;
            }
            case 6: {
                // The switcher moves state[3] one frame per tick toward index 0 on side 0 or
                // toward the last index on side 1, stopping at that end.
                byte switcherDir = this.state[0];
                int lastPos = Board.frameIndices[1][switcherDir].length - 1;
                byte lastFrame = Board.frameIndices[1][switcherDir][lastPos];
                byte firstFrame = Board.frameIndices[1][switcherDir][0];
                byte frameIdx = this.state[3];
                byte frame = Board.frameIndices[1][switcherDir][frameIdx];
                byte switchSide;
                if ((switchSide = this.state[1]) == 0) {
                    if (frameIdx != 0) this.state[3]--;
                } else if (switchSide == 1) {
                    if (frameIdx != lastPos) this.state[3]++;
                }
                // The span is 24 by 25 pixels for base 2, for base 1 on its last frame, or for
                // base 3 on its first; otherwise it is one cell. Only the 25-pixel height carries
                // lastCellY into the row below, when pixelY is a multiple of 24.
                if ((switcherDir == 1 && frame == lastFrame) || (switcherDir == 3 && frame == firstFrame) || switcherDir == 2) {
                    this.setSpan(24, 25);
                } else {
                    this.setSpanCells(1, 1);
                }
                break;
            }
            case 7: {
                // state[2] counts up while flags[0] is set, then resets to 0 and clears the flag
                // when it reaches the theme's length; starting at -2, as enterPair sets on theme
                // 1, it takes two extra ticks.
                int length;
                if (Cache.board.currentTheme == 0) {
                    length = Board.frameIndices[5][this.state[1]].length;
                } else if (Cache.board.currentTheme == 1) {
                    // Twice the frame count on theme 1, because the drawing shows state[2] >> 1.
                    length = Board.frameIndices[19][0].length << 1;
                } else {
                    length = Board.frameIndices[15][3].length;
                }
                if (!this.flags[0]) return;
                if (++this.state[2] == length) {
                    this.state[2] = 0;
                    this.flags[0] = false;
                }
                break;
            }
            case 8: {
                // Only theme 2 gives a length other than 0. Phase 11 sets flags[0] and zeroes
                // state[0], and the flag clears once state[0] reaches the length of
                // frameIndices[15][3].
                int length;
                if (Cache.board.currentTheme == 2) {
                    length = Board.frameIndices[15][3].length;
                } else {
                    length = 0;
                }
                if (this.flags[0] && ++this.state[0] == length) {
                    this.state[0] = 0;
                    this.flags[0] = false;
                }
                break;
            }
        }
    }

    /**
     * Converts to screen coordinates by subtracting the camera and picks the painter by type. A
     * type 1 draws nothing here; its two type-2 halves draw its connectors.
     */
    public final void draw(Graphics graphics, int camX, int camY) {
        if (guardA != GuardTable.keys[14]) return;
        int drawX = this.pixelX - camX;
        int drawY = this.pixelY - camY;
        int r;
        switch (this.type) {
            case 0: {
                this.drawSelf(graphics, camX, camY);
                break;
            }
            case 2: {
                this.drawPiece(graphics, camX, camY);
                break;
            }
            case 3: {
                // The belt frame follows beltFrame, reversed as 2 - frame when actionMode is not 0
                // and the cell rotation has bit 32, so frame 0 then shows as 2.
                r = Cache.board.beltFrame;
                byte rotation = Cache.board.cellRotations[this.cellIndex()];
                if (Cache.board.actionMode != 0 && (rotation & 32) != 0) {
                    r = 2 - r;
                }
                Cache.board.drawGem(state[0], state[3], r, graphics, drawX, drawY);
                break;
            }
            case 4: {
                // r is state[2] minus state[3], the gap that passChain needs to be 0, and progress
                // halves the 0..12 counter into 0..6.
                r = state[2] - state[3];
                int progress = state[6] >> 1;
                Cache.board.drawChain(state[4], r, state[0], progress, cellIndex(), graphics, drawX, drawY);
                break;
            }
            case 5: {
                // Type 5 draws a banner at the cell top and a trolley one cell lower, both shifted
                // up 13 pixels.
                Sprite banner = Board.spriteSets[3][0];
                banner.draw(graphics, drawX, drawY - 13);
                Cache.board.drawTrolley(this.cellIndex(), graphics, drawX, drawY + 24 - 13);
                break;
            }
            case 6: {
                this.drawSwitcher(graphics, drawX, drawY);
                break;
            }
            case 7: {
                this.drawNearEnd(graphics, drawX, drawY);
                break;
            }
            case 8: {
                this.drawFarEnd(graphics, drawX, drawY);
                break;
            }
            case 9: {
                // Type 9 passes the board's entry direction with both flags true; type 10 passes
                // the exit direction with exitReached as its last flag.
                Cache.board.drawEndpoint(Cache.board.entryDirection, true, true, graphics, drawX, drawY);
                break;
            }
            case 10: {
                Cache.board.drawEndpoint(Cache.board.exitDirection, false, Cache.board.exitReached, graphics, drawX, drawY);
                break;
            }
        }
    }
}
