import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Board view: loads product sprites, draws cursor, button and frame-group overlays,
// maps footprint cells of placed objects, and handles scrolling.
public final class BoardView {
   public GameScreen game;
   public static BoardView instance;
   public int screenWidth = 176;
   public int height = 220;
   private int cursorX;
   private int cursorY;
   public int offsetX2;
   public int cursor;
   private byte[] cellNumbers;
   private byte cursorIndex;
   private byte drawMode;
   private byte direction;
   private byte edgeTile;
   public byte frameWidth;
   public byte bankCount;
   public int columns;
   public int mapHeight;
   public int pixelWidth;
   public int pixelHeight;
   public int clipLeft;
   public int clipRight;
   public int clipTop;
   public int clipBottom;
   public byte[] cellFlags;
   public byte[] cellIndex;
   public int cursorX2;
   public int cursorY2;
   public static Sprite[] conveyorSprites;
   public int flipIndex;
   public static Vector tileList;
   public static Vector doorList;
   public static Vector gateList;
   public static Vector enemies;
   public static Vector doors;
   public static Vector shieldObjects;
   public Vector cellDefs;
   public Vector beltList;
   public Vector allEntities;
   public int elapsedTicks;
   public byte fillKind;
   private byte[] commandStream;
   private int scriptPos;
   public int ammo;
   public int cameraY;
   public int actionMode;
   public int cameraH;
   public Cache currentTrack;
   public boolean dirty;
   private String[] labels;
   public static Sprite[] fontSprites2;
   public static Sprite[] cursorSprites;
   public byte[][][] tileFrames;
   /**
    * Eight bytes per tile: [0] width and [1] height in tiles, [2],[3] the x,y offset of part 0,
    * [4] its scaled byte, [5],[6] the offset of part 1 and [7] its scaled byte.
    */
   private byte[] frameTable;
   private int stage;
   private int baseX;
   private int baseY;
   private int animIndex;
   public Sprite[] frames;
   public Sprite[] altFrames;
   private byte[][] frameBlocks;
   private int frameBase;
   private int frameStep;
   private byte[][] frameGroups;
   public static Sprite[][] buttonSprites;
   // Tamper check: each method returns early unless its key matches the shared table.
   public static int integrityKey0 = 19488;
   public static int integrityKey1 = 47527;
   public static int integrityKey2 = 47521;
   public static int integrityKey3 = 65403;
   public static int integrityKey4 = 35105;
   public static int integrityKey5 = 40361;
   public static int integrityKey6 = 41874;
   public static int integrityKey7 = 33950;

   public final void drawSelection(int mode, int cursorFrame, int conveyorFrame, Graphics graphics, int x, int y) {
      if(integrityKey1 != IntegrityTable.values[1]) {
         return;
      }

      if(mode == 0) {
         fontSprites2[2].draw(graphics, x, y - 24);
         // Centres the cursor sprite horizontally inside the 24-pixel cell.
         cursorSprites[cursorFrame].draw(graphics, x + 12 - (cursorSprites[cursorFrame].width >> 1), y - 18);
         conveyorSprites[conveyorFrame].draw(graphics, x + 2, y + 2);
         // The fourth layer is drawn only when that sprite set has four entries.
         if(fontSprites2.length == 4) {
            fontSprites2[3].draw(graphics, x, y);
         }
      } else {
         fontSprites2[0].draw(graphics, x, y);
         fontSprites2[1].draw(graphics, x, y - 24);
         cursorSprites[cursorFrame].draw(graphics, x + 12 - (cursorSprites[cursorFrame].width >> 1), y - 18);
      }

   }

