/*
 * Plays every shipped level through the real menus from a recorded key solution, and checks that
 * each ends in the report with 5 products delivered. It then checks how the first product crosses
 * a pair on level 5 of each theme. Play drives keys and ticks on the game's shared static state,
 * so each test resets it first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The shipped levels' known-solvable record: each level played from its solution, key by key. */
public class AllLevelsTest {

    /** Theme by theme, level by level: the keys (see Play.keys) from the timed play to the run. */
    static final String[] SOLUTIONS = {
        "0 4,4 F 1 6,4 F",
        "0 4,3 F 5,3 F 5,4 F 5,5 F 6,5 F",
        "0 4,6 F 1 + 5,4 F 0 6,3 F 7,3 F",
        "1 + 6,5 F 0 4,6 F",
        "1 5,3 F 0 5,5 F 5,6 F 6,6 F 7,6 F",
        "2 5,4 F 1 8,4 F + F > F 0 11,4 F",
        "0 7,3 F 1 + 8,4 F",
        "0 4,3 F 5,3 F 6,3 F 1 + 5,5 F 0 4,7 F 2 5,3 F F 3 6,3 F",
        "0 4,3 F 1 6,3 F 0 10,3 F 2 + 9,5 F 3 5,6 F",
        "0 7,3 F 1 12,3 F 3 9,7 F 2 12,5 F ++ F < F 0 7,7 F 6,7 F 5,7 F 4,7 F",
        "0 8,4 F 1 5,4 F",
        "0 6,3 F 5,3 F 5,4 F 5,5 F 4,5 F",
        "0 7,6 F 1 + 6,4 F 0 5,3 F 4,3 F",
        "1 ++ 4,5 F 0 7,6 F",
        "1 6,3 F 0 6,5 F 6,6 F 5,6 F 4,6 F",
        "2 10,4 F 1 8,4 F +++ < F < F 0 4,4 F",
        "0 7,3 F 1 + 6,4 F",
        "0 7,3 F 6,3 F 5,3 F 1 + 6,5 F 0 7,7 F 2 6,3 F 3 5,3 F",
        "0 9,3 F 1 5,3 F 0 3,3 F 2 ++ 3,5 F 3 7,6 F",
        "0 8,3 F 1 3,3 F 3 5,7 F 2 3,5 F ++ F > F 0 8,7 F 9,7 F 10,7 F 11,7 F",
        "0 4,4 F 1 6,4 F",
        "0 4,5 F 5,5 F 5,4 F 5,3 F 6,3 F",
        "0 4,3 F 1 + 5,4 F 0 6,6 F 7,6 F",
        "1 ++ 3,5 F 0 6,6 F 7,6 F",
        "1 ++ 5,6 F 0 5,4 F 5,3 F 6,3 F 7,3 F",
        "2 5,4 F 1 8,4 F 11,4 F > F 0 12,4 F",
        "0 7,6 F 1 + 8,4 F",
        "0 4,7 F 5,7 F 6,7 F 1 + 5,4 F 0 4,3 F 2 5,7 F F 3 6,7 F",
        "0 4,6 F 1 6,6 F 0 10,6 F 2 9,3 F 3 5,3 F",
        "0 7,8 F 1 ++ 12,8 F 3 9,4 F 2 12,6 F 12,4 F < F 0 7,4 F 6,4 F 5,4 F 4,4 F",
    };

    /**
     * SOLUTIONS is indexed theme * LEVELS + level; theme 2, level 3 is entry 23.
     */
    static void build(int t, int n) {
        Play.keys(SOLUTIONS[t * GameScreen.LEVELS + n]);
    }

