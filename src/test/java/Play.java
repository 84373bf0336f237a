import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet once per JVM in MicroEmulator without a window, stops the screen's loop and
 * drives it by hand: keys, ticks, and the Board's fields read through reflection.
 */
final class Play {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameScreen screen;
    static MIDlet midlet;
    static Menu first;

    static GameScreen start() throws Exception {
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            for (int i = 0; i < 400 && screen == null; i++) {
                midlet = MIDletBridge.getCurrentMIDlet();
                Displayable d = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
                if (d instanceof GameScreen) {
                    screen = (GameScreen) d;
                } else {
                    Thread.sleep(25);
                }
            }
            screen.stop();
            ((Thread) get(screen, "thread")).join(2000);
            first = screen.currentMenu;
        }
        return screen;
    }

    /** Back to the main menu with no board and no scores. */
    static GameScreen reset() throws Exception {
        start();
        if (get(screen, "board") != null) {
            press(RIGHT_SOFT);
        }
        GameScreen.clearKeys();
        for (int t = 0; t < GameScreen.THEMES; t++) {
            for (int l = 0; l < GameScreen.LEVELS; l++) {
                GameScreen.setLevelScore(t, l, 0);
            }
        }
        screen.showMenu(GameScreen.mainMenu, true);
        return screen;
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            screen.tick();
        }
    }

    /** A tap: the key goes down, one frame runs, the key comes up. */
    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        screen.tick();
        screen.keyReleased(keyCode);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static int keyCodeFor(int action) {
        return screen.getKeyCode(action);
    }

    /** From the main menu: Play, the theme, the level (the board's first frame has not run). */
    static Board choose(int theme, int level) {
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM2, 5);
        press(Canvas.KEY_NUM8, theme);
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM2, 12);
        press(Canvas.KEY_NUM8, level);
        press(Canvas.KEY_NUM5);
        return Board.instance;
    }

    /** Chooses the level and plays it up to the timed play (mode 4). */
    static Board level(int theme, int level) {
        choose(theme, level);
        return ready();
    }

    /** Plays the intro, the fly-over and their messages up to the timed play (mode 4). */
    static Board ready() {
        Board b = Board.instance;
        for (int i = 0; i < 600 && (b.mode != 4 || (Boolean) get(b, "messageOpen")); i++) {
            if ((Boolean) get(b, "messageOpen")) {
                press(LEFT_SOFT);
            } else {
                screen.tick();
            }
        }
        return b;
    }

    /** Turns the pages of an open message until it closes. */
    static void closeMessage() {
        for (int i = 0; i < 60 && ((Boolean) get(Board.instance, "messageOpen") || (Boolean) get(Board.instance, "messagePending")); i++) {
            press(LEFT_SOFT);
        }
    }

    /** Moves the cursor with the keys 4/6/2/8 to the cell (x, y). */
    static void moveTo(int x, int y) {
        Board b = Board.instance;
        for (int i = 0; i < 20 && b.cursorCellX != x; i++) {
            press(b.cursorCellX < x ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
        }
        for (int i = 0; i < 20 && b.cursorCellY != y; i++) {
            press(b.cursorCellY < y ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
        }
    }

    /** Uses the current tool at (x, y) and closes any message it opens. */
    static void use(int x, int y) {
        moveTo(x, y);
        press(Canvas.KEY_NUM5);
        screen.tick();
        closeMessage();
    }

    /**
     * Plays keys written as in AllLevelsTest.SOLUTIONS: a digit is the strip tab (keys 1/3), "x,y"
     * the cursor cell, "+" the next item (key 9), "F" fire (then any message is closed), "^ > v <"
     * one arrow key.
     */
    static void keys(String keys) {
        Board b = Board.instance;
        String[] steps = keys.split(" ");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            char c = step.charAt(0);
            int comma = step.indexOf(',');
            if (comma > 0) {
                moveTo(Integer.parseInt(step.substring(0, comma)), Integer.parseInt(step.substring(comma + 1)));
            } else if (Character.isDigit(c)) {
                for (int k = 0; k < 20 && num(b, "selectedTab") != c - '0'; k++) {
                    press(num(b, "selectedTab") < c - '0' ? Canvas.KEY_NUM3 : Canvas.KEY_NUM1);
                }
            } else if (c == '+') {
                press(Canvas.KEY_NUM9, step.length());
            } else if (c == 'F') {
                press(Canvas.KEY_NUM5);
                screen.tick();
                closeMessage();
            } else {
                press(new int[]{Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM4}["^>v<".indexOf(c)]);
            }
        }
    }

    /** The solution of level 0 of theme 0: a belt at (4,4), the machine at (6,4). */
    static Board solve() {
        Board b = level(0, 0);
        use(4, 4);
        press(Canvas.KEY_NUM0);
        use(6, 4);
        return b;
    }

    /** Starts the run and plays frames until the report (mode 5) or a failure message. */
    static Board run() {
        Board b = Board.instance;
        for (int i = 0; i < 20 && num(b, "softKeyDelay") > 0; i++) {
            screen.tick();
        }
        press(LEFT_SOFT);
        for (int i = 0; i < 2000 && b.mode != 5 && !(Boolean) get(b, "messageOpen"); i++) {
            screen.tick();
        }
        return b;
    }

    /** Plays frames until the condition holds (at most 400). */
    static boolean until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            screen.tick();
        }
        return condition.getAsBoolean();
    }

    static int cell(int x, int y) {
        return y * Board.instance.columns + x;
    }

    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object o, String name, Class[] types, Object[] args) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(o, args);
    }

    private static Field field(Object o, String name) {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