   public final void drawButton(int side, boolean active, boolean animated, Graphics graphics, int x, int y) {
      if(integrityKey1 != IntegrityTable.values[1]) {
         return;
      }

      int frame;
      if(side == 1) {
         frame = 1;
      } else if(side == 2) {
         frame = 0;
      } else if(side == 4) {
         frame = 2;
      } else {
         frame = 3;
      }

      // Inactive buttons use the second set of four frames, 4 to 7.
      if(!active) {
         frame += 4;
      }

      if(side == 8 || side == 2 || side == 4) {
         y -= 24;
      }

      if(side == 2) {
         x += 24 - buttonSprites[13][frame].width;
      }

      if(side == 4 || side == 1) {
         y -= 7;
      }

      buttonSprites[13][frame].draw(graphics, x, y, 20);
      if(side == 4) {
         y += 31;
         int conveyorFrame = 0;
         if(animated) {
            // Active buttons run the conveyor frames in reverse. With flipIndex 0, active draws
            // frame 2 and inactive draws frame 0.
            conveyorFrame = active?2 - this.flipIndex:this.flipIndex;
         }

         conveyorSprites[conveyorFrame].draw(graphics, x + 2, y + 1);
      }

   }

   private final void refreshCell() {
      if(integrityKey4 != IntegrityTable.values[4]) {
         return;
      }

      computeCellState();
      // A zero at cursorIndex in cellNumbers turns a placeable result (0) into 2.
      if(this.cellNumbers[this.cursorIndex] == 0 && this.animIndex == 0) {
         this.animIndex = 2;
      }

   }