    /** Through the menus as a player goes: each report leads to the next level, then theme. */
    @Test
    public void everyShippedLevelIsSolvedByItsSolution() throws Exception {
        // Opens theme 0, level 0; after each report the presses below move on, so each loop pass
        // expects the next level in order and then the next theme.
        GameScreen s = Play.reset();
        Play.choose(0, 0);
        for (int t = 0; t < GameScreen.THEMES; t++) {
            for (int n = 0; n < GameScreen.LEVELS; n++) {
                String name = "level_t" + t + "_" + n;
                Board b = Board.instance;
                // Board.instance is the board now open; matching its theme and level to the loop
                // position shows that the menu path advanced correctly.
                assertEquals(name, t * GameScreen.LEVELS + n, b.currentTheme * GameScreen.LEVELS + b.levelNumber);
                Play.ready();
                build(t, n);
                Play.run();
                // mode 5 is the report that ends a level.
                assertEquals(name + " ends with the report", 5, b.mode);
                assertEquals(name + " delivers 5 products", 5, b.productsDelivered);
                // Up to three fire presses close the report and anything after it until the screen
                // drops its board; one more press on the theme or level menu then opens the next
                // entry.
                for (int i = 0; i < 3 && Play.get(s, "board") != null; i++) {
                    Play.press(Canvas.KEY_NUM5);
                }
                if (s.currentMenu == GameScreen.themeMenu) {
                    Play.press(Canvas.KEY_NUM5);
                }
                if (s.currentMenu == GameScreen.levelMenu) {
                    Play.press(Canvas.KEY_NUM5);
                }
            }
        }
    }

    /**
     * Compares cell positions only.
     */
    static boolean at(Cache c, Cache place) {
        return c.cellX == place.cellX && c.cellY == place.cellY;
    }

    /** Level 5 of each theme: how the first product passes the pair, beyond its delivery. */
    @Test
    public void aPairJumpsTeleportsOrCountsDownByTheme() throws Exception {
        // Each theme starts fresh, with every level of themes 0 and 1 scored 1 so that themes 1
        // and 2 are open.
        for (int t = 0; t < GameScreen.THEMES; t++) {
            Play.reset();
            for (int l = 0; l < GameScreen.LEVELS; l++) {
                GameScreen.setLevelScore(0, l, 1);
                GameScreen.setLevelScore(1, l, 1);
            }
            Board b = Play.level(t, 5);
            build(t, 5);
            Cache near = (Cache) Board.pairNearEnds.firstElement();
            Cache far = (Cache) Board.pairFarEnds.firstElement();
            // After ten ticks the left soft key starts the run, and the loop waits for the first
            // product to appear.
            Play.tick(10);
            Play.press(Play.LEFT_SOFT);
            assertTrue(Play.until(() -> b.products.size() > 0));
            Cache p = (Cache) b.products.firstElement();
            // Theme 0 jumps: state 9 is the jump, taking off one cell toward the far end;
            // jumpMotion[1] is tracked as height, its peak must pass 3072, and the product lands
            // on the far end.
            if (t == 0) {
                assertTrue(Play.until(() -> p.state[0] == 9));
                assertEquals("takes off one cell towards the far end", near.cellX + 1, p.cellX);
                assertTrue("the pad springs", near.flags[0]);
                int top = 0;
                while (p.state[0] == 9) {
                    top = Math.max(top, p.jumpMotion[1]);
                    Play.tick(1);
                }
                assertTrue("rises above its take-off height: " + top, top > 3072);
                assertTrue("lands on the far end", at(p, far));
            } else if (t == 1) {
                assertTrue(Play.until(() -> at(p, near)));
                Play.until(() -> !at(p, near));
                assertTrue("appears at the far end", at(p, far));
                assertEquals(0, p.state[0]);
                assertTrue(near.flags[0]);
                assertEquals("a sideways exit starts the flash at -2", -2, near.state[2]);
            } else {
                assertTrue(Play.until(() -> p.state[0] == 11));
                int frames = 0, hidden = 0;
                while (p.state[0] == 11) {
                    assertTrue("waits on the near end", at(p, near));
                    frames++;
                    hidden += p.state[2] == -1 ? 1 : 0;
                    Play.tick(1);
                }
                assertEquals("counts down", Board.frameIndices[15][3].length, frames);
                assertEquals("hidden for the second half", frames - Board.frameIndices[15][4][0], hidden);
                assertTrue("then comes out of the far end", at(p, far));
                assertEquals(12, p.state[0]);
                assertTrue(far.flags[0]);
            }
        }
    }
}
