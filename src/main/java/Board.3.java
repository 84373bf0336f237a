import java.util.Vector;

public final class Board
{
    public GameScreen game;
    public static Board instance;
    
    public int screenWidth = 176;
    
    public int pieceCount;
    private byte[] rawData;
    private byte cursorIndex;
    
    public long startTime; 
    
    private byte drawMode;
    private byte direction;
    
    public byte bankCount;

    private static byte[] directionTable;
    private static byte[] glyphOffsets;
    
    /**
     * Cells are indexed y * columns + x.
     */
    public int columns;
    /**
     * Per cell: direction bits 1 up, 2 right, 4 down, 8 left; 16 as set for a new kind-7 piece;
     * 0x40 for linked.
     */
    public byte[] cellFlags;
    /**
     * -1 means none. Otherwise the low four bits index directionTable, and markCell adds 0x10 and
     * 0x20.
     */
    public byte[] cellRotations;
    /**
     * -1 means no piece; otherwise the value indexes cellDefs.
     */
    public byte[] cellIndex;
    
    public int cursorX2;
    public int cursorY2;
     
    public int exitX;
    public int exitY;
    
    public int flipIndex;
    public static Vector tileList;
    public static Vector doorList;
    public static Vector enemies;
    public static Vector doors;

    public Vector cellDefs;
    public Cache cursorRegion;
    public int goldLimit;

    public byte kind;
    public byte fillKind;
    public Cache currentTrack;
    public boolean dirty;

    private static Sprite iconLeft;
    
    private int hudX;
    public int levelIndex = -1;
    private int carry;
    public boolean isBusy;
    private int pendingCount;
    private int stage;
    private int animLength;
    private int baseX;
    private int baseY;
    private int animColor;
    private int animIndex;
    
    public byte[] tileIds;
    public byte[] baseFlags;

    /**
     * Each method first compares one of these keys with the matching GuardTable.entries slot. On a
     * mismatch it returns at once with 0, false, null or no change.
     */
    public static int integrityKey0 = 19488;
    public static int integrityKey1 = 47527;
    public static int integrityKey2 = 47521;
    public static int integrityKey3 = 65403;
    public static int integrityKey4 = 35105;
    public static int integrityKey5 = 40361;
    public static int integrityKey7 = 33950;