   private final void computeCellState() {
      if(integrityKey5 != IntegrityTable.values[5]) {
         return;
      }

      int cell = this.cursorY2 * this.columns + this.cursorX2;
      Cache entity;
      int index;
      switch(this.drawMode) {
      case 0:
         if(this.isFreeTile(cell)) {
            this.animIndex = 0;
         } else if(this.hasTileItem(cell) && this.cellIndex[cell] == -1 || this.hasCellOfType(cell, 7) || this.hasCellOfType(cell, 8)) {
            this.animIndex = 1;
         } else {
            this.animIndex = 2;
         }

         return;
      case 1:
         for(index = 0; index < doorList.size(); ++index) {
            if((entity = (Cache)doorList.elementAt(index)).tileX == this.cursorX2 && entity.tileY == this.cursorY2) {
               if(this.direction == entity.attributes[0]) {
                  this.animIndex = 1;
               } else {
                  this.animIndex = 2;
               }

               return;
            }
         }

         // The cursor cell and the three neighbours named for the direction must all be free. The
         // cell - 1 and cell + 1 checks wrap to the adjacent row at the map edges.
         if(this.isFreeTile(cell) && (this.direction == 0 && this.isFreeTile(cell + this.columns) && this.isFreeTile(cell - 1) && this.isFreeTile(cell + 1) || this.direction == 1 && this.isFreeTile(cell - 1) && this.isFreeTile(cell - this.columns) && this.isFreeTile(cell + this.columns) || this.direction == 2 && this.isFreeTile(cell - this.columns) && this.isFreeTile(cell - 1) && this.isFreeTile(cell + 1) || this.direction == 3 && this.isFreeTile(cell + 1) && this.isFreeTile(cell - this.columns) && this.isFreeTile(cell + this.columns))) {
            this.animIndex = 0;
         } else {
            this.animIndex = 2;
         }

         return;
      case 2:
         // Once stage is nonzero, the base tile itself reports 1 before any free-cell test.
         if(this.stage != 0 && this.cursorX2 == this.baseX && this.cursorY2 == this.baseY) {
            this.animIndex = 1;
         } else if(this.isFreeTile(cell)) {
            this.animIndex = 0;
         } else if(this.hasTileItem(cell) && this.cellIndex[cell] == -1) {
            this.animIndex = 1;
         } else if(this.cellIndex[cell] != -1) {
            int kind;
            if((kind = ((Cache)this.cellDefs.elementAt(this.cellIndex[cell])).kind) != 7 && kind != 8) {
               this.animIndex = 2;
            } else {
               this.animIndex = 1;
            }
         } else {
            this.animIndex = 2;
         }

         return;
      case 3:
         this.animIndex = 2;
         if(this.hasTileItem(cell)) {
            this.animIndex = 0;
         }
         break;
      case 4:
         for(index = 0; index < this.cellDefs.size(); ++index) {
            // Kinds 1, 6, 7 and 8 count anywhere inside their footprint, not only at their anchor
            // tile.
            if(((entity = (Cache)this.cellDefs.elementAt(index)).kind == 1 || entity.kind == 6 || entity.kind == 8 || entity.kind == 7) && entity.covers(this.cursorX2, this.cursorY2)) {
               this.animIndex = 3;
               return;
            }
         }

         if(this.hasTileItem(cell) && (this.cellIndex[cell] == -1 || this.hasCellOfType(cell, 1))) {
            this.animIndex = 3;
         } else {
            this.animIndex = 2;
         }

         return;
      case 5:
         int footprintCell = this.cellIndexAt(this.edgeTile, this.direction, this.cursorX2, this.cursorY2, 0);
         // Reports 1 only for the object already placed here with the same tile, direction and
         // anchor cell.
         if((entity = this.getCellIfType(footprintCell, 1)) != null && entity.tileX == this.cursorX2 && entity.tileY == this.cursorY2) {
            byte placedTile = entity.attributes[11];
            byte placedDirection = entity.attributes[9];
            if(placedTile == this.edgeTile && this.direction == placedDirection && footprintCell == this.cellIndexAt(placedTile, placedDirection, this.cursorX2, this.cursorY2, 0)) {
               this.animIndex = 1;
               return;
            }
         }

         // Width comes from countSlots and rows from countColumns. Footprint is read row-major and
         // slot keeps counting across rows. An entry of -1 needs no free cell.
         byte[] footprint = this.tileFrames[this.edgeTile][this.direction];
         int footprintWidth = this.countSlots(this.edgeTile, this.direction, false);
         int footprintRows = this.countColumns(this.edgeTile, this.direction, false);
         int anchorCell = this.cellIndexAt(this.edgeTile, this.direction, this.cursorX2, this.cursorY2, 0);
         int secondCell = this.cellIndexAt(this.edgeTile, this.direction, this.cursorX2, this.cursorY2, 1);
         // Both part cells may be free, or hold a tile item with no cellDefs entry.
         if((this.isFreeTile(anchorCell) || this.hasTileItem(anchorCell) && this.cellIndex[anchorCell] == -1) && (this.isFreeTile(secondCell) || this.hasTileItem(secondCell) && this.cellIndex[secondCell] == -1)) {
            int slot = 0;

            for(int row = this.cursorY2; row < this.cursorY2 + footprintRows; ++row) {
               cell = row * this.columns + this.cursorX2;

               for(index = this.cursorX2; index < this.cursorX2 + footprintWidth; ++slot) {
                  if(footprint[slot] != -1 && !this.isFreeTile(cell)) {
                     this.animIndex = 2;
                     return;
                  }

                  ++index;
                  ++cell;
               }
            }

            this.animIndex = 0;
            return;
         }

         this.animIndex = 2;
      default:
      }
   }

   public final int cellIndexAt(int tile, int rotation, int x, int y, int part) {
      if(integrityKey6 != IntegrityTable.values[6]) {
         return 0;
      }

      int lastX = this.frameTable[tile * 8 + 0] - 1;
      int lastY = this.frameTable[tile * 8 + 1] - 1;
      byte offsetX;
      byte offsetY;
      if(part == 0) {
         offsetX = this.frameTable[tile * 8 + 2];
         offsetY = this.frameTable[tile * 8 + 3];
      } else {
         offsetX = this.frameTable[tile * 8 + 5];
         offsetY = this.frameTable[tile * 8 + 6];
      }

      // Rotates the part offset inside a footprint of (lastX+1) x (lastY+1) tiles. For a 3x2 tile
      // with offset (2,0), rotation 1 gives (1,2), rotation 2 gives (0,1) and rotation 3 gives
      // (0,0).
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

      // Row-major index. x + dx is not clamped, so the caller must keep it within 0..columns-1 or
      // the index falls into a neighbouring row.
      return (y + dy) * this.columns + (x + dx);
   }

