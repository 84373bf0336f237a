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
        assertEquals(5, b.cameraY);
        int score = Play.num(b, "bestTime");
        assertEquals(score, GameScreen.getCell(0, 0));
        Image image = Image.createImage(176, 220);
        s.paint(image.getGraphics());
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        int lit = 0;
        for (int i = 0; i < rgb.length; i++) {
            lit += (rgb[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        assertTrue("the report's text is drawn", lit > 50);
        Play.press(Canvas.KEY_NUM5);
        assertTrue(((String) Play.get(b, "messageText")).startsWith(GameScreen.texts[106]));
        Play.press(Canvas.KEY_NUM5);
        assertNull(Play.get(s, "board"));
        assertSame(GameScreen.cellMenu, s.currentMenu);
        assertEquals(Math.min(1, s.currentMenu.items.length - 1), s.currentMenu.selected);
        assertEquals(GameScreen.formatText(9, new String[]{"1", Board.formatNumber(score)}), s.currentMenu.items[0]);
    }

    @Test
    public void aProductReachingTheExitUnfinishedFailsTheRun() {
        Board b = Play.level(0, 0);
        ((byte[]) Play.get(b, "cellNumbers"))[0] = 5;
        for (int x = 4; x <= 8; x++) {
            Play.use(x, 4);
        }
        Play.run();
        assertEquals(4, b.mode);
        assertEquals(1, Play.num(b, "hudX"));
        assertEquals(GameScreen.texts[85], String.join(" ", (String[]) Play.get(b, "labels")));
        Play.closeMessage();
        assertEquals(0, b.actionMode);
        assertEquals(0, b.beltList.size());
        assertEquals(5, b.ammo);
        assertEquals(0, GameScreen.getCell(0, 0));
        assertEquals("the belts stay", 10, b.cellFlags[Play.cell(6, 4)]);
    }

    @Test
    public void theReportStoresARecordARankUpAndATheme() {
        for (int l = 1; l < 9; l++) {
            GameScreen.setCell(0, l, 1100);
        }
        GameScreen.setCell(0, 9, 1099);
        Board b = Play.solve();
        Play.run();
        int total = GameScreen.totalScore();
        assertEquals(9899 + Play.num(b, "bestTime"), total);
        assertEquals(1, Play.num(b, "recordDelta"));
        Play.press(Canvas.KEY_NUM5);
        assertEquals(GameScreen.texts[106] + "\n" + GameScreen.texts[107] + ": $" + Board.formatNumber(total) + "\n\n"
                + GameScreen.formatText(142, new String[]{GameScreen.texts[144]}) + "\n\n"
                + GameScreen.texts[108] + "\n\n" + GameScreen.texts[79], Play.get(b, "messageText"));
        Play.press(Canvas.KEY_NUM5);
        assertSame(GameScreen.boardMenu, s.currentMenu);
        assertEquals(1, s.currentMenu.selected);
        assertEquals("theme 1 is open", GameScreen.texts[6], s.currentMenu.items[1]);
    }

    @Test
    public void pauseAndResumeKeepTheClock() throws Exception {
        Board b = Play.level(0, 0);
        Play.tick(1);
        long before = (Long) Play.get(b, "lastTimestamp");
        s.hideNotify();
        Thread.sleep(400);
        Play.tick(1);
        assertEquals("frozen", before, Play.get(b, "lastTimestamp"));
        s.showNotify();
        Play.tick(1);
        long after = (Long) Play.get(b, "lastTimestamp");
        assertTrue("lost " + (before - after) + " ms", before - after < 200);
    }
}
