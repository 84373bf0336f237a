/*
 * Runs the game on one full-screen canvas. A thread calls tick and then repaints about every 66
 * ms; tick drives the Board while one is open, or otherwise moves through the Menu tree, whose
 * level choice builds a Board. Key events arrive on the platform's event thread and are folded
 * into static bit masks, which tick, Board and the menus read and consume. Texts, fonts, resources
 * and the scores record sit in static fields, so other classes reach them through static calls.
 * The constructor must run first, because it loads the texts and scores that the menus are built
 * from. Scores and the two options are written back when a level score or an option changes and
 * when a won level closes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: the loop that updates and paints the board or the menu, the keys, the
 * texts, the resources and the saved scores.
 */
public final class GameScreen extends Canvas implements Runnable {

    /**
     * THEMES and LEVELS size the score table and bound the level-file scan; the theme menu's
     * action array in the constructor holds exactly three entries.
     */
    public static final int THEMES = 3, LEVELS = 10;
    /**
     * Key-mask bit for the back soft key; maskFor gives it to whichever soft key swapSoftKeys
     * currently makes the back key.
     */
    private static final int BACK_KEY = 8192;
    /**
     * Action codes stored in Menu.actions and dispatched by choose; MAIN has no case of its own,
     * so it falls to the default branch that returns to the main menu.
     */
    private static final int PLAY = 0, OPTIONS = 1, EXIT = 2, THEME = 3, LEVEL = 4, HINTS = 5, SWAP = 6, MAIN = 7;

    public static String[] texts;
    /**
     * Line height per font number, indexed like fonts and fontColors; the constructor fills 3 to
     * 6, and font() fills any other index on first use.
     */
    public static int[] lineHeights = new int[7];
    private static Font[] fonts = new Font[7];
    /**
     * Text colour per font number as 0xRRGGBB; font 4, used for all menu text, is white on the
     * dark menu background.
     */
    private static final int[] fontColors = {0, 0, 0, 0x000000, 0xFFFFFF, 0xFFFFFF, 0xFFFF00};

    /**
     * tick treats state 40 together with pendingWin as a finished level and then sets state back
     * to 0.
     */
    public static int frameCounter, state;
    /**
     * hintsEnabled starts true and is overwritten by loadScores when a saved record exists.
     */
    public static boolean tutorialSeen, bonusSeen, hintSeen, hintsEnabled = true, swapSoftKeys;
    public static boolean pendingWin, scoreUploaded;
    public static long totalPlayTime;
    /**
     * Read by isFlagSet: bit n stands for flag n.
     */
    private static int flags;
    /**
     * Score per theme and level; 0 means not done, which countLevelsDone, theme unlocking and the
     * level labels rely on.
     */
    private static int[][] levelScores = new int[THEMES][LEVELS];

    public static Menu mainMenu, themeMenu, levelMenu, optionsMenu;
    public Menu currentMenu;
    public int themeIndex;

    /**
     * keysDown holds keys currently held, keysPressed holds presses not yet consumed, keysSeen
     * holds presses during the current tick (so a tap released before the tick still counts as
     * down), and repeatPressed marks new presses for inRepeatDelay.
     */
    private static int keysDown, keysPressed, keysSeen, repeatPressed, repeatTimer;

    /**
     * Parallel arrays read from resources.txt, filled by loadIndex on the first lookup by id or
     * name hash.
     */
    private static String[] resourceNames;
    private static int[] resourceIds;

    private final GameMIDlet midlet;
    private Board board;
    private Thread thread;
    /**
     * Written from lifecycle calls and read by the loop thread, so it is volatile to make a stop
     * visible to the loop.
     */
    private volatile boolean running;

    public GameScreen(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Fonts 3 to 6 are set up first so that lineHeights is ready before any menu is laid out.
        for (int font = 3; font <= 6; font++) {
            loadGlyphs(font);
        }
        // Each line of texts.txt becomes one entry, and entries are addressed by position, so
        // inserting a line shifts every texts[n] after it.
        texts = splitLines(new String(getResourceByName("texts.txt")));
        loadScores();
        // The theme and options menus get empty label arrays of the right length; showMenu refills
        // their labels every time any menu is shown, so they follow progress and options.
        mainMenu = createMenu(new String[]{texts[1], texts[2], texts[3]}, texts[0], new int[]{PLAY, OPTIONS, EXIT}, null);
        themeMenu = createMenu(new String[THEMES], texts[4], new int[]{THEME, THEME, THEME}, mainMenu);
        // Starts empty; showMenu rebuilds the level items from the level files present for the
        // current theme.
        levelMenu = createMenu(new String[0], texts[19], new int[0], themeMenu);
        optionsMenu = createMenu(new String[2], texts[2], new int[]{HINTS, SWAP}, mainMenu);
        showMenu(mainMenu, false);
    }