   public final int getOffsetX(int tile, int rotation, int base, int part) {
      if(integrityKey7 != IntegrityTable.values[7]) {
         return 0;
      }

      int lastX = this.frameTable[tile * 8 + 0] - 1;
      int lastY = this.frameTable[tile * 8 + 1] - 1;
      byte offsetX;
      byte offsetY;
      if(part == 0) {
         offsetX = this.frameTable[tile * 8 + 2];
         offsetY = this.frameTable[tile * 8 + 3];
      } else {
         offsetX = this.frameTable[tile * 8 + 5];
         offsetY = this.frameTable[tile * 8 + 6];
      }

      // Same rotation mapping as cellIndexAt, x component only. centerOnCursor reads a -1 result
      // from base 0 as a marker.
      if(rotation == 1) {
         return base + (-offsetY + lastY);
      } else if(rotation == 2) {
         return base + (-offsetX + lastX);
      } else {
         return rotation == 3?base + offsetY:base + offsetX;
      }
   }

   public final int getOffsetY(int tile, int rotation, int base, int part) {
      if(integrityKey7 != IntegrityTable.values[7]) {
         return 0;
      }

      int lastX = this.frameTable[tile * 8 + 0] - 1;
      int lastY = this.frameTable[tile * 8 + 1] - 1;
      byte offsetX;
      byte offsetY;
      if(part == 0) {
         offsetX = this.frameTable[tile * 8 + 2];
         offsetY = this.frameTable[tile * 8 + 3];
      } else {
         offsetX = this.frameTable[tile * 8 + 5];
         offsetY = this.frameTable[tile * 8 + 6];
      }

      // Same rotation mapping as cellIndexAt, y component only.
      if(rotation == 1) {
         return base + offsetX;
      } else if(rotation == 2) {
         return base + (-offsetY + lastY);
      } else {
         return rotation == 3?base + (-offsetX + lastX):base + offsetY;
      }
   }

   public final byte getScaledByte(int tile, int shift, int part) {
      if(integrityKey7 != IntegrityTable.values[7]) {
         return 0;
      }

      int column;
      if(part == 0) {
         column = 4;
      } else {
         column = 7;
      }

      int value;
      // For a stored 2 with shift 2 the result is 8, kept as is. For a stored 3 with shift 2 it is
      // 12, which exceeds 8 and becomes 12 >> 4 = 0.
      if((value = this.frameTable[tile * 8 + column] << shift) > 8) {
         value >>= 4;
      }

      return (byte)value;
   }

   private final void updateObjectLists(Cache entity, int mode) {
      if(integrityKey7 != IntegrityTable.values[7]) {
         return;
      }

      boolean inTileList = false;
      boolean inDoorList = false;
      boolean inGateList = false;
      boolean inEnemies = false;
      boolean inDoors = false;
      boolean inShieldObjects = false;
      boolean isCellDef = false;
      boolean inBeltList = false;
      // Kinds 9 and 10 go only to cellDefs, and kind 0 only to beltList. Every kind goes to
      // allEntities.
      if(entity.kind == 9 || entity.kind == 10) {
         isCellDef = true;
      }

      if(entity.kind == 7) {
         inDoors = true;
         isCellDef = true;
      } else if(entity.kind == 8) {
         inShieldObjects = true;
         isCellDef = true;
      } else if(entity.kind == 1) {
         inTileList = true;
         isCellDef = true;
      } else if(entity.kind == 6) {
         inDoorList = true;
         isCellDef = true;
      } else if(entity.kind == 3) {
         inGateList = true;
         isCellDef = true;
      } else if(entity.kind == 4) {
         inEnemies = true;
         isCellDef = true;
      } else if(entity.kind == 0) {
         inBeltList = true;
      }

      if(mode == 0) {
         if(inTileList) {
            tileList.addElement(entity);
         }

         if(inDoorList) {
            doorList.addElement(entity);
         }

         if(inGateList) {
            gateList.addElement(entity);
         }

         if(inEnemies) {
            enemies.addElement(entity);
         }

         if(inDoors) {
            doors.addElement(entity);
         }

         if(inShieldObjects) {
            shieldObjects.addElement(entity);
         }

         if(inBeltList) {
            this.beltList.addElement(entity);
         }

         this.allEntities.addElement(entity);
         if(isCellDef) {
            this.cellDefs.addElement(entity);
         }
      } else {
         if(inTileList) {
            tileList.removeElement(entity);
         }

         if(inDoorList) {
            doorList.removeElement(entity);
         }

         if(inGateList) {
            gateList.removeElement(entity);
         }

         if(inEnemies) {
            enemies.removeElement(entity);
         }

         if(inDoors) {
            doors.removeElement(entity);
         }

         if(inShieldObjects) {
            shieldObjects.removeElement(entity);
         }

         if(inBeltList) {
            this.beltList.removeElement(entity);
         }

         this.allEntities.removeElement(entity);
         if(isCellDef) {
            entity.kind = -1;
         }
      }

   }

