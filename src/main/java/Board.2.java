import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Game board: level image building, input handling, and the cell and wire logic.
public final class Board
{
    public GameScreen game;
    public static Board instance;
    public int mode;
    public int screenWidth = 176;
    public int height = 220;
    private int offsetX;
    private int offsetY;
    private int bottomBarHeight;
    private int cursorX;
    private int cursorY;
    public int offsetX2;
    public int cursor;
    private byte[] cellStates;
    private byte[] toolStates;
    private byte[] cellNumbers;
    private byte cursorIndex;
    private byte drawMode;
    private byte direction;
    private byte edgeTile;
    private byte layerCount;
    public byte outcome;
    public byte outcomeDetail;
    public long startTime;
    private long lastTimestamp;
    private static byte[] paletteBuffer;
    private static byte[] maskBuffer;
    public int columns;
    public int mapHeight;
    public byte[] cellFlags;
    public byte[] cellRotations;
    public byte[] linkIds;
    public int cursorX2;
    public int cursorY2;
    public int startX;
    public int startY;
    public int startDirection;
    public static Vector globalItems;
    public static Vector globalQueue;
    public Vector cellDefs;
    public Cache currentCache;
    public int boundsX;
    public int boundsY;
    public int boundsW;
    public int boundsH;
    private byte[] commandStream;
    private byte[] extraData;
    private int scriptPos;
    public int markerX;
    public int markerY;
    public int actionMode;
    public int actionStep;
    public boolean dirty;
    private String[] labels;
    private int listStart;
    private int lastMessageLine;
    private int selectedIndex;
    private int iconSpacing;
    private int blinkTimer2;
    public int stepTimer;
    private int animBase;
    private int recordDelta;
    private boolean isNewRecord;
    private boolean bonusUnlocked;
    private boolean gameOver;
    private String messageText;
    public int levelIndex = -1;
    public int subLevelIndex = -1;
    public byte[][][] tileFrames;
    public byte[][][] animFrames;
    private byte[] frameTable;
    private Sprite[] animSprites;
    private Sprite[] overlaySprites;
    private int animCounter;
    private int animStart;
    private int animDelay;
    private static long lastTickTime;
    private static boolean isEnabled;
    private static byte pauseFlags;
    private long elapsed;
    private static final int[] dirBits;
    private int carry;
    private int stage;
    private int baseX;
    private int baseY;
    public static int globalCounter;
    private int animIndex;
    private static byte[] colorTable2;
    private static byte[] decodedTable;
    public boolean hidden;
    public static Sprite[][] buttonSprites;
    // Integrity keys compared against Guard.keys; a method returns early on mismatch.
    public static int guardKey0 = 19488;
    public static int guardKey1 = 47527;
    public static int guardKey2 = 47521;
    public static int guardKey3 = 65403;
    public static int guardKey4 = 35105;
    public static int guardKey5 = 40361;
    public static int guardKey6 = 41874;
    public static int guardKey7 = 33950;

