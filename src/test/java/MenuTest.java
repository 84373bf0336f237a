/*
 * Checks the game's menus through the shared Play harness, which keeps one screen per JVM; each
 * test begins from Play.reset, so the screen is back in the main menu with every level score
 * zeroed. Tests tap keys one at a time and read the screen's fields, some of them private through
 * reflection. They cover the main menu's texts and one drawn pixel, theme 1 being locked at zero
 * scores and open once each level of theme 0 scores 500, the path from theme to level to a new
 * board, and scores and settings surviving a new GameScreen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    GameScreen s;

    @Before
    public void setUp() throws Exception {
        s = Play.reset();
    }

    @Test
    public void startShowsTheMainMenu() {
        assertEquals(GameScreen.texts[0], Play.first.title);
        // The main menu holds texts 1 to 3 in order and, being the root, has no parent.
        assertArrayEquals(new String[]{GameScreen.texts[1], GameScreen.texts[2], GameScreen.texts[3]}, Play.first.items);
        assertNull(Play.first.parent);
        // The test paints a 176 by 220 image and reads the single pixel at (20, 36); the mask
        // drops the alpha byte that getRGB returns, so only the colour is compared.
        Image image = Image.createImage(176, 220);
        s.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 20, 36, 1, 1);
        assertEquals(0x3060A0, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void themeAndLevelChoiceWithALockedTheme() {
        Play.press(Canvas.KEY_NUM5);
        assertSame(GameScreen.themeMenu, s.currentMenu);
        // With no scores, item 1 is text 10 filled with theme 1's name (text 6) instead of the
        // bare name.
        assertEquals(GameScreen.formatText(10, new String[]{GameScreen.texts[6]}), s.currentMenu.items[1]);
        Play.press(Play.keyCodeFor(Canvas.DOWN));
        Play.press(Play.keyCodeFor(Canvas.FIRE));
        assertSame("theme 1 is locked", GameScreen.themeMenu, s.currentMenu);

        // Giving all of theme 0's levels a score of 500 is what the next check shows opens theme
        // 1; showMenu is needed so the items are built again from the new scores.
        for (int l = 0; l < GameScreen.LEVELS; l++) {
            GameScreen.setLevelScore(0, l, 500);
        }
        s.showMenu(GameScreen.themeMenu, false);
        assertEquals(GameScreen.texts[6], s.currentMenu.items[1]);
        Play.press(Canvas.KEY_NUM5);
        assertSame(GameScreen.levelMenu, s.currentMenu);
        assertEquals(1, s.themeIndex);

        // The right soft key goes back to the theme menu, key 2 moves up to theme 0 and key 5
        // opens its levels.
        Play.press(Play.RIGHT_SOFT);
        Play.press(Canvas.KEY_NUM2);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(0, s.themeIndex);
        assertEquals(GameScreen.texts[5], s.currentMenu.title);
        // Level numbers in the items are one-based: level index 0 shows as "1", with its score of
        // 500.
        assertEquals(GameScreen.formatText(9, new String[]{"1", "500"}), s.currentMenu.items[0]);
        Play.press(Canvas.KEY_NUM5);
        Board b = Board.instance;
        assertNotNull(Play.get(s, "board"));
        assertEquals(0, b.currentTheme);
        assertEquals(0, b.levelNumber);
    }

    @Test
    public void scoresAreKeptAfterARestart() throws Exception {
        // Stores a score and turns hints off, then chooses menu entries with the 8 and 5 keys; the
        // assertion shows that these taps leave swapSoftKeys on.
        GameScreen.setLevelScore(2, 7, 4321);
        GameScreen.hintsEnabled = false;
        Play.press(Canvas.KEY_NUM8);
        Play.press(Canvas.KEY_NUM5);
        Play.press(Canvas.KEY_NUM8);
        Play.press(Canvas.KEY_NUM5);
        assertTrue(GameScreen.swapSoftKeys);
        // Scores and both settings are wiped in memory so that only what the GameScreen
        // constructor loads from the record store can bring them back.
        Play.set(GameScreen.class, "levelScores", new int[GameScreen.THEMES][GameScreen.LEVELS]);
        GameScreen.swapSoftKeys = false;
        GameScreen.hintsEnabled = true;
        try {
            new GameScreen((GameMIDlet) Play.midlet);
            assertEquals(4321, GameScreen.getLevelScore(2, 7));
            assertTrue(GameScreen.swapSoftKeys);
            assertFalse(GameScreen.hintsEnabled);
        } finally {
            GameScreen.swapSoftKeys = false;
            GameScreen.hintsEnabled = true;
        }
    }
}