   private final void addObject(Cache entity) {
      if(integrityKey7 != IntegrityTable.values[7]) {
         return;
      }

      this.updateObjectLists(entity, 0);
   }

   private final void removeObject(Cache entity) {
      if(integrityKey0 != IntegrityTable.values[0]) {
         return;
      }

      this.updateObjectLists(entity, 1);
   }

   private final void centerOnCursor(boolean immediate) {
      if(integrityKey6 != IntegrityTable.values[6]) {
         return;
      }

      // Action mode 3 leaves both the cursor and the scroll target untouched.
      if(this.actionMode != 3) {
         if(this.cursorX2 < 0) {
            this.cursorX2 = 0;
         } else if(this.cursorX2 >= this.columns) {
            this.cursorX2 = this.columns - 1;
         }

         if(this.cursorY2 < 0) {
            this.cursorY2 = 0;
         } else if(this.cursorY2 >= this.mapHeight) {
            this.cursorY2 = this.mapHeight - 1;
         }

         int tileX = this.cursorX2;
         int tileY = this.cursorY2;
         int areaWidth = 24;
         int areaHeight = 24;
         // Drawing mode 5 centres the whole footprint. When either part has an x or y offset of
         // -1, the area keeps its full size and starts one tile earlier instead of shrinking by a
         // tile.
         if(this.drawMode == 5) {
            tileY = this.cursorY2 + 1;
            areaWidth = Cache.tileToPixel(this.countSlots(this.edgeTile, this.direction, true));
            areaHeight = Cache.tileToPixel(this.countColumns(this.edgeTile, this.direction, true));
            if(this.getOffsetX(this.edgeTile, this.direction, 0, 0) != -1 && this.getOffsetX(this.edgeTile, this.direction, 0, 1) != -1) {
               areaWidth -= 24;
            } else {
               --tileX;
            }

            if(this.getOffsetY(this.edgeTile, this.direction, 0, 0) != -1 && this.getOffsetY(this.edgeTile, this.direction, 0, 1) != -1) {
               areaHeight -= 24;
            } else {
               --tileY;
            }
         }

         this.setScrollTarget(Cache.tileToPixel(tileX) + (areaWidth >> 1), Cache.tileToPixel(tileY) + (areaHeight >> 1), immediate);
      }
   }

   public final void centerOnTile(int tileX, int tileY, boolean immediate) {
      if(integrityKey0 != IntegrityTable.values[0]) {
         return;
      }

      this.setScrollTarget(Cache.tileToPixel(tileX) + 12, Cache.tileToPixel(tileY) + 12, immediate);
   }