    public final void buildLevelImages(int pos, int capDest, int capSource, int shirtColor, int pantsColor)
    {
        if (guardKey7 != Guard.keys[7])
        {
            return;
        }
        byte bytecap[] = GameScreen.getResourceByName((new StringBuffer()).append("machine_t0_").append(capSource).append(".dat").toString());
        int pp = 0;
        byte paletsSize;
        // Resource layout: a palette count byte, count * 3 colour bytes, width and height bytes,
        // w*h shape bytes, then w*h animation bytes.
        byte capPalette[] = new byte[(paletsSize = bytecap[pp++]) * 3];
        System.arraycopy(bytecap, pp, capPalette, 0, capPalette.length);
        pp += capPalette.length;
        byte r = capPalette[3 * shirtColor];
        byte g = capPalette[3 * shirtColor + 1];
        byte b = capPalette[3 * shirtColor + 2];
        // frameTable holds 8 bytes per position: w, h, then the shirt colour and the pants colour,
        // each stored in g, b, r order.
        frameTable[8 * pos + 2] = g;
        frameTable[8 * pos + 3] = b;
        frameTable[8 * pos + 4] = r;
        byte r2 = capPalette[3 * pantsColor];
        byte g2 = capPalette[3 * pantsColor + 1];
        byte b2 = capPalette[3 * pantsColor + 2];
        frameTable[8 * pos + 5] = g2;
        frameTable[8 * pos + 6] = b2;
        frameTable[8 * pos + 7] = r2;
        byte w = bytecap[pp++];
        byte h = bytecap[pp++];
        frameTable[8 * pos + 0] = w;
        frameTable[8 * pos + 1] = h;
        int size = w * h;
        tileFrames[pos] = new byte[4][size];
        System.arraycopy(bytecap, pp, tileFrames[pos][0], 0, tileFrames[pos][0].length);
        pp += size;
        // Each frame is derived from the previous one. The dimension arguments alternate w,h / h,w
        // / w,h to follow the source frame in the chain.
        tileFrames[pos][1] = remapPixels(w, h, tileFrames[pos][0], colorTable2);
        tileFrames[pos][2] = remapPixels(h, w, tileFrames[pos][1], colorTable2);
        tileFrames[pos][3] = remapPixels(w, h, tileFrames[pos][2], colorTable2);
        animFrames[pos] = new byte[4][w * h];
        System.arraycopy(bytecap, pp, animFrames[pos][0], 0, animFrames[pos][0].length);
        animFrames[pos][1] = remapPixels(w, h, animFrames[pos][0], decodedTable);
        animFrames[pos][2] = remapPixels(h, w, animFrames[pos][1], decodedTable);
        animFrames[pos][3] = remapPixels(w, h, animFrames[pos][2], decodedTable);
        Sprite atile[] = buttonSprites[16];
        // Adjacent tiles overlap by one pixel. The image is therefore w * tilesize + 1 plus a
        // border on each side; for example, w 3, tilesize 15 and border 4 give 54.
        int tilesize = atile[2].width - 1;
        int borderex = 1;
        short borderex2 = atile[3].height;
        short borderex3 = atile[7].height;
        int bsx = w * tilesize + borderex + borderex2 * 2;
        int bsy = h * tilesize + borderex + borderex2 * 2;
        // Two images with identical geometry that differ only in fill colour: a face and a shadow.
        Sprite bmpface = new Sprite(bsx, bsy);
        Graphics gface = bmpface.getGraphics();
        gface.setColor(0xff932e);
        gface.fillRect(0, 0, bsx, bsy);
        Sprite bmpfacesh = new Sprite(bsx, bsy);
        Graphics gfacesh = bmpfacesh.getGraphics();
        gfacesh.setColor(0x6b4a39);
        gfacesh.fillRect(0, 0, bsx, bsy);
        int xp = borderex2;
        int yp = borderex2;
        int k = -1;
        byte shape[] = tileFrames[pos][0];
        for (int i2 = 0; i2 < h; i2++)
        {
            for (int l2 = 0; l2 < w; l2++)
            {
                k++;
                // -1 marks an empty shape cell. Edges are drawn on the grid boundary or next to an
                // empty cell.
                if (shape[k] != -1)
                {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    atile[2].drawAnchored(gface, xp, yp, 20);
                    atile[2].drawAnchored(gfacesh, xp, yp, 20);
                    // The boundary tests come first so that shape[k - 1] and shape[k - w] are
                    // never read outside the row or the array.
                    if (l2 == 0 || shape[k - 1] == -1)
                    {
                        atile[8].drawAnchored(gface, xp, yp, 20);
                        atile[8].drawAnchored(gfacesh, xp, yp, 20);
                    }
                    if (i2 == 0 || shape[k - w] == -1)
                    {
                        atile[7].drawAnchored(gface, xp, yp, 20);
                        atile[7].drawAnchored(gfacesh, xp, yp, 20);
                    }
                    if (l2 == w - 1 || shape[k + 1] == -1)
                    {
                        atile[8].drawAnchored(gface, xp + tilesize, yp, 20);
                        atile[8].drawAnchored(gfacesh, xp + tilesize, yp, 20);
                    }
                    if (i2 == h - 1 || shape[k + w] == -1)
                    {
                        atile[7].drawAnchored(gface, xp, yp + tilesize, 20);
                        atile[7].drawAnchored(gfacesh, xp, yp + tilesize, 20);
                    }
                }
                xp += tilesize;
            }

            xp = atile[6].width;
            yp += tilesize;
        }

        // Two connectors per piece. The direction bit (1, 2, 4 or 8) selects the sprite and its
        // offset; any other value draws nothing.
        for (int j2 = 0; j2 < 2; j2++)
        {
            int bXp = borderex2 + getOffsetX(pos, 0, 0, j2) * tilesize;
            int bYp = borderex2 + getOffsetY(pos, 0, 0, j2) * tilesize;
            switch (getScaledByte(pos, 0, j2))
            {
            case 1:
                atile[3].draw(gface, bXp, (bYp + tilesize) - borderex2);
                atile[3].draw(gfacesh, bXp, (bYp + tilesize) - borderex2);
                break;

            case 2:
                atile[4].draw(gface, (bXp + tilesize) - borderex2 - borderex3, bYp);
                atile[4].draw(gfacesh, (bXp + tilesize) - borderex2 - borderex3, bYp);
                break;

            case 4:
                atile[5].draw(gface, bXp, bYp + borderex3);
                atile[5].draw(gfacesh, bXp, bYp + borderex3);
                break;

            case 8:
                atile[6].draw(gface, (bXp + tilesize) - borderex2, bYp);
                atile[6].draw(gfacesh, (bXp + tilesize) - borderex2, bYp);
                break;
            }
        }

        animSprites[pos] = bmpface;
        overlaySprites[pos] = bmpfacesh;
    }