    // Direction bits: 1 up, 2 right, 4 down, 8 left.
    // Tries to join the cell next to n2 in direction n; array holds the join count and the last joined piece index.
    private final void extendWire(final int n, final int n2, final int[] array) 
    {    
        if (Board.integrityKey2 != GuardTable.entries[2]) {
            return;
        }
        // array[0] counts joins, capped at two. array[1] holds the cellDefs index of the last
        // joined piece, so the same piece is not joined twice in a row.
        int n3 = array[0];
        int n4 = array[1];

        if (n == 8) 
        {
               if (n3 < 2) 
               {
                        final int n5 = n2 - 1;
                    int n6 = 0;
                    // The left neighbour must have open sides, must not already be linked to n2
                    // and must not be the piece just joined. touchesForeign must be false for it,
                    // and a kind-8 piece there must have tile type 2, the side facing n2.
                    if ((n6 = this.openDirections(n5)) != 0 && !this.areLinked(n2, n5) && n4 != this.cellIndex[n5] && !this.touchesForeign(n5) && !this.hasConflictingKind(n5, 2)) 
                    {
                        // A kind-7 neighbour is reset to the single bit pointing back at n2.
                        if (this.hasCellOfType(n5, 7)) 
                        {
                            this.cellFlags[n5] = (byte)2;
                        } 
                        else 
                        {
                            // When the neighbour has no opening toward n2, one of its other bits
                            // is cleared first, checked in the order up, down, left.
                            if ((n6 & 2) == 0) 
                            {
                                if ((n6 & 1) != 0) {
                                    this.cellFlags[n5] &= 0xFFFFFFFE;
                                } 
                                else if ((n6 & 0x4) != 0x0) {
                                    this.cellFlags[n5] &= 0xFFFFFFFB;
                                } 
                                else if ((n6 & 0x8) != 0x0) {
                                    this.cellFlags[n5] &= 0xFFFFFFF7;
                                }
                            }

                            // A cell left at 16 becomes 0; clearing bits 1, 4 or 8 never changes
                            // 16.
                            if (this.cellFlags[n5] == 16) {
                                this.cellFlags[n5] = 0;
                            }
                        }

                        this.cellFlags[n2] |= 0x8;
                        
                        // Only a neighbour with a rotation gets the back bit. Its piece, if any,
                        // is relinked and becomes the last joined one, and then getAnchor
                        // recomputes the rotation from the updated bits.
                        if (this.cellRotations[n5] != -1) {
                            this.cellFlags[n5] |= (byte)2;
                            if (this.cellIndex[n5] != -1) {
                                this.linkNeighbors(n5);
                                n4 = this.cellIndex[n5];
                            }
                            this.cellRotations[n5] = this.getAnchor(this.cellFlags[n5]);
                        }
                        
                        ++n3;
                    }
               }
        } 
        else if (n == 2) 
        {
               // Same as the left case, mirrored: neighbour n2 + 1, back bit 8.
               if (n3 < 2) {
                      final int n8 = n2 + 1;
                      int n9;
                      if ((n9 = this.openDirections(n8)) != 0 && !this.areLinked(n2, n8) && n4 != this.cellIndex[n8] && !this.touchesForeign(n8) && !this.hasConflictingKind(n8, 0x8)) {
                             if (this.hasCellOfType(n8, 7)) {
                                    this.cellFlags[n8] = (byte)0x8;
                             }
                             else {
                                    if ((n9 & 0x8) == 0x0) {
                                           if ((n9 & 1) != 0x0) {
                                                  this.cellFlags[n8] &= 0xFFFFFFFE;
                                           }
                                           else if ((n9 & 0x4) != 0x0) {
                                                  this.cellFlags[n8] &= 0xFFFFFFFB;
                                           }
                                           else if ((n9 & 2) != 0x0) {
                                                  this.cellFlags[n8] &= 0xFFFFFFFD;
                                           }
                                    }
                                    if (this.cellFlags[n8] == 16) {
                                           this.cellFlags[n8] = 0;
                                    }
                             }
                             this.cellFlags[n2] |= (byte)2;
                             if (this.cellRotations[n8] != -1) {
                                    this.cellFlags[n8] |= 0x8;
                                    if (this.cellIndex[n8] != -1) {
                                           this.linkNeighbors(n8);
                                           n4 = this.cellIndex[n8];
                                    }
                                    this.cellRotations[n8] = this.getAnchor(this.cellFlags[n8]);
                             }
                             ++n3;
                      }
               }
        }
        else if (n == 1) {
            // Same as the left case, mirrored: neighbour one row up, back bit 4.
            if (n3 < 2) {
                final int n10 = n2 - this.columns;
                int n11;
                if ((n11 = this.openDirections(n10)) != 0 && !this.areLinked(n2, n10) && n4 != this.cellIndex[n10] && !this.touchesForeign(n10) && !this.hasConflictingKind(n10, 0x4)) {
                    if (this.hasCellOfType(n10, 7)) {
                        this.cellFlags[n10] = (byte)0x4;
                    }
                    else {
                        if ((n11 & 0x4) == 0x0) {
                            if ((n11 & 0x8) != 0x0) {
                                this.cellFlags[n10] &= 0xFFFFFFF7;
                            }
                            else if ((n11 & 2) != 0x0) {
                                this.cellFlags[n10] &= 0xFFFFFFFD;
                            }
                            else if ((n11 & 1) != 0x0) {
                                this.cellFlags[n10] &= 0xFFFFFFFE;
                            }
                        }
                        if (this.cellFlags[n10] == 16) {
                            this.cellFlags[n10] = 0;
                        }
                    }
                    this.cellFlags[n2] |= 1;
                    if (this.cellRotations[n10] != -1) {
                        if (this.cellIndex[n10] != -1) {
                            this.linkNeighbors(n10);
                            n4 = this.cellIndex[n10];
                        }
                        this.cellFlags[n10] |= 0x4;
                        this.cellRotations[n10] = this.getAnchor(this.cellFlags[n10]);
                    }
                    ++n3;
                }
            }
        }
        else if (n == 4 && n3 < 2) {
            final int n12 = n2 + this.columns;
            int n13;
            if ((n13 = this.openDirections(n12)) != 0 && !this.areLinked(n2, n12) && n4 != this.cellIndex[n12] && !this.touchesForeign(n12) && !this.hasConflictingKind(n12, 0x1)) {
                if (this.hasCellOfType(n12, 7)) {
                    this.cellFlags[n12] = (byte)0x1;
                }
                else {
                    if ((n13 & 1) == 0x0) {
                        if ((n13 & 0x8) != 0x0) {
                            this.cellFlags[n12] &= 0xFFFFFFF7;
                        }
                        else if ((n13 & 2) != 0x0) {
                            this.cellFlags[n12] &= 0xFFFFFFFD;
                        }
                        else if ((n13 & 0x4) != 0x0) {
                            this.cellFlags[n12] &= 0xFFFFFFFB;
                        }
                    }
                    if (this.cellFlags[n12] == 16) {
                        this.cellFlags[n12] = 0;
                    }
                }
                this.cellFlags[n2] |= 0x4;
                if (this.cellRotations[n12] != -1) {
                    this.cellFlags[n12] |= 1;
                    if (this.cellIndex[n12] != -1) {
                        this.linkNeighbors(n12);
                        n4 = this.cellIndex[n12];
                    }
                    this.cellRotations[n12] = this.getAnchor(this.cellFlags[n12]);
                }
                ++n3;
            }
        }
        array[0] = n3;
        array[1] = n4;
    }