   public final void setScrollTarget(int x, int y, boolean immediate) {
      if(integrityKey3 != IntegrityTable.values[3]) {
         return;
      }

      this.cursorX = x - (this.screenWidth >> 1);
      this.cursorY = y - (this.height >> 1);
      // The upper clamp runs before the lower one. On a map smaller than the screen the result is
      // therefore 0, not negative.
      if(this.cursorX >= this.pixelWidth - this.screenWidth) {
         this.cursorX = this.pixelWidth - this.screenWidth - 1;
      }

      if(this.cursorY >= this.pixelHeight - this.height) {
         this.cursorY = this.pixelHeight - this.height - 1;
      }

      if(this.cursorX < 0) {
         this.cursorX = 0;
      }

      if(this.cursorY < 0) {
         this.cursorY = 0;
      }

      // Without immediate, only the target moves and updateScroll eases offsetX2 and cursor toward
      // it.
      if(immediate) {
         this.offsetX2 = this.cursorX;
         this.cursor = this.cursorY;
      }

   }

   private final void updateScroll() {
      if(integrityKey2 != IntegrityTable.values[2]) {
         return;
      }

      if(this.actionMode == 1 || this.actionMode == 2) {
         // The view follows the track's first target only when attribute 0 is not 9 or 10, and
         // centres on that target unless it has kind 1.
         if(this.cameraH == 0) {
            if(this.currentTrack.targets[0] != null && this.currentTrack.attributes[0] != 9 && this.currentTrack.attributes[0] != 10) {
               Cache target;
               if((target = this.currentTrack.targets[0]).kind == 1) {
                  this.setScrollTarget(this.currentTrack.pixelX, this.currentTrack.pixelY, false);
               } else {
                  this.setScrollTarget(target.pixelX + target.pixelWidth / 2, target.pixelY + target.pixelHeight / 2, false);
               }
            } else {
               this.setScrollTarget(this.currentTrack.pixelX, this.currentTrack.pixelY, false);
            }
         }
      }

      // Ease the view toward the scroll target.
      int dx = this.cursorX - this.offsetX2;
      int dy = this.cursorY - this.cursor;
      // Moves a quarter of the gap, a half once the gap is under 4, and the last pixel directly.
      // For gaps of 40, 3 and 1 the steps are 10, 1 and 1. A negative gap rounds toward minus
      // infinity, so -5 steps by -2 and -1 steps by -1, and the view never stalls short of the
      // target.
      dx = dx != 1?(dx >> 2 == 0?dx >> 1:dx >> 2):dx;
      this.offsetX2 += dx;
      dy = dy != 1?(dy >> 2 == 0?dy >> 1:dy >> 2):dy;
      this.cursor += dy;
      // Converts pixels to visible tile bounds with 24-pixel tiles. With offsetX2 = 50 on a
      // 176-wide screen, columns 2 to 9 are drawn. clipBottom gets one extra row before the clamp
      // below.
      this.clipLeft = this.offsetX2 / 24;
      this.clipTop = this.cursor / 24;
      this.clipRight = (this.offsetX2 + this.screenWidth - 1) / 24;
      this.clipBottom = (this.cursor + this.height - 1) / 24 + 1;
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
      if(integrityKey2 != IntegrityTable.values[2]) {
         return;
      }

      // Consumes two signed bytes as tile x,y, so script coordinates are limited to 0..127.
      this.centerOnTile(this.commandStream[this.scriptPos], this.commandStream[this.scriptPos + 1], false);
      this.scriptPos += 2;
   }

