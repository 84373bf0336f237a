/*
 * Plays whole runs through Play and checks how they end: the report after theme 0's first level is
 * solved, the score, rank and theme unlock stored from it, the failure messages that stop a run
 * and set it back to its start, the clock across hideNotify and showNotify, and the menu shown
 * once the last of the levels is done. Each test begins from Play.reset, and the board's mode is
 * read as 4 for timed play and 5 for the report.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class RunTest {

    GameScreen s;

    @Before
    public void setUp() throws Exception {
        s = Play.reset();
    }

    @Test
    public void aRunDeliversFiveProductsAndShowsTheReport() {
        Board b = Play.solve();
        Play.run();
        assertEquals(5, b.mode);
        assertEquals(5, b.productsDelivered);
        int score = Play.num(b, "finalScore");
        assertEquals(score, GameScreen.getLevelScore(0, 0));
        Image image = Image.createImage(176, 220);
        s.paint(image.getGraphics());
        // Counts pure white pixels in the whole painted frame; more than 50 is taken as the
        // report's text being drawn.
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        int lit = 0;
        for (int i = 0; i < rgb.length; i++) {
            lit += (rgb[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        assertTrue("the report's text is drawn", lit > 50);
        // The first key 5 moves the report to its text starting with text 106; the second leaves
        // the board for the level menu.
        Play.press(Canvas.KEY_NUM5);
        assertTrue(((String) Play.get(b, "reportText")).startsWith(GameScreen.texts[106]));
        Play.press(Canvas.KEY_NUM5);
        assertNull(Play.get(s, "board"));
        assertSame(GameScreen.levelMenu, s.currentMenu);
        // The selection moves to level index 1, or to item 0 when the menu has a single item.
        assertEquals(Math.min(1, s.currentMenu.items.length - 1), s.currentMenu.selected);
        assertEquals(GameScreen.formatText(9, new String[]{"1", Board.formatNumber(score)}), s.currentMenu.items[0]);
    }

    @Test
    public void aProductReachingTheExitUnfinishedFailsTheRun() {
        Board b = Play.level(0, 0);
        ((byte[]) Play.get(b, "itemsLeft"))[0] = 5;
        for (int x = 4; x <= 8; x++) {
            Play.use(x, 4);
        }
        Play.run();
        assertEquals(4, b.mode);
        assertEquals(1, Play.num(b, "failureId"));
        assertEquals(GameScreen.texts[85], String.join(" ", (String[]) Play.get(b, "messageLines")));
        Play.closeMessage();
        assertEquals(0, b.actionMode);
        assertEquals(0, b.products.size());
        // Closing the message clears the products and sets five to spawn again, while the stored
        // score stays 0 and the laid belts remain.
        assertEquals(5, b.productsToSpawn);
        assertEquals(0, GameScreen.getLevelScore(0, 0));
        assertEquals("the belts stay", 10, b.cellFlags[Play.cell(6, 4)]);
    }

    @Test
    public void theReportStoresARecordARankUpAndATheme() {
        // Levels 1 to 9 sum to 8 × 1100 + 1099 = 9899; adding level 0's result gives the total,
        // which reaches rank 1.
        for (int l = 1; l < 9; l++) {
            GameScreen.setLevelScore(0, l, 1100);
        }
        GameScreen.setLevelScore(0, 9, 1099);
        Board b = Play.solve();
        Play.run();
        int total = GameScreen.totalScore();
        assertEquals(9899 + Play.num(b, "finalScore"), total);
        assertEquals(1, Play.num(b, "newRank"));
        Play.press(Canvas.KEY_NUM5);
        assertEquals(GameScreen.texts[106] + "\n" + GameScreen.texts[107] + ": $" + Board.formatNumber(total) + "\n\n"
                + GameScreen.formatText(142, new String[]{GameScreen.texts[144]}) + "\n\n"
                + GameScreen.texts[108] + "\n\n" + GameScreen.texts[79], Play.get(b, "reportText"));
        // With every level of theme 0 now scored, leaving the report goes to the theme menu with
        // theme 1 selected and open.
        Play.press(Canvas.KEY_NUM5);
        assertSame(GameScreen.themeMenu, s.currentMenu);
        assertEquals(1, s.currentMenu.selected);
        assertEquals("theme 1 is open", GameScreen.texts[6], s.currentMenu.items[1]);
    }

    @Test
    public void pauseAndResumeKeepTheClock() throws Exception {
        Board b = Play.level(0, 0);
        Play.tick(1);
        // timeLeft must not change while the screen is hidden; after showNotify less than 200 ms
        // of the 400 ms pause may be lost.
        long before = (Long) Play.get(b, "timeLeft");
        s.hideNotify();
        Thread.sleep(400);
        Play.tick(1);
        assertEquals("frozen", before, Play.get(b, "timeLeft"));
        s.showNotify();
        Play.tick(1);
        long after = (Long) Play.get(b, "timeLeft");
        assertTrue("lost " + (before - after) + " ms", before - after < 200);
    }

    /** Runs the level until it stops: the message, its product under the cursor, then the reset run. */
    static void fails(Board b, String message, int x, int y) {
        // The cursor cell is packed as x × 100 + y so one assertion checks both, for example (3,
        // 4) as 304; after closing, the failure id is back to -1 and the run is ready to start
        // again.
        Play.run();
        assertEquals(4, b.mode);
        assertEquals(message, String.join(" ", (String[]) Play.get(b, "messageLines")));
        assertEquals("the cursor is on the product", x * 100 + y, b.cursorCellX * 100 + b.cursorCellY);
        Play.closeMessage();
        assertEquals(0, b.actionMode);
        assertEquals(-1, Play.num(b, "failureId"));
        assertEquals(0, b.products.size());
        assertEquals(5, b.productsToSpawn);
    }

    /** Messages 84, 86, 88 (theme 0's pair is a jump pad pair) and 87 (chain 0 is the red gate). */
    @Test
    public void failedRunsNameTheCauseAndStartAgain() throws Exception {
        // The pair's name (text 95) fills messages 86 and 88.
        String pair = GameScreen.texts[95];
        // 84: theme 0 level 0 with its machine but not the belt before it
        Board b = Play.level(0, 0);
        Play.keys("1 6,4 F");
        fails(b, GameScreen.texts[84], 3, 4);

        Play.reset();
        // 86: theme 0 level 5 with the pair laid backwards: the flow meets its far end first
        b = Play.level(0, 5);
        Play.keys("2 5,4 F 1 10,4 F +++ F < F");
        fails(b, GameScreen.formatText(86, new String[]{pair}), 8, 4);

        Play.reset();
        // 88: a belt below the pair feeds it, but the products come from the left
        b = Play.level(0, 5);
        Play.keys("2 5,4 F 0 8,5 F 1 8,4 F + F > F");
        // state[0] of the pair's near end is 4 when a belt below feeds it.
        assertEquals("the pair is fed from below", 4, ((Cache) Board.pairNearEnds.elementAt(0)).state[0]);
        fails(b, GameScreen.formatText(88, new String[]{pair}), 8, 4);

        Play.reset();
        // 87: theme 0 level 6 solved, with a gate that asks for two gems where the level has one
        b = Play.level(0, 6);
        AllLevelsTest.build(0, 6);
        ((Cache) Board.chains.elementAt(0)).state[2] = 2;
        fails(b, GameScreen.formatText(87, new String[]{GameScreen.texts[89]}), 8, 7);
    }

    /** The result that fills the last of the 30 levels leads to texts[150], a menu with no way back. */
    @Test
    public void allJobsDone() {
        // Every level scores 1 except theme 0's first (t + l is 0 only there), so solving it fills
        // the last open level.
        for (int t = 0; t < GameScreen.THEMES; t++) {
            for (int l = 0; l < GameScreen.LEVELS; l++) {
                GameScreen.setLevelScore(t, l, t + l > 0 ? 1 : 0);
            }
        }
        Board b = Play.solve();
        Play.run();
        assertEquals(5, b.mode);
        Play.press(Canvas.KEY_NUM5);
        Play.press(Canvas.KEY_NUM5);
        assertNull(Play.get(s, "board"));
        assertEquals(GameScreen.texts[150], s.currentMenu.title);
        assertNull(s.currentMenu.parent);
        // The text 150 menu has no parent, so the right soft key keeps it; key 5 goes on to the
        // main menu.
        Play.press(Play.RIGHT_SOFT);
        assertEquals(GameScreen.texts[150], s.currentMenu.title);
        Play.press(Canvas.KEY_NUM5);
        assertSame(GameScreen.mainMenu, s.currentMenu);
    }
}