    /**
     * True for a kind-8 piece whose tile type points at a cell with a tile item, or for a kind-7
     * piece that a neighbouring tile item or kind-8 piece points into. Cells with neither kind
     * give false.
     */
    private final boolean touchesForeign(final int n) {
        if (Board.integrityKey5 != GuardTable.entries[5]) {
            return false;
        }
        final int n2 = n - this.columns;
        final int n3 = n + this.columns;
        final int n4 = n - 1;
        final int n5 = n + 1;
        if (this.hasCellOfType(n, 8)) {
            final byte type;
            // Tile type 2 faces right, so the right neighbour n5 is checked; the other three
            // follow the same mapping.
            if ((type = this.getTileType(n)) == 2 && this.hasTileItem(n5)) {
                return true;
            }
            if (type == 8 && this.hasTileItem(n4)) {
                return true;
            }
            if (type == 1 && this.hasTileItem(n2)) {
                return true;
            }
            if (type == 4 && this.hasTileItem(n3)) {
                return true;
            }
        }
        else if (this.hasCellOfType(n, 7)) {
            // For kind 7 the test is reversed: the neighbour's bit must face n, e.g. the right
            // neighbour needs its left bit 8.
            if (this.hasTileItem(n + 1) && (this.getTileType(n5) & 0x8) != 0x0) {
                return true;
            }
            if (this.hasTileItem(n - 1) && (this.getTileType(n4) & 0x2) != 0x0) {
                return true;
            }
            if (this.hasTileItem(n + this.columns) && (this.getTileType(n3) & 1) != 0x0) {
                return true;
            }
            if (this.hasTileItem(n - this.columns) && (this.getTileType(n2) & 0x4) != 0x0) {
                return true;
            }
            if (this.hasCellOfType(n2, 8) && this.getTileType(n2) == 4) {
                return true;
            }
            if (this.hasCellOfType(n3, 8) && this.getTileType(n3) == 1) {
                return true;
            }
            if (this.hasCellOfType(n4, 8) && this.getTileType(n4) == 2) {
                return true;
            }
            if (this.hasCellOfType(n5, 8) && this.getTileType(n5) == 8) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True only when cell n holds a kind-8 piece whose tile type differs from n2.
     */
    private final boolean hasConflictingKind(final int n, final int n2) {
        if (Board.integrityKey4 != GuardTable.entries[4]) {
            return false;
        }
        if (this.hasCellOfType(n, 8)) {
            if (n2 != this.getTileType(n)) {
                return true;
            }
        }
        return false;
    }
    
    public final boolean isLinked(final int n) {
        if (Board.integrityKey1 != GuardTable.entries[1]) {
            return false;
        }
        if ((this.cellFlags[n] & 0x40) != 0x0) {
            return true;
        }
        return false;
    }
    
    /**
     * Adds a direction bit to cell n for each linked neighbour whose position the piece at n
     * accepts, and returns the count, including bits already set. cellIndex[n] must not be -1,
     * since it indexes cellDefs.
     */
    public final int linkNeighbors(final int n) {
        if (Board.integrityKey7 != GuardTable.entries[7]) {
            return 0;
        }
        int n2 = 0;
        final byte n3 = this.cellIndex[n];
        final Cache cache = (Cache)this.cellDefs.elementAt(n3);
        // With 10 columns, cell 23 is x 3, y 2.
        final int n4 = n % this.columns;
        final int n5 = n / this.columns;
        if (this.isLinked(n - this.columns)) {
            if (cache.isOpen(n4, n5 - 1)) {
                final byte[] cellFlags = this.cellFlags;
                final int n6 = n;
                cellFlags[n6] |= 1;
                ++n2;
            }
        }
        if (this.isLinked(n + this.columns)) {
            if (cache.isOpen(n4, n5 + 1)) {
                final byte[] cellFlags2 = this.cellFlags;
                final int n7 = n;
                cellFlags2[n7] |= 0x4;
                ++n2;
            }
        }
        if (this.isLinked(n - 1)) {
            if (cache.isOpen(n4 - 1, n5)) {
                final byte[] cellFlags3 = this.cellFlags;
                final int n8 = n;
                cellFlags3[n8] |= 0x8;
                ++n2;
            }
        }
        if (this.isLinked(n + 1)) {
            if (cache.isOpen(n4 + 1, n5)) {
                final byte[] cellFlags4 = this.cellFlags;
                final int n9 = n;
                cellFlags4[n9] |= 2;
                ++n2;
            }
        }
        return n2;
    }
    
    /**
     * Returns the direction bits through which cell n can still be extended, or 0 when
     * touchesForeign is true. n needs a neighbour on every side: the ±1 and ±columns lookups are
     * not range-checked, and ±1 on an edge column reaches the adjacent row.
     */
    public final int openDirections(final int n) {
            if (Board.integrityKey1 != GuardTable.entries[1]) {
                return 0;
            }
            if (this.touchesForeign(n)) {
                return 0;
            }
            int n2 = 0;
            final byte b = this.cellFlags[n];
            final int n3 = n % this.columns;
            final int n4 = n / this.columns;
            // A cell offers the side opposite its only connection (value 1 offers down), any side
            // it already has a bit for, or all four sides when its value is 16.
            if (b == 1 || (b & 0x4) != 0x0 || b == 16) {
                final int n5 = n + this.columns;
                // That side counts only if the neighbour does not already point back here. For a
                // cell holding a piece, the neighbour must also be unlinked, or its position must
                // not be accepted by the piece.
                if ((this.cellFlags[n5] & 1) == 0x0 && (this.cellIndex[n] == -1 || !this.isLinked(n5) || !this.cellAccepts(n, n3, n4 + 1))) {
                    n2 |= 0x4;
                }
            }
            if (b == 4 || (b & 1) != 0x0 || b == 16) {
                final int n6 = n - this.columns;
                if ((this.cellFlags[n6] & 0x4) == 0x0 && (this.cellIndex[n] == -1 || !this.isLinked(n6) || !this.cellAccepts(n, n3, n4 - 1))) {
                    n2 |= 1;
                }
            }
            if (b == 8 || (b & 2) != 0x0 || b == 16) {
                final int n7 = n + 1;
                if ((this.cellFlags[n7] & 8) == 0x0 && (this.cellIndex[n] == -1 || !this.isLinked(n7) || !this.cellAccepts(n, n3 + 1, n4))) {
                    n2 |= 2;
                }
            }
            if (b == 2 || (b & 0x8) != 0x0 || b == 16) {
                final int n8 = n - 1;
                if ((this.cellFlags[n8] & 2) == 0x0 && (this.cellIndex[n] == -1 || !this.isLinked(n8) || !this.cellAccepts(n, n3 - 1, n4))) {
                    n2 |= 0x8;
                }
            }
            return n2;
    }
    
    /**
     * Steps carry through 0..3, re-propagating the cursor cell each time, until its flags differ
     * from their starting value. After four tries without a change, carry is back where it began.
     */
    private final void cycleCursorState() {
        if (Board.integrityKey2 != GuardTable.entries[2]) {
            return;
        }
        final int n = this.cursorY2 * this.columns + this.cursorX2;
        final byte b = this.cellFlags[n];
        for (int n2 = 0; n2 < 4; ++n2) {
            if (++this.carry == 4) {
                this.carry = 0;
            }
            this.propagateFromCell(n);
            this.recalcCell(n);
            if (this.cellFlags[n] != b) {
                return;
            }
        }
    }
    
    private final void resetSearch() {
            if (Board.integrityKey2 != GuardTable.entries[2]) {
                return;
            }
            this.hudX = -1;
            this.isBusy = false;
            this.pendingCount = 0;
            // state[4], state[7] and flags[1] are the per-trace markers stepRegion reads and sets,
            // so they start each trace at zero.
            for (int i = 0; i < Board.doorList.size(); ++i) {
                ((Cache)Board.doorList.elementAt(i)).state[4] = 0;
            }
            for (int j = 0; j < Board.tileList.size(); ++j) {
                ((Cache)Board.tileList.elementAt(j)).state[7] = 0;
            }
            for (int k = 0; k < Board.doors.size(); ++k) {
                final Cache cache = (Cache)Board.doors.elementAt(k);
                final int n = cache.index();
                // state[0] takes the one side whose neighbour points into this cell, e.g. 1 when
                // the cell above has its down bit. No such side, or several, gives 0.
                int n2 = 0;
                if ((this.cellFlags[n - this.columns] & 0x4) != 0x0) {
                    cache.state[0] = 1;
                    ++n2;
                }
                if ((this.cellFlags[n + this.columns] & 1) != 0x0) {
                    cache.state[0] = 4;
                    ++n2;
                }
                if ((this.cellFlags[n - 1] & 0x2) != 0x0) {
                    cache.state[0] = 8;
                    ++n2;
                }
                if ((this.cellFlags[n + 1] & 0x8) != 0x0) {
                    cache.state[0] = (byte)2;
                    ++n2;
                }
                if (n2 == 0 || n2 > 1) {
                    cache.state[0] = 0;
                }
                cache.flags[1] = false;
            }
            // Strips the 0x10 and 0x20 tags left by markCell, keeping the rotation in the low four
            // bits.
            for (int l = 0; l < this.cellRotations.length; ++l) {
                if (this.cellRotations[l] != -1) {
                    this.cellRotations[l] &= 0xF;
                }
            }
            this.tracePath(this.cursorRegion.x, this.cursorRegion.y, this.kind, this.pendingCount);
    }
    
    // Follows the flow from a cell in the given direction, marking every cell it passes.

    private final void tracePath(final int n, final int n2, final byte b, final int n3) {
        if (Board.integrityKey3 != GuardTable.entries[3]) {
            return;
        }
        byte type = b;
        int n4 = n;
        int n5 = n2;
        // Each pass marks the current cell, steps one cell in direction type, and lets the piece
        // or tile there choose the next direction. A direction other than 1, 2, 4 or 8, or a 0
        // from combineKinds, ends the trace.
        do {
            this.markCell(type, n5 * this.columns + n4);
            if (type == 1) {
                --n5;
            }
            else if (type == 4) {
                ++n5;
            }
            else if (type == 8) {
                --n4;
            }
            else {
                if (type != 2) {
                    break;
                }
                ++n4;
            }
            final int n6 = n5 * this.columns + n4;
            Cache cache;
            if ((cache = this.getCell(n6)) != null) {
                int[] stepRegion;
                if ((stepRegion = this.stepRegion(cache, n4, n5, type, n3)) == null) {
                    break;
                }
                n4 = stepRegion[0];
                n5 = stepRegion[1];
                type = (byte)stepRegion[2];
            }
            else {
                // A tile of type 0 stops the flow without marking that cell.
                if (this.getTileType(n6) == 0) {
                    break;
                }
                final byte tileType;
                if ((tileType = this.getTileType(n6)) == this.rotateDirectionBits(type)) {
                    this.markCell(type, n6);
                    break;
                }
                type = combineKinds(type, tileType);
            }
        } while (type != 0);
    }
    
    // Passes the flow through a placed piece; returns the next x, y and direction, or null where the flow stops here.
    private final int[] stepRegion(final Cache cache, int n, int n2, int n3, final int n4) {
        if (Board.integrityKey2 != GuardTable.entries[2]) {
            return null;
        }
        final int n5 = n2 * this.columns + n;
        switch (cache.kind) {
            case 1: {
                this.markCell(n3, n5);
                // state[6] is 0 when the flow enters at (state[0], state[1]) and 1 otherwise;
                // state[7] records the visit.
                cache.state[6] = (byte)((cache.state[0] == n && cache.state[1] == n2) ? 0 : 1);
                cache.state[7] = 1;
                final int nextX = cache.nextX();
                final int n6 = (n2 = cache.nextY()) * this.columns + (n = nextX);
                // The flow resumes at (nextX, nextY) heading wantKind. It ends there with
                // direction 0 when that cell's tile equals rotateDirectionBits of its type.
                if (cache.wantKind() == this.rotateDirectionBits(this.getTileType(n6))) {
                    n3 = 0;
                    break;
                }
                n3 = combineKinds(cache.wantKind(), this.getTileType(n6));
                break;
            }
            case 3: 
            case 4: {
                this.markCell(n3, n5);
                this.markCell(n3, cache.index());
                // state[1] flips between 0 and 1 whenever the flow enters anywhere other than the
                // piece's own position.
                cache.state[1] = (byte)((cache.getX() == n && cache.getY() == n2) ? cache.state[1] : (1 - cache.state[1]));
                final int nextX2 = cache.nextX();
                final int n7 = (n2 = cache.nextY()) * this.columns + (n = nextX2);
                n3 = combineKinds(cache.wantKind(), this.getTileType(n7));
                break;
            }
            case 6: {
                // state[4] is 1 after a split and 2 after a pass-through; resetSearch clears it. A
                // later arrival after a pass-through stops the flow, and one after a split
                // continues in the same direction.
                final byte b = cache.state[0];
                if (cache.state[4] == 2) {
                    this.markCell(n3, n5);
                    return null;
                }
                if (cache.state[4] == 1) {
                    break;
                }
                final int x = cache.x;
                final int y = cache.y;
                // Orientation b picks the entry that splits the flow: b 0 needs entry from row
                // y+1, b 1 from column x-1, b 2 from row y-1, b 3 from column x+1.
                if ((b == 0 && n2 == y + 1) || (b == 1 && n == x - 1) || (b == 2 && n2 == y - 1) || (b == 3 && n == x + 1)) {
                    this.markCell(n3, n5);
                    this.markCell(-1, cache.index());
                    cache.state[4] = 1;
                    // The branches start on either side of the next cell along the entry
                    // direction. For b 1 or 3 they head up (1) and down (4); for b 0 or 2 they
                    // head left (8) and right (2). Each branch gets its own pendingCount value,
                    // and this trace stops.
                    if (b != 0 && b != 2) {
                        final int n10 = n + ((b == 1) ? 1 : -1);
                        this.tracePath(n10, n2 - 1, combineKinds((byte)1, this.getTileType((n2 - 1) * this.columns + n10)), ++this.pendingCount);
                        this.tracePath(n10, n2 + 1, combineKinds((byte)4, this.getTileType((n2 + 1) * this.columns + n10)), ++this.pendingCount);
                    }
                    else {
                        final int n9 = n2 + ((b == 0) ? -1 : 1);
                        this.tracePath(n - 1, n9, combineKinds((byte)8, this.getTileType(n9 * this.columns + (n - 1))), ++this.pendingCount);
                        this.tracePath(n + 1, n9, combineKinds((byte)2, this.getTileType(n9 * this.columns + (n + 1))), ++this.pendingCount);
                    }
                    return null;
                }
                // Any other entry passes through once. The flow leaves from the piece's own
                // position on the side set by b (0 down, 1 left, 2 up, 3 right), turned by the
                // tile there.
                cache.state[4] = 2;
                n = cache.x;
                n2 = cache.y;
                byte combineKinds;
                if (b == 0) {
                    combineKinds = 4;
                    ++n2;
                }
                else if (b == 1) {
                    combineKinds = 8;
                    --n;
                }
                else if (b == 2) {
                    combineKinds = 1;
                    --n2;
                }
                else {
                    combineKinds = 2;
                    ++n;
                }
                this.markCell(0, cache.index());
                this.markCell(n3, n5);
                final int n11 = n2 * this.columns + n;
                this.markCell(n3, n11);
                n3 = combineKinds(combineKinds, this.getTileType(n11));
                break;
            }
            case 7: {
                // flags[1] allows the jump to the linked piece only once per trace, and a second
                // arrival stops the flow; resetSearch clears it.
                if (cache.flags[1]) {
                    return null;
                }
                cache.flags[1] = true;
                n = cache.links[0].x;
                n2 = cache.links[0].y;
                n3 = this.getTileType(n2 * this.columns + n);
                break;
            }
            case 8: {
                return null;
            }
            case 9: {
                this.markCell(n3, n5);
                // The next direction is built from this.kind, not from the incoming direction.
                n3 = combineKinds(this.kind, this.getTileType(n5));
                break;
            }
            case 10: {
                // Sets isBusy, shows text 138 on the first such arrival and 139 on the second,
                // then stops the flow.
                this.isBusy = true;
                this.markCell(n3, n5);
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
            // Other kinds return the next cell with the direction unchanged.
            default:
                break;
        }
        return new int[] { n, n2, n3 };
    }
    
    
    /**
     * Tags cell n2 as reached (0x10), and also as reached in direction n (0x20) when
     * directionTable maps its rotation to n. Cells with rotation -1 are left alone.
     */
    private final void markCell(final int n, final int n2) {
        if (Board.integrityKey4 != GuardTable.entries[4]) {
            return;
        }
        if (this.cellRotations[n2] == -1) {
            return;
        }
        final byte[] cellRotations = this.cellRotations;
        final int n3 = n2;
        // Masking first drops earlier tags, so after repeated calls 0x20 reflects only the latest
        // direction. The masked value 0..15 indexes directionTable.
        cellRotations[n3] &= 0xF;
        if (Board.directionTable[this.cellRotations[n2]] == n) {
            final byte[] cellRotations2 = this.cellRotations;
            final int n4 = n2;
            cellRotations2[n4] |= 0x20;
        }
        final byte[] cellRotations3 = this.cellRotations;
        final int n5 = n2;
        cellRotations3[n5] |= 0x10;
    }
    
    // Direction in which the flow leaves tile b2 when it enters moving in direction b; 0 where the tile does not take it.
    
    public static final byte combineKinds(final byte b, final byte b2) {
        if (Board.integrityKey0 != GuardTable.entries[0]) {
            return 0;
        }
        byte b3;
        // Straight tiles 5 (up and down) and 10 (left and right) pass any incoming direction
        // through unchanged, before any of the blocking checks below are reached.
        if (b2 == 10 || b2 == 5) {
            b3 = b;
        }
        else if (b == 4 && b2 == 9) {
            b3 = 8;
        }
        else if (b == 2 && b2 == 9) {
            b3 = 1;
        }
        else if (b == 4 && b2 == 3) {
            b3 = 2;
        }
        else if (b == 8 && b2 == 3) {
            b3 = 1;
        }
        else if (b == 1 && b2 == 12) {
            b3 = 8;
        }
        else if (b == 2 && b2 == 12) {
            b3 = 4;
        }
        else if (b == 1 && b2 == 6) {
            b3 = 2;
        }
        else if (b == 8 && b2 == 6) {
            b3 = 4;
        }
        else if ((b == 1 && b2 == 4) || (b == 4 && b2 == 1) || (b == 8 && b2 == 2) || (b == 2 && b2 == 8)) {
            b3 = b;
        }
        else {
            if (b == 1 && (b2 == 3 || b2 == 9 || b2 == 10 || b2 == 2 || b2 == 8)) {
                return 0;
            }
            if (b == 4 && (b2 == 6 || b2 == 12 || b2 == 10 || b2 == 2 || b2 == 8)) {
                return 0;
            }
            if (b == 8 && (b2 == 12 || b2 == 9 || b2 == 5 || b2 == 1 || b2 == 4)) {
                return 0;
            }
            if (b == 2 && (b2 == 6 || b2 == 3 || b2 == 5 || b2 == 1 || b2 == 4)) {
                return 0;
            }
            // Any other pairing returns the tile value itself. Tile 1 entered moving up yields 1,
            // and a tile with three or four bits yields a value that is not a single direction.
            b3 = b2;
        }
        return b3;
    }
    
    // Places a linked pair of pieces (kinds 7 and 8) at the cursor over several calls.

    private void advanceWireDraw() {
        if (Board.integrityKey4 != GuardTable.entries[4]) {
            return;
        }
        // With animIndex 1 no pair is placed: the cursor cell is re-propagated, or joinPieces runs
        // when it has no tile item.
        if (this.animIndex == 1) {
            int n;
            if (this.hasTileItem(n = this.cursorY2 * this.columns + this.cursorX2)) {
                this.propagateFromCell(n);
            }
            else {
                this.joinPieces();
            }
            return;
        }
        // Each call advances one stage, 0 to 1 to 2 and back to 0; stage 2 places the pair.
        if (this.stage == 0) {
            this.baseX = this.cursorX2;
            this.baseY = this.cursorY2;
            this.animLength = 2;
            // The second piece goes two rows above the base. Near the top the length shrinks by
            // the overshoot, e.g. base row 1 gives cursorY2 -1 and animLength 1.
            this.cursorY2 -= 2;
            if (this.cursorY2 < 0) {
                this.animLength += this.cursorY2;
            }
            this.direction = 0;
            this.stage = 1;
            this.centerOnCursor(false);
            return;
        }
        if (this.stage == 1) {
            this.animColor = Board.glyphOffsets[this.direction];
            this.stage = 2;
            return;
        }
        if (this.stage == 2) {
            final Cache cache = new Cache(7);
            cache.setPosition(this.baseX, this.baseY);
            final Cache cache2;
            (cache2 = new Cache(8)).setPosition(this.cursorX2, this.cursorY2);
            cache.links[0] = cache2;
            cache2.links[0] = cache;
            final int index = cache.index();
            // cellDefs.size() is read before addObject is called; linkNeighbors later looks the
            // piece up in cellDefs by this number.
            this.cellIndex[index] = (byte)this.cellDefs.size();
            this.addObject(cache);
            this.baseFlags[index] = this.tileIds[index];
            // Value 16 makes openDirections offer all four sides of the new piece, so each
            // neighbouring tile item that can still extend is re-propagated toward it.
            this.cellFlags[index] = 16;
            int n;
            if (this.hasTileItem(n = index - this.columns)) {
                if (this.openDirections(n) != 0) {
                    this.propagateFromCell(n);
                    this.recalcCell(n);
                }
            }
            if (this.hasTileItem(n = index + this.columns)) {
                if (this.openDirections(n) != 0) {
                    this.propagateFromCell(n);
                    this.recalcCell(n);
                }
            }
            if (this.hasTileItem(n = index - 1)) {
                if (this.openDirections(n) != 0) {
                    this.propagateFromCell(n);
                    this.recalcCell(n);
                }
            }
            if (this.hasTileItem(n = index + 1)) {
                if (this.openDirections(n) != 0) {
                    this.propagateFromCell(n);
                    this.recalcCell(n);
                }
            }
            if (this.levelIndex == 0) {
                cache.state[1] = this.direction;
            }
            final int index2;
            this.cellIndex[index2 = cache2.index()] = (byte)this.cellDefs.size();
            // The second piece takes the single bit animColor, and only the neighbour on that side
            // is re-propagated. A value other than 1, 2, 4 or 8 touches no neighbour.
            this.cellFlags[index2] = (byte)this.animColor;
            this.addObject(cache2);
            this.baseFlags[index2] = this.tileIds[index2];
            if (this.animColor == 1) {
                if (this.hasTileItem(n = index2 - this.columns)) {
                    this.propagateFromCell(n);
                    this.recalcCell(n);
                }
            }
            else if (this.animColor == 4) {
                if (this.hasTileItem(n = index2 + this.columns)) {
                    this.propagateFromCell(n);
                    this.recalcCell(n);
                }
            }
            else if (this.animColor == 8) {
                if (this.hasTileItem(n = index2 - 1)) {
                    this.propagateFromCell(n);
                    this.recalcCell(n);
                }
            }
            else if (this.animColor == 2 && this.hasTileItem(n = index2 + 1)) {
                this.propagateFromCell(n);
                this.recalcCell(n);
            }
            this.stage = 0;
        }
    }
}