   public final byte[] remapPixels(int width, int height, byte[] pixels, byte[] palette) {
      if(integrityKey0 != IntegrityTable.values[0]) {
         return null;
      }

      byte[] result = new byte[pixels.length];
      int out = 0;

      // Walks columns, each from the bottom row up. A width x height image comes out as height x
      // width, rotated a quarter turn clockwise. -1 stays transparent, and other values must be
      // valid palette indices.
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

   private final void loadProductSprites(int product) {
      if(integrityKey1 != IntegrityTable.values[1]) {
         return;
      }

      Sprite paletteFreeImage = null;
      byte[] paletteFreeData;
      boolean hasPaletteFree;
      // The .plte palette and the recolored image are only loaded when this _nopal resource
      // exists.
      if(hasPaletteFree = (paletteFreeData = GameScreen.getResourceByName((new StringBuffer()).append("product_t").append(product).append("_nopal.png").toString())) != null) {
         paletteFreeImage = new Sprite(paletteFreeData);
      }

      byte[] imageData = GameScreen.getResourceByName((new StringBuffer()).append("product_t").append(product).append(".png").toString());
      byte[] palette = null;
      if(hasPaletteFree) {
         palette = GameScreen.getResourceByName((new StringBuffer()).append("product_t").append(product).append(".plte").toString());
      }

      Sprite baseImage = new Sprite(imageData);
      Sprite recoloredImage = hasPaletteFree?new Sprite(GameScreen.patchBytes(imageData, palette)):null;
      byte[] frameData = GameScreen.getResourceByName((new StringBuffer()).append("product_t").append(product).append(".dat").toString());
      this.setReader(frameData[0] == 1, 1);

      int frameCount = this.readValue(frameData);
      this.frames = new Sprite[frameCount];
      this.altFrames = new Sprite[frameCount];

      for(int frame = 0; frame < frameCount; ++frame) {
         int source = this.readValue(frameData);
         int left = this.readValue(frameData);
         int top = this.readValue(frameData);
         int width = this.readValue(frameData);
         int height = this.readValue(frameData);
         // Source 0 frames cut from the base image, with a recolored twin when possible. Any other
         // source cuts from the palette-free image and has no twin.
         if(source == 0) {
            this.frames[frame] = new Sprite(baseImage, left, top, width, height);
            if(hasPaletteFree) {
               this.altFrames[frame] = new Sprite(recoloredImage, left, top, width, height);
            }
         } else {
            this.frames[frame] = new Sprite(paletteFreeImage, left, top, width, height);
         }
      }

      int blockCount = this.readValue(frameData);
      this.frameBlocks = new byte[blockCount][];

      for(int block = 0; block < blockCount; ++block) {
         int partCount = this.readValue(frameData);
         // The layout must stay in step with drawFrameGroup, which derives partCount from length /
         // 32 and indexes by facing * partCount * 4.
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

      int groupCount = this.readValue(frameData);
      this.frameBase = this.readValue(frameData);
      this.frameStep = this.readValue(frameData);
      // Indexed as group * 8 + facing, the same indexing drawFrameGroup uses.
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

      // Adds one extra bank when a recolored set is available.
      this.bankCount = (byte)(groupCount + (hasPaletteFree?1:0));
   }

   public final void drawFrameGroup(int group, boolean recolored, int facing, Graphics graphics, int x, int y) {
      if(integrityKey6 != IntegrityTable.values[6]) {
         return;
      }

      x -= this.frameBase;
      y -= this.frameStep;
      byte[] blocks = this.frameGroups[group * 8 + facing];

      for(int index = 0; index < blocks.length; ++index) {
         byte blockId = blocks[index];

         byte[] blockData;
         int partCount;
         // Each block holds partCount * 8 facings * 4 bytes, so length >> 5 recovers partCount.
         // With 3 parts a block is 96 bytes, and facing 2 starts at byte 24.
         int offset = (partCount = (blockData = this.frameBlocks[blockId]).length >> 5) * facing * 4;
         for(int part = 0; part < partCount; ++part) {
            byte frame = blockData[offset++];
            byte transform = blockData[offset++];
            byte offsetX = blockData[offset++];
            byte offsetY = blockData[offset++];
            if(frame != -1) {
               // altFrames entries are null when no _nopal resource exists or the frame came from
               // the palette-free image. The plain frame is drawn instead.
               if(recolored && this.altFrames[frame] != null) {
                  this.altFrames[frame].drawTransformed(graphics, x + offsetX, y + offsetY, transform);
               } else {
                  this.frames[frame].drawTransformed(graphics, x + offsetX, y + offsetY, transform);
               }
            }
         }
      }

   }

   public final byte rotateDirectionBits(int bits) {
      if(integrityKey7 != IntegrityTable.values[7]) {
         return 0;
      }

      // Swaps 1 with 4 and 2 with 8, and keeps 16. Any other value, including combined bits such
      // as 5, gives 0.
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