    private final void startLevel()
    {
        if (guardKey2 != Guard.keys[2])
        {
            return;
        }
        // State is reset before the cursor is placed, and computeCellState runs after it because
        // it depends on the cursor.
        resetState();
        cursorX2 = startX;
        cursorY2 = startY;
        computeCellState();
        centerOnCursor(true);
        updateScroll();
        // 600000 ms is ten minutes.
        lastTimestamp = 600000L;
        rebuildDrawOrder();
        // Drops key presses left over from the menu so they do not act on the new level.
        GameScreen.clearKeys();
        mode = 1;
    }

    /**
     * pauseFlags is a bitmask of pause reasons. lastTickTime is taken only when the first flag
     * arrives, so nested pauses are timed from the first one.
     */
    public static final void setPauseFlag(int m)
    {
        if (guardKey1 != Guard.keys[1])
        {
            return;
        }
        if (m == 2)
        {
            Hud.suspend(1);
        }
        pauseFlags |= m;
        if (!isEnabled)
        {
            lastTickTime = System.currentTimeMillis();
            isEnabled = true;
        }
    }

    public static final void clearPauseFlag(int m)
    {
        if (guardKey0 != Guard.keys[0])
        {
            return;
        }
        // 16 resets all pause state without crediting any paused time.
        if (m == 16)
        {
            isEnabled = false;
            pauseFlags = 0;
            return;
        }
        if (m == 2)
        {
            Hud.resume(3, 1 + instance.levelIndex);
        }
        pauseFlags &= ~m;
        if (pauseFlags == 0)
        {
            isEnabled = false;
        }
        if (isEnabled)
        {
            return;
        }
        // Once the last flag clears during timed play, startTime moves forward by the paused span
        // so that elapsed time excludes it.
        if (instance != null && instance.mode == 4)
        {
            long timeInPause;
            instance.startTime += (timeInPause = System.currentTimeMillis() - lastTickTime);
        }
    }

    private final void enterWaitState()
    {
        if (guardKey3 != Guard.keys[3])
        {
            return;
        }
        centerOnCursor(false);
        mode = 4;
        // Timing starts one second in the future, which gives a lead before the clock runs.
        startTime = System.currentTimeMillis() + 1000L;
        stepTimer = 0;
        blinkTimer2 = 10;
        animCounter = animStart;
        // Clears any pause left over so that it cannot later shift the new startTime.
        clearPauseFlag(16);
    }

