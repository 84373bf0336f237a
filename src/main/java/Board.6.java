import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Board
{

	public static final int[] levelTable;

	public static Sprite[] fontSprites;

	public GameScreen screen;
	public int mode;
	public int screenWidth = 176;
	public int height = 220;
	private int counter;
	public int state;
	private byte[] cellStates;
	private byte[] itemCounts;
	private byte[] cellNumbers;
	private byte cursorIndex;
	private byte currentKind;
	private byte selection;
	private byte pieceIndex;
	private byte layerCount;
	public byte resultCode;
	public byte statusCode;
	private long startTime;
	private static byte[] rowData;
	private static byte[] columnData;
	public int columns;
	public int mapHeight;
	public int clipLeft;
	public int clipRight;
	public int clipTop;
	public int clipBottom;
	public byte[] cellFlags;
	public byte[] cellIndex;
	public int cursorX2;
	public int cursorY2;
	public static Vector tileList;
	public Vector beltList;
	public Vector drawOrder;
	public int elapsedTicks;
	private int moveTimer;
	public int actionMode;
	public int cameraH;
	public Cache currentTrack;
	public boolean dirty;
	private String[] labels;
	private int menuIndex;
	private int listStart;
	private int lastMessageLine;
	private static Sprite iconLeft;
	private static Sprite iconMiddle;
	private static Sprite blankSprite;
	private int hudX;
	private int hudY;
	private int hudW;
	private int blinkTimer2;
	private int flashState;
	private int buttonX;
	private int buttonY;
	private int boardWidth;
	private int boardHeight;
	private String[] hintLines;
	private String[] labelRows;
	public int frameCount;
	private int animBase;
	private int elapsedTime;
	private int bestLevel;
	private int bestTime;
	private String messageText;
	public int levelIndex = -1;
	public int lastLevel = -1;
	public byte[][][] tileFrames;
	private Sprite[] animSprites;
	private Sprite[] overlaySprites;
	private int scrollAccum;
	private int leftWidth;
	private int markerAnim;
	private int cellWidth;
	private int animCounter;
	private int bottomEdge;
	private int messageTimer;
	private long elapsed;
	private int stage;
	private int animLength;
	private int baseX;
	private int baseY;
	private static byte[] secondaryIcons;
	private static byte[] anchorTable;
	public byte[] tileIds;
	public byte[] finalValues;
	public static byte[] tileKinds;
	private static byte[] tileAltIcons;
	public boolean hidden;
	private byte lastDir;
	private byte nextDir;
	private int maxVisibleCells;
	private int tileStride;
	private int startOffsetX;
	private int firstVisible;
	private int lastVisible;
	public static int selectedLevel;
	private static final int[] levelHintIds;
	public static Sprite[][] buttonSprites;
	public static int integrityKey0 = 19488;
	public static int integrityKey1 = 47527;
	public static int integrityKey2 = 47521;
	public static int integrityKey4 = 35105;
	public static int integrityKey5 = 40361;
	public static int integrityKey6 = 41874;
	public static int integrityKey7 = 33950;

	// Keys: 0/1 cycle the item, 2/3 switch tab, 4 confirm, 5-7 jump to a fixed tab.
	public final void handleInput(int key) {
		// Every method here returns without effect unless its static key still equals the matching
		// GuardTable.keys entry.
		if (integrityKey1 != GuardTable.keys[1]) {
			return;
		}
		hidden = false;
		if (key == 0) {
			selection--;
			if (selection < 0) {
				selection = (byte) (itemCounts[cursorIndex] - 1);
			}
		} else if (key == 1 && itemCounts[cursorIndex] != 0) {
			selection = (byte) ((selection + 1) % itemCounts[cursorIndex]);
		} else if (key == 2) {
			Hud.playSound(4, 4);
			if (cursorIndex > 0) {
				cursorIndex--;
				selectTab(cursorIndex, 0);
				stage = 0;
				scrollToCursor(-1);
				elapsed = System.currentTimeMillis();
			}
		} else if (key == 3) {
			Hud.playSound(4, 4);
			if (cursorIndex < cellStates.length - 1) {
				cursorIndex++;
				selectTab(cursorIndex, 0);
				stage = 0;
				scrollToCursor(1);
				elapsed = System.currentTimeMillis();
			}
		} else if (key == 5) {
			Hud.playSound(4, 4);
			if (currentKind == 0) {
				// lastDir 0 counts as unset, so key 5 from the first tab then jumps to the last
				// tab. Key 5 toggles between tab 0 and the remembered tab and selection.
				if (lastDir == 0) {
					lastDir = (byte) (cellStates.length - 1);
				}
				selectTab(lastDir, nextDir);
				scrollToCursor(cursorIndex);
			} else {
				lastDir = cursorIndex;
				nextDir = selection;
				selectTab(0, 0);
				stage = 0;
				// The argument's sign tells scrollToCursor which way the strip moved.
				scrollToCursor(-lastDir);
			}
		} else if (key == 6) {
			Hud.playSound(4, 4);
			if (currentKind == 4) {
				// Key 6 mirrors key 5 with the last tab, but restores selection 0 rather than
				// nextDir.
				if (lastDir == cellStates.length - 1) {
					lastDir = 0;
				}
				selectTab(lastDir, 0);
				scrollToCursor(-(cellStates.length - 1 - cursorIndex));
			} else {
				lastDir = cursorIndex;
				nextDir = selection;
				selectTab(cellStates.length - 1, 0);
				stage = 0;
				scrollToCursor(cellStates.length - 1 - lastDir);
			}
		} else if (key == 7) {
			Hud.playSound(4, 4);
			byte previous = cursorIndex;
			selectTab(layerCount, 0);
			stage = 0;
			scrollToCursor(cursorIndex - previous);
		} else if (key == 4) {
			confirmAction();
			return;
		}
		if (currentKind == 5) {
			pieceIndex = (byte) (cursorIndex - layerCount);
		} else if (currentKind == 2 && levelIndex < 2 && stage == 1) {
			if (selection == 0) {
				cursorX2 = baseX;
				cursorY2 = baseY - animLength;
				if (cursorY2 < 0) {
					animLength += cursorY2;
				}
			} else if (selection == 1) {
				cursorX2 = baseX + animLength;
				cursorY2 = baseY;
				if (cursorX2 >= columns) {
					animLength -= cursorX2 - columns + 1;
				}
			} else if (selection == 2) {
				cursorX2 = baseX;
				cursorY2 = baseY + animLength;
				if (cursorY2 >= mapHeight) {
					animLength -= cursorY2 - mapHeight + 1;
				}
			} else if (selection == 3) {
				cursorX2 = baseX - animLength;
				cursorY2 = baseY;
				if (cursorX2 < 0) {
					animLength += cursorX2;
				}
			}
			updateCursor(false);
		}
		updateSelection();
	}

	private final void selectTab(int tab, int item) {
		if (integrityKey5 != GuardTable.keys[5]) {
			return;
		}
		byte kind = cellStates[tab];
		// Entering or leaving a kind-5 tab shifts the cursor by half the piece size. This must run
		// before cursorIndex and selection are overwritten, because it reads the old piece index
		// and selection.
		if (currentKind == 5 && kind != 5) {
			cursorX2 += pieceWidth(pieceIndex, selection, false) >> 1;
			cursorY2 += pieceHeight(pieceIndex, selection, false) >> 1;
		} else if (currentKind != 5 && kind == 5) {
			cursorX2 -= pieceWidth(tab - layerCount, selection, false) >> 1;
			cursorY2 -= pieceHeight(tab - layerCount, selection, false) >> 1;
		}
		cursorIndex = (byte) tab;
		selection = (byte) item;
		currentKind = kind;
		if (currentKind == 5) {
			// Kind-5 tabs follow layerCount other tabs, so the piece index is the tab minus
			// layerCount.
			pieceIndex = (byte) (cursorIndex - layerCount);
		}
		if (currentKind == 5 && currentKind == 5) {
			preparePiece();
		}
		messageTimer = 0;
		if (GameScreen.hintsEnabled) {
			flashState = 1;
			buttonX = 10;
			buttonY = 0;
			if (currentKind == 2 && levelIndex > 0) {
				// Kind 2 beyond level 0 uses a per-level hint. Other kinds use text 93 + kind.
				hintLines = GameScreen.wrapText(levelHintIds[levelIndex], boardWidth, 3);
			} else {
				hintLines = GameScreen.wrapText(93 + currentKind, boardWidth, 3);
			}
			boardHeight = hintLines.length * (GameScreen.lineHeights[3] + 2);
		}
	}

	private final void confirmAction() {
		if (integrityKey0 != GuardTable.keys[0]) {
			return;
		}
		// While idle, a pending target (hudX != -1) takes precedence. It moves the cursor there
		// and enters mode 3 instead of starting a run.
		if (actionMode == 0 && hudX != -1) {
			actionMode = 3;
			cursorX2 = hudY;
			cursorY2 = hudW;
			moveTo(hudY, hudW, false);
			return;
		}
		// Confirm steps actionMode 0 -> 1 -> 2, then ends the run. Mode 3 ignores it.
		if (actionMode == 0) {
			startSound(4);
			Hud.playSound(4, 3);
			leftWidth = 1;
			actionMode = 1;
			beginRun();
			// Tracking starts from the first belt, so beltList must not be empty here.
			currentTrack = (Cache) beltList.firstElement();
			return;
		}
		if (actionMode == 1) {
			actionMode = 2;
			moveTimer >>= 1;
			return;
		}
		if (actionMode == 2) {
			stopSound(4);
			updateCursor(false);
			endRun();
		}
	}

	private final void drawBoard(Graphics graphics, int x, int y) {
		if (integrityKey7 != GuardTable.keys[7]) {
			return;
		}
		// This is the pixel offset into a 24-pixel cell, used to start partly off-screen.
		int fractionX = x % 24;
		int fractionY = y % 24;
		int cellX = 0;
		int cellY = 0;
		if (fractionX > 0) {
			cellX = 0 - fractionX;
		}
		if (fractionY > 0) {
			cellY = 0 - fractionY;
		}
		int drawn = 0;
		int row = this.clipTop;
		Enumeration enumeration = drawOrder.elements();
		while (enumeration.hasMoreElements()) {
			Cache item = (Cache) enumeration.nextElement();
			// rows up to the item's bottom edge go first, so the item covers them
			while (row <= Cache.toRow(item.top + item.span - 1)) {
				drawRow(row, graphics, cellX, cellY);
				row++;
				cellY += 24;
			}
			item.draw(graphics, x, y);
		}
		while (row <= clipBottom) {
			drawRow(row, graphics, cellX, cellY);
			row++;
			cellY += 24;
		}
		if (mode == 4 && actionMode == 0) {
			drawCursor(graphics, x, y);
		}
	}

	private final void drawRow(int row, Graphics graphics, int x, int y) {
		if (integrityKey4 != GuardTable.keys[4]) {
			return;
		}
		int index = row * columns + this.clipLeft;
		for (int column = this.clipLeft; column <= clipRight; column++) {
			// flag 0x20 marks a raised cell
			boolean raised = (cellFlags[index] & 0x20) != 0;
			byte tile = tileIds[index];
			if (raised) {
				drawRaisedTile(20, 1, tile, graphics, x, y - 13);
				if (anchorTable[tile] == 1) {
					// Reads the cell one row up, so raised anchored tiles and kind-2 tiles must
					// not sit in row 0.
					if (tileIds[index - columns] == 19) {
						drawRaisedTile(20, 3, 7, graphics, x, y - 13);
					} else if (tileIds[index - columns] == 20) {
						drawRaisedTile(20, 3, 8, graphics, x, y - 13);
					}
				}
				byte side;
				if ((side = secondaryIcons[tile]) != -1) {
					drawTile(20, 3, side, graphics, x, y - 13 + 24);
				}
				byte top;
				if ((top = finalValues[index]) != -1) {
					drawRaisedTile(20, 0, top, graphics, x, y - 24);
				}
			} else if (tile != -1) {
				drawTile(21, 0, tile, graphics, x, y);
				byte edge;
				if (tileKinds[tile] == 2 && ((tileKinds[tileIds[index - columns]] & 5) != 0 || (cellFlags[index - columns] & 0x20) != 0)
						&& (edge = tileAltIcons[tile]) != -1) {
					drawTileAnchored(21, 1, edge, graphics, x, y, 36);
				}
			}
			drawCellOverlay(index, graphics, x, y);
			index++;
			x += 24;
		}
	}

	public final void layoutStrip() {
		if (integrityKey5 != GuardTable.keys[5]) {
			return;
		}
		Sprite[] sprites;
		short arrowWidth = (sprites = buttonSprites[16])[9].width;
		// Shift binds looser than addition, so this is (2 + width + 2) * 2; a key sprite 20 wide
		// gives 48. The arrow term below is likewise (arrowWidth + 4) * 2.
		int keysWidth = 2 + sprites[12].width + 2 << 1;
		// Strip cells overlap by one pixel, so each takes cellWidth - 1. With a screen of 176,
		// keys of 48, arrows of 10 and cellWidth 21: (176 - 48 - 28) / 20 = 5 cells.
		tileStride = (screenWidth - keysWidth - (arrowWidth + 4 << 1)) / (cellWidth - 1);
		if (tileStride > maxVisibleCells) {
			tileStride = maxVisibleCells;
		}
		// An even count above selectedLevel is made odd.
		if (tileStride > selectedLevel && tileStride % 2 == 0) {
			tileStride--;
		}
		int stripWidth = tileStride * (cellWidth - 1);
		// Centres the strip: (176 - 100) / 2 - 2 - 10 = 26.
		startOffsetX = (screenWidth - stripWidth >> 1) - 2 - arrowWidth;
		firstVisible = 0;
		lastVisible = tileStride - 1;
	}

	private final void updateAnimations() {
		if (integrityKey4 != GuardTable.keys[4]) {
			return;
		}
		if (scrollAccum != 0) {
			// Scroll offset decays to about three quarters each tick, e.g. 40 -> 30 -> 22. Integer
			// division truncates toward zero, so 1 and -1 both become 0 and the slide always ends.
			scrollAccum = scrollAccum / 2 + scrollAccum / 4;
		}
		if (actionMode != 0 && leftWidth < animCounter) {
			// leftWidth doubles from the 1 set in confirmAction. It is not clamped, so it may pass
			// animCounter.
			leftWidth <<= 1;
		} else if (actionMode == 0 && leftWidth > 0) {
			leftWidth >>= 1;
		}
		if (markerAnim != 0) {
			int distance = scrollAccum >= 0 ? scrollAccum : -scrollAccum;
			if (distance < cellWidth) {
				markerAnim = markerAnim / 2 + markerAnim / 4;
			}
		}
		if (flashState == 1 && --buttonX == 0) {
			flashState = 2;
		} else if (flashState == 2 && --buttonY == boardHeight + 2) {
			flashState = 0;
		}
		if (messageTimer > 0) {
			--messageTimer;
		}
		if (blinkTimer2 > 0) {
			--blinkTimer2;
		}
	}

	private final void scrollToCursor(int dir) {
		if (integrityKey2 != GuardTable.keys[2]) {
			return;
		}
		int oldFirst = firstVisible;
		firstVisible = cursorIndex - tileStride / 2;
		if (firstVisible < 0) {
			firstVisible = 0;
		}
		// With an even stride moving left, the window moves one further right. Stride 4 and cursor
		// 5 give first 3, then 5 - 3 + 1 = 3 > 2, so first becomes 4.
		if (!((1 & tileStride) != 0 || dir >= 0 || cursorIndex - firstVisible + 1 <= tileStride / 2)) {
			++firstVisible;
		}
		lastVisible = firstVisible + tileStride - 1;
		// Clamping at the end keeps the window full rather than short.
		if (lastVisible >= maxVisibleCells) {
			lastVisible = maxVisibleCells - 1;
			firstVisible = lastVisible - tileStride + 1;
		}
		// The pixel jump of the window is added here and decayed by updateAnimations, which makes
		// the strip slide instead of snapping.
		scrollAccum += (firstVisible - oldFirst) * cellWidth;
		int stripSpan = animCounter + 3;
		int selectedSpan;
		// The two +3 terms cancel, so markerAnim starts at bottomEdge - animCounter.
		markerAnim = (selectedSpan = bottomEdge + 3) - stripSpan;
	}

	public static final void drawShadowedText(Graphics graphics, String text, int x, int y, int anchor) {
		if (integrityKey2 != GuardTable.keys[2]) {
			return;
		}
		// The font 3 copy one pixel down-right acts as the shadow under the font 4 text.
		GameScreen.drawText(3, graphics, text, x + 1, y + 1, anchor);
		GameScreen.drawText(4, graphics, text, x, y, anchor);
	}

	private final void drawHud(Graphics graphics) {
		if (integrityKey0 != GuardTable.keys[0]) {
			return;
		}
		drawCellStrip(graphics);
		if (messageTimer > 0) {
			for(int line = 0; line < labelRows.length; ++line) {
				drawShadowedText(graphics, labelRows[line], 2, 2 + line * (GameScreen.lineHeights[3] + 2), 20);
			}
		} else if (flashState >= 1) {
			for(int line = 0; line < hintLines.length; ++line) {
				drawShadowedText(graphics, hintLines[line], 2, 2 + buttonY + line * (GameScreen.lineHeights[3] + 2), 20);
			}
		}
		Sprite[] sprites = buttonSprites[16];
		drawSoftKeys(graphics);
		int x = screenWidth - sprites[15].width;
		sprites[15].draw(graphics, x, 0);
		// The counter shows at most 999, or 1000 when Hud is visible and counts[6] is 0.
		int maxFrameCount = Hud.visible && Hud.counts[6] == 0 ? 1000 : 999;
		GameScreen.drawText(6, graphics, String.valueOf(frameCount > maxFrameCount ? maxFrameCount : frameCount), x + 50, 4, 24);
		if (actionMode != 0 && cameraH == 1) {
			drawShadowedText(graphics, GameScreen.texts[82], 2, 2, 20);
			int distance = Math.min(screenWidth / 4, height / 4);
			Sprite leftBtn = buttonSprites[6][13];
			Sprite rightBtn = buttonSprites[6][14];
			Sprite upBtn = buttonSprites[6][11];
			Sprite downBtn = buttonSprites[6][12];
			int cx = screenWidth / 2;
			int cy = height / 2;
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
		Sprite[] keys = buttonSprites[16];
		Sprite dpad = actionMode == 0 ? keys[11] : actionMode == 1 ? keys[12] : keys[13];
		Sprite action = keys[14];
		if (GameScreen.swapSoftKeys) {
			if (mode == 4 && blinkTimer2 == 0) {
				dpad.draw(graphics, screenWidth - 2, height - 2, 40);
			}
			action.draw(graphics, 2, height - 2, 36);
		} else {
			if (mode == 4 && blinkTimer2 == 0) {
				dpad.draw(graphics, 2, height - 2, 36);
			}
			action.draw(graphics, screenWidth - 2, height - 2, 40);
		}
	}

	private final void drawCellStrip(Graphics graphics) {
		if (integrityKey6 != GuardTable.keys[6]) {
			return;
		}
		// The strip is skipped entirely once it has slid fully away.
		if (leftWidth == animCounter) {
			return;
		}
		Sprite[] sprites = buttonSprites[16];
		Sprite leftArrow = sprites[9];
		Sprite rightArrow = sprites[10];
		int x = startOffsetX;
		if (cursorIndex > 0) {
			leftArrow.draw(graphics, x, height - animCounter + 2 + leftWidth);
		}
		if (cursorIndex < cellStates.length - 1) {
			rightArrow.draw(graphics, screenWidth - x - rightArrow.width, height - animCounter + 2 + leftWidth);
		}
		x += leftArrow.width + 2;
		int first = firstVisible;
		int last = lastVisible;
		int remaining;
		if (scrollAccum > 0) {
			remaining = scrollAccum;
			// Whole cells beyond two widths become index shifts, leaving at most two widths of
			// pixel offset. One extra cell is drawn on the leading side.
			while(remaining > cellWidth * 2) {
				remaining -= cellWidth;
				--first;
				--last;
			}
			if (remaining > 0) {
				--first;
			}
			x -= cellWidth - remaining;
		} else if (scrollAccum < 0) {
			remaining = scrollAccum;
			while(remaining < -cellWidth * 2) {
				remaining += cellWidth;
				++first;
				++last;
			}
			if (remaining < 0) {
				++last;
			}
			x += remaining;
		}
		for (int idx = first; idx <= last; ++idx) {
			int baseY = animCounter + 3;
			int offset = 0;
			if (idx == first) {
				if (scrollAccum > 0 && scrollAccum < cellWidth) {
					// Edge cells sink in proportion to the remaining scroll. cellWidth 20, baseY
					// 23 and scrollAccum 5 give 23 - 115/20 = 18.
					offset = baseY - scrollAccum * baseY / cellWidth;
				} else if (scrollAccum < 0) {
					offset = -scrollAccum * baseY / cellWidth;
				}
			} else if (idx == last) {
				if (scrollAccum > 0) {
					offset = scrollAccum * baseY / cellWidth;
				} else if (scrollAccum < 0 && scrollAccum > -cellWidth) {
					offset = baseY - -scrollAccum * baseY / cellWidth;
				}
			}
			if (idx == cursorIndex) {
				// The cursor cell ignores edge sinking and rises by markerAnim instead.
				offset = markerAnim;
			}
			offset += leftWidth;
			boolean current = idx == cursorIndex;
			if (current) {
				sprites[0].draw(graphics, x, height + offset, 36);
			} else {
				sprites[1].draw(graphics, x, height + offset, 36);
			}
			if (cellStates[idx] == 5) {
				int kind = idx - layerCount;
				short spriteWidth = animSprites[kind].width;
				short spriteHeight = animSprites[kind].height;
				int iy;
				if (current) {
					iy = height - bottomEdge + (bottomEdge - spriteHeight >> 1) + offset;
				} else {
					iy = height - animCounter + (animCounter - spriteHeight >> 1) + offset;
				}
				(current ? animSprites : overlaySprites)[kind].draw(graphics, x + (cellWidth - spriteWidth >> 1), iy);
			} else {
				int bank = 0;
				int frame = 0;
				switch(cellStates[idx]) {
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
				Sprite img = buttonSprites[bank][frame];
				int ix = x + (cellWidth - img.width >> 1);
				int iy;
				if (current) {
					iy = height - bottomEdge + (bottomEdge - img.height >> 1);
				} else {
					iy = height - animCounter + (animCounter - img.height >> 1);
				}
				img.draw(graphics, ix, iy + offset);
			}
			// The last two tabs show no number. The cursor's number blinks on odd messageTimer
			// ticks.
			if (idx < cellStates.length - 2 && (idx != cursorIndex || messageTimer == 0 || (messageTimer & 1) == 0)) {
				GameScreen.drawText(5, graphics, new StringBuffer().append("").append(cellNumbers[idx]).toString(), x + cellWidth - 1 - 2, height - 2 + offset, 40);
			}
			x += cellWidth - 1;
		}
	}

	public static final String formatTime(long time) {
		if (integrityKey0 != GuardTable.keys[0]) {
			return null;
		}
		// Time is in milliseconds. 125000 gives 12500 centiseconds, 125 s, "02:05". Minutes are
		// not wrapped into hours, so 100 minutes or more print three digits.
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

	private final void drawTopBar(Graphics graphics) {
		if (integrityKey0 != GuardTable.keys[0]) {
			return;
		}
		Sprite cornerSprite = null;
		Sprite bottomSprite;
		Sprite topSprite;
		if (menuIndex == 0) {
			bottomSprite = getSprite(2, 1, 1);
			topSprite = getSprite(2, 1, 0);
			cornerSprite = getSprite(2, 1, 2);
		} else {
			bottomSprite = getSprite(2, 0, 1);
			topSprite = getSprite(2, 0, 0);
		}
		int y = height - iconLeft.height + 4;
		graphics.setColor(0);
		graphics.drawLine(0, y, screenWidth, y);
		++y;
		graphics.setColor(12948579);
		graphics.drawLine(0, y, screenWidth, y);
		++y;
		graphics.setColor(7228735);
		graphics.fillRect(0, y, screenWidth, height - y);
		if (menuIndex == 1) {
			iconMiddle.draw(graphics, 2, height - iconLeft.height);
		} else if (menuIndex == 2) {
			blankSprite.draw(graphics, 2, height - iconLeft.height);
		} else {
			iconLeft.draw(graphics, 0, height - iconLeft.height);
		}
		int x;
		if (menuIndex == 0) {
			// cornerSprite is set only for menuIndex 0, which is the only case that reads it.
			x = iconLeft.width + cornerSprite.width;
		} else {
			x = 4 + iconMiddle.width;
		}
		y += 2;
		int bottom = height - 2 - 1;
		graphics.setColor(menuIndex == 0 ? 6265261 : 5059626);
		graphics.drawLine(x, y, x, bottom);
		graphics.drawLine(x, y, screenWidth, y);
		graphics.setColor(menuIndex == 0 ? 6265261 : 12948579);
		graphics.drawLine(x, bottom, screenWidth, bottom);
		++y;
		graphics.setColor(16777215);
		graphics.fillRect(x + 1, y, screenWidth - x, height - y - 2 - 1);
		int tx = x + 4;
		int ty = y + 2;
		topSprite.draw(graphics, x, y - 1);
		int iy = height - 2 - bottomSprite.height;
		bottomSprite.draw(graphics, x, iy);
		if (menuIndex == 0) {
			cornerSprite.draw(graphics, x - (cornerSprite.width - 1), iy - (5 + cornerSprite.height));
		}
		// Labels are drawn from listStart through lastMessageLine inclusive.
		for(int idx = listStart; idx <= lastMessageLine; ++idx) {
			GameScreen.drawText(3, graphics, labels[idx], tx, ty, 20);
			ty += GameScreen.lineHeights[3] + 2;
		}
	}

	private final void drawMessage(Graphics graphics) {
		if (integrityKey2 != GuardTable.keys[2]) {
			return;
		}
		Object first = null;
		Object second = null;
		graphics.setClip(0, 0, screenWidth, height);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, height);
		String text;
		if (animBase == 0) {
			// Only animBase 0 fills the four placeholders. levelTable[levelIndex] needs levelIndex
			// set, since it starts at -1.
			text = GameScreen.replaceArgs(messageText, new String[] {
				String.valueOf(formatTime((long) elapsedTime)), 
				String.valueOf(formatNumber(levelTable[levelIndex])), 
				String.valueOf(formatNumber(bestLevel)), 
				String.valueOf(formatNumber(bestTime))
			});
		} else {
			text = messageText;
		}
		String[] lines = GameScreen.wrapLines(text, screenWidth - 4, 3);
		int lineHeight = GameScreen.lineHeights[3] + 2;
		int totalHeight = lineHeight * lines.length;
		int lineIndex = 0;
		int x = screenWidth >> 1;
		// Subtraction binds tighter than the shift, so the block is vertically centred. Three
		// 14-pixel lines on 220 start at 89.
		int y = height - totalHeight >> 1;
		for(int i = 0; i < lines.length; ++i) {
			drawShadowedText(graphics, lines[i], x, y, 17);
			y += lineHeight;
		}
		drawSoftKeys(graphics);
	}
}