    public void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        running = false;
    }

    /**
     * Fixed-rate loop of about 15 frames a second: the time taken by tick and painting is
     * subtracted from a 66 ms frame, so a 50 ms frame sleeps 16 ms and a 70 ms frame still sleeps
     * 1 ms. An interrupt ends the thread.
     */
    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            tick();
            repaint();
            // serviceRepaints waits until the pending paint has run, so each tick's state is drawn
            // before the next tick changes it.
            serviceRepaints();
            long rest = 66 - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void tick() {
        frameCounter++;
        if (board != null) {
            // The back key during play drops the board and returns to the level list.
            if (consumePressed(BACK_KEY)) {
                board = null;
                showMenu(levelMenu, false);
            } else {
                board.update();
                // A won level is signalled by Board through state 40 with pendingWin; the board is
                // dropped, state is reset and the record is written, so paint shows currentMenu
                // again on the next frame.
                if (state == 40 && pendingWin) {
                    board = null;
                    state = 0;
                    saveScores();
                }
            }
        } else {
            updateMenu();
        }
        // keysSeen covers only one tick, so it is cleared after the board or the menu has read it.
        keysSeen = 0;
    }

    protected void paint(Graphics g) {
        if (board != null) {
            board.paint(g);
            return;
        }
        // Draws the title, then the visible window of items starting at menu.top, each row
        // lineHeights[4] + 6 tall from y = 36. With a line height of 14, rows are 20 px apart and
        // the third visible row is at y 76.
        Menu menu = currentMenu;
        g.setColor(0x102040);
        g.fillRect(0, 0, getWidth(), getHeight());
        drawText(4, g, menu.title, getWidth() / 2, 8, Graphics.TOP | Graphics.HCENTER);
        int lineHeight = lineHeights[4] + 6;
        for (int i = menu.top; i < menu.items.length && i < menu.top + visibleItems(); i++) {
            int y = 36 + (i - menu.top) * lineHeight;
            if (i == menu.selected) {
                g.setColor(0x3060A0);
                g.fillRect(8, y - 2, getWidth() - 16, lineHeight - 2);
            }
            drawText(4, g, menu.items[i], getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        // Draws the select label on one soft key; the back label texts[15] goes on the other soft
        // key only when this menu has a parent to return to.
        paintSoftKeys(g, 1);
        if (menu.parent != null) {
            drawText(4, g, texts[15], swapSoftKeys ? 2 : getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | (swapSoftKeys ? Graphics.LEFT : Graphics.RIGHT));
        }
    }

    /**
     * While a level is open, losing the screen passes pause flag 2 to Board, and showNotify clears
     * that same flag.
     */
    protected void hideNotify() {
        if (board != null) {
            Board.setPauseFlag(2);
        }
    }

    protected void showNotify() {
        if (board != null) {
            Board.clearPauseFlag(2);
        }
    }

    // ---- menus ----

    public static Menu createMenu(String[] items, String title, int[] actions, Menu parent) {
        // Null items build a one-item menu labelled texts[0], whose MAIN action leads back to the
        // main menu through choose's default branch.
        if (items == null) {
            items = new String[]{texts[0]};
            actions = new int[]{MAIN};
        }
        return new Menu(title, items, actions, parent);
    }

    /**
     * Refreshes every progress- and option-dependent label, then makes the given menu current. For
     * the level menu it counts level_t<theme>_<n>.dat resources from n = 0 up to the first missing
     * one, at most LEVELS. Each level is labelled with texts[8] and its number, or, once scored,
     * with texts[9], its number and its formatted score.
     */
    public void showMenu(Menu menu, boolean fromTop) {
        if (menu == levelMenu) {
            int count = 0;
            while (count < LEVELS && getResourceByName("level_t" + themeIndex + "_" + count + ".dat") != null) {
                count++;
            }
            levelMenu.items = new String[count];
            levelMenu.actions = new int[count];
            // Theme names sit at texts[5] to texts[7], indexed by theme.
            levelMenu.title = texts[5 + themeIndex];
            for (int i = 0; i < count; i++) {
                String number = String.valueOf(i + 1);
                levelMenu.items[i] = getLevelScore(themeIndex, i) == 0 ? formatText(8, new String[]{number})
                        : formatText(9, new String[]{number, Board.formatNumber(getLevelScore(themeIndex, i))});
                levelMenu.actions[i] = LEVEL;
            }
        }
        for (int t = 0; t < THEMES; t++) {
            // A locked theme shows its name inside texts[10]; theme 0 is always open, and each
            // later theme opens once every level of the theme before it has a score.
            themeMenu.items[t] = isThemeOpen(t) ? texts[5 + t] : formatText(10, new String[]{texts[5 + t]});
        }
        // Each option label inserts texts[13] or texts[14] for that option's on or off state.
        optionsMenu.items[0] = formatText(11, new String[]{texts[hintsEnabled ? 13 : 14]});
        optionsMenu.items[1] = formatText(12, new String[]{texts[swapSoftKeys ? 13 : 14]});
        // fromTop resets the selection and scroll; false keeps the old position, so going back to
        // a list lands on the item that was left.
        if (fromTop) {
            menu.selected = 0;
            menu.top = 0;
        }
        currentMenu = menu;
        // Re-clamps the scroll window, because the item count may have changed.
        updateVisibleRange();
    }

    /**
     * Rows that fit below the header: a height of 220 and a line height of 14 give (220 - 60) / 20
     * = 8 rows.
     */
    private int visibleItems() {
        return (getHeight() - 60) / (lineHeights[4] + 6);
    }

    /**
     * Scrolls just enough to keep the selection visible. With 8 rows, top 0 and selected 9, the
     * selection is past the window, so top becomes 9 - 8 + 1 = 2.
     */
    public void updateVisibleRange() {
        Menu menu = currentMenu;
        if (menu.selected < menu.top) {
            menu.top = menu.selected;
        }
        if (menu.selected >= menu.top + visibleItems()) {
            menu.top = menu.selected - visibleItems() + 1;
        }
    }

    private static boolean isThemeOpen(int theme) {
        return theme == 0 || isThemeComplete(theme - 1);
    }

    /**
     * Up and down move the selection without wrapping. Back goes to the parent when there is one;
     * otherwise fire (mask 16) or the select soft key (4096) runs the selected action. Clearing
     * all keys at the end keeps presses from one tick out of the next.
     */
    private void updateMenu() {
        Menu menu = currentMenu;
        if (consumePressed(1) && menu.selected > 0) {
            menu.selected--;
        }
        if (consumePressed(2) && menu.selected < menu.items.length - 1) {
            menu.selected++;
        }
        updateVisibleRange();
        if (consumePressed(BACK_KEY) && menu.parent != null) {
            showMenu(menu.parent, false);
        } else if (consumePressed(16 | 4096) && menu.items.length > 0) {
            choose(menu.actions[menu.selected], menu.selected);
        }
        clearKeys();
    }

    /**
     * item is the selected index; THEME uses it as a theme number and LEVEL as a level number.
     */
    private void choose(int action, int item) {
        switch (action) {
            case PLAY:
                showMenu(themeMenu, false);
                break;
            case OPTIONS:
                showMenu(optionsMenu, true);
                break;
            case EXIT:
                // Clearing running ends the loop after this tick; midlet.exit then runs
                // destroyApp, which clears it through stop as well.
                running = false;
                midlet.exit();
                break;
            case THEME:
                if (isThemeOpen(item)) {
                    // Choosing a different theme moves the level selection back to the first
                    // level; re-entering the same theme keeps it.
                    if (themeIndex != item) {
                        levelMenu.selected = 0;
                    }
                    themeIndex = item;
                    showMenu(levelMenu, false);
                }
                break;
            case LEVEL:
                // Clears the keys so that the press that picked the level is not read again by the
                // new Board.
                clearKeys();
                board = new Board(this, themeIndex, item);
                break;
            case HINTS:
                hintsEnabled = !hintsEnabled;
                // The options are stored in the scores record, so each toggle is saved at once,
                // and showMenu then relabels them.
                saveScores();
                showMenu(optionsMenu, false);
                break;
            case SWAP:
                swapSoftKeys = !swapSoftKeys;
                saveScores();
                showMenu(optionsMenu, false);
                break;
            default:
                showMenu(mainMenu, true);
                break;
        }
    }

    // ---- keys ----

    protected void keyPressed(int keyCode) {
        // Runs on the event thread and sets the key's bit in all four masks; a key mapped to 0
        // changes nothing.
        int mask = maskFor(keyCode);
        keysDown |= mask;
        keysPressed |= mask;
        keysSeen |= mask;
        repeatPressed |= mask;
    }

    protected void keyReleased(int keyCode) {
        // Only keysDown is cleared on release; the press stays in keysPressed and keysSeen until
        // it is consumed or the tick ends.
        keysDown &= ~maskFor(keyCode);
    }

    /**
     * Maps a key code to one bit: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 to 2048 for keys 1,
     * 3, 7, 9, star, pound and 0, and 4096 or BACK_KEY for codes -6 and -7, swapped by
     * swapSoftKeys. Number keys are matched before getGameAction, so 2, 4, 5, 6 and 8 keep fixed
     * meanings.
     */
    private int maskFor(int keyCode) {
        switch (keyCode) {
            case -6:
                return swapSoftKeys ? BACK_KEY : 4096;
            case -7:
                return swapSoftKeys ? 4096 : BACK_KEY;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM9:
                return 256;
            case KEY_STAR:
                return 512;
            case KEY_POUND:
                return 1024;
            case KEY_NUM0:
                return 2048;
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 4;
            case KEY_NUM6:
                return 8;
            case KEY_NUM5:
                return 16;
        }
        // getGameAction throws IllegalArgumentException for codes it does not accept, and such
        // keys map to 0.
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 4;
                case RIGHT:
                    return 8;
                case FIRE:
                    return 16;
            }
        } catch (IllegalArgumentException e) {
            // a key without a game action
        }
        return 0;
    }

    /**
     * Tests and clears the given bits, so each press is acted on once; a mask with several bits
     * returns true if any of them was pressed, and it clears all of them.
     */
    public static boolean consumePressed(int mask) {
        boolean pressed = (keysPressed & mask) != 0;
        keysPressed &= ~mask;
        return pressed;
    }

    /**
     * Drops every pending press and reports whether there was any.
     */
    public static boolean consumeAnyPressed() {
        boolean pressed = keysPressed != 0;
        keysPressed = 0;
        return pressed;
    }

    /**
     * True while a key is held or was pressed during this tick, so a tap shorter than a tick still
     * registers.
     */
    public static boolean keyDownPending(int mask) {
        return ((keysDown | keysSeen) & mask) != 0;
    }

    /**
     * The key-repeat delay of the direction keys: false on the tick a direction key is pressed,
     * then true for a few ticks while it is held, then false every other tick.
     */
    public static boolean inRepeatDelay(boolean reset) {
        // Bits 15 are the four direction bits; releasing all of them, or a reset, ends the delay.
        if (reset || ((keysDown | keysSeen) & 15) == 0) {
            repeatTimer = 0;
            return false;
        }
        // For a held key: tick 1 returns false and sets the timer to 4, ticks 2 to 5 return true
        // while it counts down, tick 6 returns false with the timer at 1, tick 7 returns true,
        // tick 8 returns false, and so on.
        if ((repeatPressed & 15) != 0) {
            repeatPressed &= ~15;
            repeatTimer = 4;
            return false;
        }
        if (repeatTimer > 0) {
            repeatTimer--;
            return true;
        }
        repeatTimer = 1;
        return false;
    }

    /**
     * Drops every held, pending and new-press bit; repeatTimer is left as it is.
     */
    public static void clearKeys() {
        keysDown = 0;
        keysPressed = 0;
        keysSeen = 0;
        repeatPressed = 0;
    }

    // ---- texts ----

    private static String[] splitLines(String all) {
        // Splits on '\n', drops '\r' and turns a backslash followed by n into a newline. Because
        // the loop runs while start <= length, the text "a\n" yields "a" and "", and an empty
        // string yields one empty entry.
        Vector lines = new Vector();
        int start = 0;
        while (start <= all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < line.length(); i++) {
                if (line.charAt(i) == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                    text.append('\n');
                    i++;
                } else if (line.charAt(i) != '\r') {
                    text.append(line.charAt(i));
                }
            }
            lines.addElement(text.toString());
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void loadGlyphs(int font) {
        // Every font number gets the small system font, bold for 6 and plain for the rest, so only
        // fontColors tells fonts 3, 4 and 5 apart.
        fonts[font] = Font.getFont(Font.FACE_SYSTEM, font == 6 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeights[font] = fonts[font].getHeight();
    }

    private static Font font(int font) {
        if (fonts[font] == null) {
            loadGlyphs(font);
        }
        return fonts[font];
    }

    public static void drawText(int font, Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font(font));
        g.setColor(fontColors[font]);
        // MIDP drawString rejects VCENTER, so it is turned into TOP with y moved up by half a
        // line.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= lineHeights[font] / 2;
        }
        g.drawString(text, x, y, anchor);
    }

    public static String[] wrapText(int textId, int width, int font) {
        return wrapLines(texts[textId], width, font);
    }

    /**
     * Each paragraph (an embedded newline starts a new one) is broken at the last space that keeps
     * the head within width pixels. When no such space exists, splitting stops and the rest stays
     * as one line wider than width.
     */
    public static String[] wrapLines(String text, int width, int font) {
        Font f = font(font);
        Vector lines = new Vector();
        String[] paragraphs = splitLines(text);
        for (int p = 0; p < paragraphs.length; p++) {
            String rest = paragraphs[p];
            while (f.stringWidth(rest) > width) {
                int cut = rest.lastIndexOf(' ');
                while (cut > 0 && f.stringWidth(rest.substring(0, cut)) > width) {
                    cut = rest.lastIndexOf(' ', cut - 1);
                }
                if (cut <= 0) {
                    break;
                }
                lines.addElement(rest.substring(0, cut));
                rest = rest.substring(cut + 1);
            }
            lines.addElement(rest);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Replaces each "%U" in turn with the next argument; markers left after the arguments run out
     * stay as written, and extra arguments are ignored.
     */
    public static String replaceArgs(String text, String[] args) {
        StringBuffer result = new StringBuffer();
        int arg = 0;
        int start = 0;
        int at;
        while ((at = text.indexOf("%U", start)) >= 0 && arg < args.length) {
            result.append(text.substring(start, at)).append(args[arg++]);
            start = at + 2;
        }
        return result.append(text.substring(start)).toString();
    }

    public static String formatText(int textId, String[] args) {
        return replaceArgs(texts[textId], args);
    }

    /** Draws the label texts[15 + n] (0 back, 1 select, 2 next) on the soft key that gives 4096. */
    public static void paintSoftKeys(Graphics g, int n) {
        // Positions are fixed for a 176 by 220 screen instead of using getWidth and getHeight:
        // right edge 174 when swapped, left edge 2 otherwise, bottom 218.
        if (swapSoftKeys) {
            drawText(4, g, texts[15 + n], 174, 218, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            drawText(4, g, texts[15 + n], 2, 218, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    // ---- resources ----

    public static byte[] getResourceByName(String name) {
        try {
            InputStream in = GameScreen.class.getResourceAsStream("/" + name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** Reads resources.txt, the index of resource ids and file names, one "id name" a line. */
    private static void loadIndex() {
        // A line is used only when its first space comes after a non-empty id; the name after that
        // space is trimmed, and a non-numeric id makes parseInt throw.
        String[] lines = splitLines(new String(getResourceByName("resources.txt")));
        Vector ids = new Vector();
        Vector names = new Vector();
        for (int i = 0; i < lines.length; i++) {
            int space = lines[i].indexOf(' ');
            if (space > 0) {
                ids.addElement(lines[i].substring(0, space));
                names.addElement(lines[i].substring(space + 1).trim());
            }
        }
        resourceNames = new String[names.size()];
        names.copyInto(resourceNames);
        resourceIds = new int[ids.size()];
        for (int i = 0; i < resourceIds.length; i++) {
            resourceIds[i] = Integer.parseInt((String) ids.elementAt(i));
        }
    }

    public static byte[] getResourceBytes(int id) {
        if (resourceNames == null) {
            loadIndex();
        }
        // Linear search; if ids repeat, the first match wins.
        for (int i = 0; i < resourceIds.length; i++) {
            if (resourceIds[i] == id) {
                return getResourceByName(resourceNames[i]);
            }
        }
        return null;
    }

    /**
     * Looks up an id by the String.hashCode of a resource name and returns -1 when none matches;
     * names that share a hash resolve to the first in the index.
     */
    public static int findResourceId(int nameHash) {
        if (resourceNames == null) {
            loadIndex();
        }
        for (int i = 0; i < resourceNames.length; i++) {
            if (resourceNames[i].hashCode() == nameHash) {
                return resourceIds[i];
            }
        }
        return -1;
    }

    /** Returns the PNG with its PLTE chunk replaced by the patch, a whole PLTE chunk. */
    public static byte[] patchBytes(byte[] png, byte[] patch) {
        // Chunks start after the 8-byte PNG signature, each made of a 4-byte big-endian length, a
        // 4-byte type, the data and a 4-byte CRC, hence 12 + length. A PLTE chunk at offset 33
        // with length 48 ends at 93, and the result is png.length - 60 + patch.length bytes.
        // Without a PLTE chunk the input array is returned as is.
        int at = 8;
        while (at + 8 <= png.length) {
            int length = ((png[at] & 255) << 24) | ((png[at + 1] & 255) << 16) | ((png[at + 2] & 255) << 8) | (png[at + 3] & 255);
            if (png[at + 4] == 'P' && png[at + 5] == 'L' && png[at + 6] == 'T' && png[at + 7] == 'E') {
                int end = at + 12 + length;
                byte[] result = new byte[png.length - (end - at) + patch.length];
                System.arraycopy(png, 0, result, 0, at);
                System.arraycopy(patch, 0, result, at, patch.length);
                System.arraycopy(png, end, result, at + patch.length, png.length - end);
                return result;
            }
            at += 12 + length;
        }
        return png;
    }

    // ---- scores and flags ----

    public static int getLevelScore(int theme, int level) {
        // theme and level must be below THEMES and LEVELS; only the array bounds check them.
        return levelScores[theme][level];
    }

    /**
     * Every score change rewrites the whole record at once.
     */
    public static void setLevelScore(int theme, int level, int score) {
        levelScores[theme][level] = score;
        saveScores();
    }

    public static int totalScore() {
        int total = 0;
        for (int t = 0; t < THEMES; t++) {
            for (int l = 0; l < LEVELS; l++) {
                total += levelScores[t][l];
            }
        }
        return total;
    }

    /**
     * Counts the thresholds in Board.rankScores that the score reaches, which assumes they are
     * ascending: a score at or above the first two but below the third gives rank 2.
     */
    public static int rankForScore(int score) {
        int rank = 0;
        while (rank < Board.rankScores.length && score >= Board.rankScores[rank]) {
            rank++;
        }
        return rank;
    }

    public static int countLevelsDone(int theme) {
        int count = 0;
        for (int l = 0; l < LEVELS; l++) {
            if (levelScores[theme][l] != 0) {
                count++;
            }
        }
        return count;
    }

    public static boolean isThemeComplete(int theme) {
        return countLevelsDone(theme) == LEVELS;
    }

    public static boolean allLevelsDone() {
        for (int t = 0; t < THEMES; t++) {
            if (!isThemeComplete(t)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isDemo() {
        return false;
    }

    public static boolean isFlagSet(int flag) {
        return (flags & (1 << flag)) != 0;
    }

    /**
     * Record layout, shared with saveScores: THEMES * LEVELS ints in theme-major order, a long
     * play time, then the hints, swap and uploaded booleans. Any failure is printed; values read
     * before the failure are kept, and the rest keep their defaults.
     */
    private static void loadScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("scores", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
                for (int t = 0; t < THEMES; t++) {
                    for (int l = 0; l < LEVELS; l++) {
                        levelScores[t][l] = in.readInt();
                    }
                }
                totalPlayTime = in.readLong();
                hintsEnabled = in.readBoolean();
                swapSoftKeys = in.readBoolean();
                scoreUploaded = in.readBoolean();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the whole record, adding it when the store is empty. RMS numbers records from 1, so
     * the first addRecord creates record 1, which setRecord and loadScores use.
     */
    private static void saveScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int t = 0; t < THEMES; t++) {
                for (int l = 0; l < LEVELS; l++) {
                    out.writeInt(levelScores[t][l]);
                }
            }
            out.writeLong(totalPlayTime);
            out.writeBoolean(hintsEnabled);
            out.writeBoolean(swapSoftKeys);
            out.writeBoolean(scoreUploaded);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("scores", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