    public final void update()
    {
        if (guardKey7 != Guard.keys[7])
        {
            return;
        }
        switch (mode)
        {
        case 0:
        default:
            break;

        case 1:
            GameScreen.clearKeys();
            Hud.resume(3, 1 + levelIndex);
            if (selectedIndex == -1)
            {
                scriptPos = 0;
                advanceScript();
                mode = 3;
            } else
            {
                mode = 2;
                showSprite(GameScreen.texts[127 + selectedIndex], 0, 2, false);
            }
            break;

        case 4:
        case 2:
            stepWorld();
            break;

        case 3:
            if (dirty)
            {
                scrollText();
                updateAnimations();
                break;
            } else
            if (offsetX2 == cursorX && cursor == cursorY)
            {
                for (int i = 0; i < extraData.length; i += 2)
                {
                    // commandStream holds two bytes (x, y) per script step, and scriptPos already
                    // points past the current step. (scriptPos - 2) >> 1 is therefore the current
                    // step index; for example, scriptPos 6 gives step 2. extraData is read as
                    // (step, text) pairs.
                    if (extraData[i] != (scriptPos - 2 >> 1))
                    {
                        continue;
                    }
                    showSprite(GameScreen.texts[140 + extraData[i + 1]], 2, 0, false);
                    break;
                }

                // After the last step, play hands over to the timed wait state (mode 4).
                if (scriptPos == commandStream.length)
                {
                    enterWaitState();
                } else
                {
                    advanceScript();
                }
            }
            stepWorld();
            break;

        case 5:
            if (GameScreen.consumeAnyPressed())
            {
                boolean bonusUnlocked = this.bonusUnlocked;
                boolean bonusUnlocked2 = bonusUnlocked;
                // The first press builds the summary if there is anything to report; animBase = 1
                // makes the next press leave the screen instead.
                if (animBase == 0 && (recordDelta > -1 || isNewRecord || bonusUnlocked2))
                {
                    StringBuffer messageBuffer = new StringBuffer();
                    if (isNewRecord)
                    {
                        messageBuffer.append((new StringBuffer()).append(GameScreen.texts[106]).append("\n").append(GameScreen.texts[107]).append(": $").append(formatNumber(GameScreen.totalScore())).append("\n\n").toString());
                    }
                    if (recordDelta >= 0)
                    {
                        messageBuffer.append((new StringBuffer()).append(GameScreen.formatText(142, new String[] {
                            GameScreen.texts[143 + recordDelta]
                        })).append("\n\n").toString());
                    }
                    if (bonusUnlocked2)
                    {
                        messageBuffer.append((new StringBuffer()).append(GameScreen.texts[108]).append("\n\n").toString());
                    }
                    messageBuffer.append(GameScreen.texts[79]);
                    messageText = messageBuffer.toString();
                    animBase = 1;
                } else
                if (gameOver)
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
                    if (bonusUnlocked2 || GameScreen.isGroupComplete(levelIndex) && levelIndex != 2)
                    {
                        game.showMenu(GameScreen.boardMenu, false);
                        game.currentMenu.parent = GameScreen.mainMenu;
                        game.currentMenu.selected = game.groupIndex;
                        game.currentMenu.selected = game.groupIndex + 1;
                        // Clamp so that moving to the next entry never runs past the last menu
                        // item.
                        if (game.currentMenu.selected == game.currentMenu.items.length)
                        {
                            game.currentMenu.selected = game.currentMenu.items.length - 1;
                        }
                    } else
                    {
                        game.showMenu(GameScreen.cellMenu, false);
                        game.currentMenu.parent = GameScreen.boardMenu;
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
        if (guardKey5 != Guard.keys[5])
        {
            return;
        }
        // The board is drawn with the scroll offset applied, and the translation is undone before
        // screen-space drawing.
        g.translate(offsetX, offsetY);
        drawTracks(g, offsetX2, cursor);
        g.translate(-offsetX, -offsetY);
        // Black bars cover the screen area outside the board when it is offset.
        if (offsetX != 0 || offsetY != 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, offsetY);
            g.fillRect(0, height - bottomBarHeight, screenWidth, bottomBarHeight);
        }
        if (mode == 5)
        {
            drawMessage(g);
            return;
        }
        if (mode == 3 && !dirty)
        {
            GameScreen.paintSoftKeys(g, 2);
        }
        if (mode != 3 && mode != 1 && mode != 0 && !dirty)
        {
            drawHud(g);
        }
        if (dirty)
        {
            drawTopBar(g);
            if (blinkTimer2 == 0)
            {
                GameScreen.paintSoftKeys(g, 2);
            }
        }
    }

    private final void scrollText()
    {
        if (guardKey6 != Guard.keys[6])
        {
            return;
        }
        // Presses are ignored while blinkTimer2 runs. Each accepted press advances one page of
        // iconSpacing lines.
        if (GameScreen.consumePressed(4096) && blinkTimer2 == 0)
        {
            if (lastMessageLine == labels.length - 1)
            {
                closeMessage();
                return;
            }
            listStart += iconSpacing;
            lastMessageLine += iconSpacing;
            // Clamping to the last line makes the next press close the message.
            if (lastMessageLine >= labels.length)
            {
                lastMessageLine = labels.length - 1;
            }
        }
    }

    public final void handleInput()
    {
        if (guardKey4 != Guard.keys[4])
        {
            return;
        }
        // An open message takes all input.
        if (dirty)
        {
            scrollText();
            return;
        }
        if (mode == 3)
        {
            if (GameScreen.consumeAnyPressed())
            {
                // During script playback, any key jumps the view straight to the current step's
                // target.
                centerOnTile(commandStream[scriptPos - 2], commandStream[scriptPos - 2 + 1], true);
            }
            return;
        }
        if (GameScreen.consumePressed(4096) && blinkTimer2 == 0)
        {
            handleKeyPress(4);
        }
        if (actionMode != 0)
        {
            moveCursor();
            return;
        }
        if (GameScreen.tickReady(false))
        {
            return;
        }
        // Mask 15 covers the four direction keys (1, 2, 4, 8).
        if (GameScreen.keyDownPending(15))
        {
            if (drawMode == 2)
            {
                moveCursor3();
            } else
            {
                moveCursor2();
            }
            centerOnCursor(false);
            refreshCell();
            elapsed = 0L;
        }
        // The else-if chain handles at most one action key per call.
        if (GameScreen.consumePressed(32))
        {
            handleKeyPress(2);
        } else
        if (GameScreen.consumePressed(64))
        {
            handleKeyPress(3);
        } else
        if (GameScreen.consumePressed(128))
        {
            handleKeyPress(0);
        } else
        if (GameScreen.consumePressed(256))
        {
            handleKeyPress(1);
        } else
        if (GameScreen.consumePressed(16))
        {
            stepCursor();
        } else
        if (GameScreen.consumePressed(512))
        {
            handleKeyPress(5);
        } else
        if (GameScreen.consumePressed(1024))
        {
            handleKeyPress(6);
        } else
        if (GameScreen.consumePressed(2048))
        {
            handleKeyPress(7);
        }
        // A zero elapsed value means no recentring is pending.
        if (elapsed != 0L && System.currentTimeMillis() - elapsed > 400L)
        {
            centerOnCursor(false);
        }
    }

    private final void moveCursor2()
    {
        if (guardKey5 != Guard.keys[5])
        {
            return;
        }
        hidden = false;
        // The cursor stays three cells inside each edge; for example, with columns 20, x stays in
        // 3..16. Horizontal and vertical moves are independent, so diagonals work. Left wins over
        // right and up wins over down.
        if (GameScreen.keyDownPending(4) && cursorX2 > 3)
        {
            cursorX2--;
        } else
        if (GameScreen.keyDownPending(8) && cursorX2 < columns - 2 - 2)
        {
            cursorX2++;
        }
        if (GameScreen.keyDownPending(1) && cursorY2 > 3)
        {
            cursorY2--;
        } else
        if (GameScreen.keyDownPending(2) && cursorY2 < mapHeight - 2 - 2)
        {
            cursorY2++;
        }
        if (drawMode == 5)
        {
            clampCursor();
        }
    }

    private final void clampCursor()
    {
        if (guardKey7 != Guard.keys[7])
        {
            return;
        }
        // The local height shadows the screen height field.
        int width = countColumns(edgeTile, direction, false);
        int height = countSlots(edgeTile, direction, false);
        // Keeps cursorX2 + width <= columns - 3; for example, with columns 20 and width 4, the
        // largest x is 13. The same rule applies vertically.
        if (cursorX2 + width >= (columns - 1) - 2)
        {
            cursorX2 = ((columns - 1) - 2) - width;
        }
        if (cursorY2 + height >= (mapHeight - 1) - 2)
        {
            cursorY2 = ((mapHeight - 1) - 2) - height;
        }
    }

    private final void stepCursor()
    {
        if (guardKey3 != Guard.keys[3])
        {
            return;
        }
        if (animIndex == 2)
        {
            if (cellNumbers[cursorIndex] == 0)
            {
                animDelay = 10;
            }
            return;
        }
        if (drawMode == 2)
        {
            if (animIndex == 1)
            {
                // Pressing on the base cell while a wire is in progress cancels it and recomputes
                // the cells.
                if (stage != 0 && cursorX2 == baseX && cursorY2 == baseY)
                {
                    stage = 0;
                    computeCellState();
                    return;
                }
                // Over a tile item the count goes to slot 0 instead of the current tool's slot.
                if (hasTileItem(cursorY2 * columns + cursorX2))
                {
                    cellNumbers[0]++;
                } else
                {
                    cellNumbers[cursorIndex]++;
                }
            } else
            if (stage == 2)
            {
                cellNumbers[cursorIndex]--;
            }
        } else
        if (drawMode != 4 && drawMode != 3)
        {
            cellNumbers[cursorIndex] += animIndex == 0 ? -1 : 1;
        }
        switch (drawMode)
        {
        case 0:
            handleEmptyCell();
            break;

        case 1:
            placePieceStep();
            break;

        case 2:
            advanceWireDraw();
            break;

        case 3:
            cycleCursorState();
            break;

        case 4:
            handleTileHit();
            break;

        case 5:
            placeGroup();
            break;

        default:
            break;
        }
        resetSearch();
        refreshCell();
        // Computed last because stage and drawMode may have changed in the handlers above.
        hidden = (drawMode != 2 || stage == 0) && drawMode != 3 && animIndex != 0;
    }

    private final void handleTileHit()
    {
        if (guardKey5 != Guard.keys[5])
        {
            return;
        }
        int index = cursorY2 * columns + cursorX2;
        // The first live piece under the cursor, in list order, decides the action. Type -1 pieces
        // are skipped, and types other than 1, 6, 7 and 8 do nothing.
        for (int i = 0; i < cellDefs.size(); i++)
        {
            Cache pa = (Cache)cellDefs.elementAt(i);
            if (pa.type != -1 && pa.contains(cursorX2, cursorY2))
            {
                if (pa.type == 1)
                {
                    // A type-1 piece is credited to the slot layerCount + params[11].
                    cellNumbers[layerCount + pa.params[11]]++;
                    eraseTile(pa);
                    return;
                }
                if (pa.type == 7 || pa.type == 8)
                {
                    for (int j = 0; j < cellStates.length; j++)
                    {
                        if (cellStates[j] == 2)
                        {
                            cellNumbers[j]++;
                        }
                    }

                    joinPieces();
                    return;
                }
                if (pa.type == 6)
                {
                    for (int j = 0; j < cellStates.length; j++)
                    {
                        if (cellStates[j] == 1)
                        {
                            cellNumbers[j]++;
                        }
                    }

                    removePiece(pa);
                }
                return;
            }
        }

        // No piece under the cursor: clear the cell itself.
        cellNumbers[0]++;
        propagateFromCell(index);
    }

    private final void handleEmptyCell()
    {
        if (guardKey4 != Guard.keys[4])
        {
            return;
        }
        int index = cursorY2 * columns + cursorX2;
        if (hasCellOfType(index, 7) || hasCellOfType(index, 8))
        {
            // Only the first slot in state 2 is credited here, whereas handleTileHit credits every
            // state-2 slot.
            for (int i = 0; i < cellStates.length; i++)
            {
                if (cellStates[i] == 2)
                {
                    cellNumbers[i]++;
                    break;
                }
            }

            joinPieces();
        } else
        if (cellFlags[index] != 0)
        {
            propagateFromCell(index);
        } else
        {
            recalcCell(index);
            // The tutorial text is shown once per session flag.
            if (!GameScreen.tutorialSeen)
            {
                GameScreen.tutorialSeen = true;
                showSprite(GameScreen.texts[137], 2, 0, true);
            }
        }
    }

    public final void propagateFromCell(int i)
    {
        if (guardKey0 != Guard.keys[0])
        {
            return;
        }
        // Clears cell i, then revisits each of its four neighbours. A tile item whose type bits
        // point back at i is recalculated. A type-7 cell whose tile type is exactly the direction
        // back to i is re-linked through markCell.
        cellFlags[i] = 0;
        cellRotations[i] = -1;
        if (hasTileItem(i - columns))
        {
            // The neighbour above points back down at i through bit 4. The other three neighbours
            // test bits 1, 8 and 2 the same way.
            if ((getTileType(i - columns) & 4) != 0)
            {
                recalcCell(i - columns);
            }
        } else
        if (hasCellOfType(i - columns, 7) && getTileType(i - columns) == 4)
        {
            markCell((byte)1, i - columns);
        }
        if (hasTileItem(i + columns))
        {
            if ((getTileType(i + columns) & 1) != 0)
            {
                recalcCell(i + columns);
            }
        } else
        if (hasCellOfType(i + columns, 7) && getTileType(i + columns) == 1)
        {
            markCell((byte)4, i + columns);
        }
        if (hasTileItem(i - 1))
        {
            if ((getTileType(i - 1) & 2) != 0)
            {
                recalcCell(i - 1);
            }
        } else
        if (hasCellOfType(i - 1, 7) && getTileType(i - 1) == 2)
        {
            markCell((byte)8, i - 1);
        }
        if (hasTileItem(i + 1))
        {
            if ((getTileType(i + 1) & 8) != 0)
            {
                recalcCell(i + 1);
            }
        } else
        if (hasCellOfType(i + 1, 7) && getTileType(i + 1) == 8)
        {
            markCell((byte)2, i + 1);
        }
    }

    /**
     * Re-links a type-7 neighbour of a cleared cell; type is the direction travelled from the
     * cleared cell to i. It first marks i unconnected (0x10), then tries the other three
     * directions, never the reverse of type, stopping at the first that connects.
     */
    private final void markCell(byte type, int i)
    {
        if (guardKey0 != Guard.keys[0])
        {
            return;
        }
        cellFlags[i] = 0x10;
        if (type == 1)
        {
            // The call order sets priority: for type 1, straight on comes first, then 8, then 2.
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
        if (type == 4)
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
        if (type == 8)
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
        if (type == 2)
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

    private final boolean tryConnect(byte type, int origin)
    {
        if (guardKey7 != Guard.keys[7])
        {
            return false;
        }
        // A connection needs the neighbour's tile type to equal the direction exactly, not just
        // contain its bit.
        int connect = neighborIndex(type, origin);
        if (getTileType(connect) == type)
        {
            cellFlags[connect] = directionCost(type);
            // Chained assignment: the origin cell's flag and its piece's params[0] both record the
            // direction taken, while the neighbour's flag gets the cost of that direction.
            byte bit[] = getCell(origin).params;
            bit[0] = cellFlags[origin] = type;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Direction bits on the row-major grid (index = y * columns + x): 1 is up, 4 is down, 8 is
     * left, 2 is right. With columns 20, index 45 gives 25, 65, 44 and 46. Unknown types give -1.
     */
    public final int neighborIndex(int type, int i)
    {
        if (guardKey0 != Guard.keys[0])
        {
            return 0;
        }
        if (type == 1)
        {
            return i - columns;
        }
        if (type == 4)
        {
            return i + columns;
        }
        if (type == 8)
        {
            return i - 1;
        }
        if (type == 2)
        {
            return i + 1;
        }
        else
        {
            return -1;
        }
    }

    public final byte directionCost(int type)
    {
        if (guardKey0 != Guard.keys[0])
        {
            return 0;
        }
        // Vertical steps cost 5 and horizontal steps cost 10. Any other value gives 0.
        if (type == 1 || type == 4)
        {
            return 5;
        }
        if (type == 8 || type == 2)
        {
            return 10;
        } else
        {
            return 0;
        }
    }

    public final void recalcCell(int i)
    {
        if (guardKey2 != Guard.keys[2])
        {
            return;
        }
        cellFlags[i] = 0;
        cellRotations[i] = -1;
        int linked = 0;
        if (linkIds[i] != -1)
        {
            linked = 0 + linkNeighbors(i);
        }
        // dirs is shared scratch state for the four extendWire calls. Element 0 starts from the
        // link count.
        int dirs[] = {
            linked, -2
        };
        // Try all four directions, starting from a rotating offset.
        for (int j = 0; j < 4; j++)
        {
            // carry is a field, so the starting direction advances across calls, not only within
            // this loop.
            extendWire(dirBits[carry], i, dirs);
            if (++carry == 4)
            {
                carry = 0;
            }
        }

        // 0x10 marks a cell that found no connection. cellRotations is always refreshed from the
        // final flags.
        if (cellFlags[i] == 0)
        {
            cellFlags[i] = 0x10;
        }
        cellRotations[i] = openDirections(cellFlags[i]);
    }

}
