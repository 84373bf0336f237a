/*
 * Tests theme 0, level 0 and a few named levels: the opening fly-over, the cursor and tab keys,
 * placing and removing belts, machines, switchers and pairs, and the flow preview. Each test opens
 * a level through Play.level or Play.choose and drives it with Play.press and Play.use. It then
 * reads Board's cell arrays and, by field name through Play, its private fields.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Theme 0, level 0: entry (2,4) facing right, exit (10,4), 3 belts, 1 machine;
 * other levels where a test names them.
 */
public class LevelTest {

    /**
     * Game state is static and shared between tests, so each test starts from a reset screen.
     */
    @Before
    public void setUp() throws Exception {
        Play.reset();
    }

    /**
     * cellFlags of a cell; the assertions show join bits 1 up, 2 right, 4 down and 8 left, 16 for
     * a lone belt, and 0x20 and 0x40 on machine and switcher cells.
     */
    static int flags(Board b, int x, int y) {
        return b.cellFlags[Play.cell(x, y)];
    }

    /**
     * cellRotations: -1 on an empty cell, the piece's rotation in the low four bits, and 0x10 set
     * on cells the flow preview reaches.
     */
    static int rotation(Board b, int x, int y) {
        return b.cellRotations[Play.cell(x, y)];
    }

    /**
     * Pieces left to place: index 0 holds belts, index 1 the level's other piece.
     */
    static byte[] counts(Board b) {
        return (byte[]) Play.get(b, "itemsLeft");
    }

    @Test
    public void levelStartsWithTheFlyOver() {
        // mode 1 at start and 3 during the fly-over, when the camera scrolls out to x 135 to show
        // the exit and back to 20 at the cursor; then mode 4 is play.
        Board b = Play.choose(0, 0);
        assertEquals(1, b.mode);
        Play.tick(1);
        assertEquals(3, b.mode);
        int farthest = 0;
        for (int i = 0; i < 200 && b.mode == 3; i++) {
            Play.tick(1);
            farthest = Math.max(farthest, b.scrollX);
        }
        assertEquals("the camera reaches the exit", 135, farthest);
        assertEquals(4, b.mode);
        assertEquals("and comes back to the cursor", 20, b.scrollX);
        // The clock is set to start one second from now, within 200 ms.
        assertEquals(System.currentTimeMillis() + 1000, b.startTime, 200);
        // Paints onto a 176 by 220 image to check that the play screen draws without error.
        Play.screen.paint(Image.createImage(176, 220).getGraphics());
    }

    @Test
    public void cursorAndTabKeys() {
        Board b = Play.level(0, 0);
        assertEquals(4, b.cursorCellX);
        Play.press(Canvas.KEY_NUM6);
        assertEquals(5, b.cursorCellX);
        // Direction keys work through game actions as well as number keys; from (4,4), two ups
        // stop at row 3 and two lefts stop at column 3, the edge of the reachable area.
        Play.press(Play.keyCodeFor(Canvas.LEFT));
        Play.press(Play.keyCodeFor(Canvas.UP), 2);
        Play.press(Canvas.KEY_NUM4, 2);
        assertEquals("stops at the reachable edge", 3, b.cursorCellX);
        assertEquals(3, b.cursorCellY);
        Play.moveTo(7, 4);
        // Key 3 moves to the next tab, tab 1 with tool 5, and shifts the cursor so the machine
        // outline is centred: from (7,4) it shows at column 6.
        Play.press(Canvas.KEY_NUM3);
        assertEquals(1, Play.num(b, "selectedTab"));
        assertEquals(5, Play.num(b, "currentTool"));
        assertEquals("the machine outline is centred on the cursor", 6, b.cursorCellX);
        // Key 9 steps the direction forward and key 7 steps it back, wrapping after the tool's
        // count of directions.
        Play.press(Canvas.KEY_NUM9);
        assertEquals(1, Play.num(b, "direction"));
        Play.press(Canvas.KEY_NUM9);
        assertEquals("a mirrored machine has 2 directions", 0, Play.num(b, "direction"));
        Play.press(Canvas.KEY_NUM7);
        assertEquals(1, Play.num(b, "direction"));
        Play.press(Canvas.KEY_NUM7);
        // Pound picks tab 3 with tool 4, star sets tool 0, key 0 goes to tab 1 and key 1 to tab 0.
        Play.press(Canvas.KEY_POUND);
        assertEquals(3, Play.num(b, "selectedTab"));
        assertEquals(4, Play.num(b, "currentTool"));
        Play.press(Canvas.KEY_STAR);
        assertEquals(0, Play.num(b, "currentTool"));
        Play.press(Canvas.KEY_NUM9);
        assertEquals("belts have no directions", 0, Play.num(b, "direction"));
        Play.press(Canvas.KEY_NUM0);
        assertEquals(1, Play.num(b, "selectedTab"));
        Play.press(Canvas.KEY_NUM1);
        assertEquals(0, Play.num(b, "selectedTab"));
    }

    @Test
    public void placeAndRemoveABelt() {
        Board b = Play.level(0, 0);
        // The entry's front cell starts joined only to the left, toward the entry.
        assertEquals(8, flags(b, 3, 4));
        // A belt at (4,4) gives the entry cell its right join, 8 | 2 = 10, and uses one of the
        // three belts.
        Play.use(4, 4);
        assertEquals("the entry's front cell turns straight", 10, flags(b, 3, 4));
        assertEquals(8, flags(b, 4, 4));
        assertEquals(2, counts(b)[0]);
        // Pound selects the tool that takes pieces away: the belt is removed, the entry cell
        // returns to 8 and the belt count returns to 3.
        Play.press(Canvas.KEY_POUND);
        Play.use(4, 4);
        assertEquals(0, flags(b, 4, 4));
        assertEquals(-1, rotation(b, 4, 4));
        assertEquals(8, flags(b, 3, 4));
        assertEquals(3, counts(b)[0]);
    }

    @Test
    public void placeAndRemoveAMachine() {
        Board b = Play.level(0, 0);
        // Key 0 picks the machine tab; placed at (6,4), it covers cells 6 and 7, and connector
        // cells 5 and 8 map to the same Cache.
        Play.press(Canvas.KEY_NUM0);
        Play.use(6, 4);
        assertEquals(1, Board.machines.size());
        Cache machine = (Cache) Board.machines.elementAt(0);
        assertEquals(1, machine.type);
        assertSame(machine, b.getCell(Play.cell(5, 4)));
        assertSame(machine, b.getCell(Play.cell(8, 4)));
        assertEquals(0x60, flags(b, 6, 4));
        assertEquals(0x60, flags(b, 7, 4));
        assertEquals("the connectors join the machine", 2, flags(b, 5, 4));
        assertEquals("and the exit's belt", 10, flags(b, 8, 4));
        assertEquals(0, counts(b)[1]);
        // With no machine left to place, a second use adds nothing.
        Play.use(6, 3);
        assertEquals("none left to place", 1, Board.machines.size());
        Play.press(Canvas.KEY_POUND);
        // Using the remove tool on either body cell takes off the whole machine, frees its
        // connector cells and returns it to the count.
        Play.use(7, 4);
        assertEquals(0, Board.machines.size());
        assertEquals(0, flags(b, 6, 4));
        assertNull(b.getCell(Play.cell(5, 4)));
        assertEquals(1, counts(b)[1]);
    }

    @Test
    public void rerouteABelt() {
        Board b = Play.level(0, 0);
        // With belts already at (4,3) and (4,5), the belt at (4,4) has three neighbours but joins
        // only two, left and up (8 | 1 = 9) at rotation 6, leaving (4,5) a lone belt.
        Play.use(4, 3);
        Play.use(4, 5);
        assertEquals("a lone belt", 16, flags(b, 4, 5));
        Play.use(4, 4);
        assertEquals("left and up: two joins at most", 9, flags(b, 4, 4));
        assertEquals(6, rotation(b, 4, 4) & 15);
        assertEquals(4, flags(b, 4, 3));
        assertEquals(16, flags(b, 4, 5));
        // Two presses of key 3 reach tool 3, which relays (4,4) up and down (1 | 4 = 5) at
        // rotation 0; the entry cell loses its right join and (4,5) gains its up join, while the
        // belt count stays 0.
        Play.press(Canvas.KEY_NUM3);
        Play.press(Canvas.KEY_NUM3);
        assertEquals(3, Play.num(b, "currentTool"));
        Play.use(4, 4);
        assertEquals("up and down", 5, flags(b, 4, 4));
        assertEquals(0, rotation(b, 4, 4) & 15);
        assertEquals(1, flags(b, 4, 5));
        assertEquals(8, flags(b, 3, 4));
        // The entry's flow meets the vertical belt from the side, so its 0x10 mark stays clear.
        assertEquals("the flow does not enter a belt across it", 0, rotation(b, 4, 4) & 0x10);
        assertEquals(0, counts(b)[0]);
    }

    @Test
    public void flowPreviewMarksReachedCells() {
        Board b = Play.level(0, 0);
        // One belt gets the flow mark, but the flow stops short of the exit until the machine at
        // (6,4) completes the line. Then the path cells 3, 4, 5, 8 and 9 of row 4 are marked, and
        // the off-path belt at (6,5) is not.
        Play.use(4, 4);
        assertFalse(b.exitReached);
        assertTrue((rotation(b, 4, 4) & 0x10) != 0);
        Play.use(6, 5);
        assertEquals("a belt off the flow", 0, rotation(b, 6, 5) & 0x10);
        Play.press(Canvas.KEY_NUM0);
        Play.use(6, 4);
        assertTrue("the flow reaches the exit", b.exitReached);
        int[] path = {3, 4, 5, 8, 9};
        for (int i = 0; i < path.length; i++) {
            assertTrue("cell " + path[i], (rotation(b, path[i], 4) & 0x10) != 0);
        }
        assertEquals(0, rotation(b, 6, 5) & 0x10);
    }

    /**
     * The open message's wrapped lines joined with spaces, to compare with the whole text.
     */
    static String text(Board b) {
        return String.join(" ", (String[]) Play.get(b, "messageLines"));
    }

    /** Theme 0, level 2: the intro texts[128], then the fly-over with the captions texts[140] and [141]. */
    @Test
    public void levelIntroThenFlyOverCaptions() {
        // mode 2 shows the level intro; closing it starts the fly-over in mode 3, during which the
        // two captions open one after another, and mode 4 begins after the last one.
        Board b = Play.choose(0, 2);
        Play.tick(1);
        assertEquals(2, b.mode);
        assertEquals(GameScreen.texts[128], text(b));
        Play.closeMessage();
        assertEquals(3, b.mode);
        for (int n = 140; n <= 141; n++) {
            assertTrue(Play.until(() -> b.messageOpen));
            assertEquals(3, b.mode);
            assertEquals(GameScreen.texts[n], text(b));
            Play.closeMessage();
        }
        assertTrue(Play.until(() -> b.mode == 4));
        assertFalse(b.messageOpen);
    }

    /** Theme 0, level 4: a switcher joins the cells on three sides, all but the side it faces. */
    @Test
    public void placeAndRemoveASwitcher() {
        // Key 3 picks the switcher; placed at (5,3) with rotation 3, it maps the cells to its
        // left, to its right and below it to itself, but not the cell above that it faces.
        Board b = Play.level(0, 4);
        assertEquals(8, flags(b, 3, 3));
        Play.press(Canvas.KEY_NUM3);
        Play.use(5, 3);
        assertEquals(1, Board.switchers.size());
        Cache switcher = (Cache) Board.switchers.elementAt(0);
        assertEquals(0, switcher.state[0]);
        assertEquals(0x40, flags(b, 5, 3));
        assertEquals(3, rotation(b, 5, 3) & 15);
        assertSame(switcher, b.getCell(Play.cell(4, 3)));
        assertSame(switcher, b.getCell(Play.cell(6, 3)));
        assertSame(switcher, b.getCell(Play.cell(5, 4)));
        assertNull("not on the side it faces", b.getCell(Play.cell(5, 2)));
        assertEquals("the entry's belt joins it", 10, flags(b, 3, 3));
        assertEquals(0, counts(b)[1]);
        // Using the switcher tool on a placed switcher removes it only with the same direction:
        // after key 9 it stays, and after key 7 restores the direction, the next use removes it.
        Play.press(Canvas.KEY_NUM9);
        Play.use(5, 3);
        assertEquals("turned another way it is not taken away", 1, Board.switchers.size());
        Play.press(Canvas.KEY_NUM7);
        Play.use(5, 3);
        assertEquals(0, Board.switchers.size());
        assertEquals(0, flags(b, 5, 3));
        // Removal clears the cell and its three mapped neighbours and returns the piece to the
        // count.
        assertEquals(-1, rotation(b, 5, 3));
        assertNull(b.getCell(Play.cell(4, 3)));
        assertNull(b.getCell(Play.cell(5, 4)));
        assertEquals(0, flags(b, 5, 4));
        assertEquals(8, flags(b, 3, 3));
        assertEquals(1, counts(b)[1]);
    }

    /** Theme 0, level 5: a pair's near end, its far end at most 4 cells away, its exit side; then removed. */
    @Test
    public void placeAndRemoveAPair() {
        // A pair is placed in steps: fire at (8,4) fixes the near end and moves the cursor to a
        // proposed far end two cells above; key 9 turns the proposal right to (10,4), and it can
        // reach at most column 12. Fire, key 6 and fire then fix the far end at (10,4) with its
        // exit to the right.
        Board b = Play.level(0, 5);
        Play.press(Canvas.KEY_NUM3);
        Play.use(8, 4);
        assertEquals("the far end waits two cells above", 2, b.cursorCellY);
        Play.press(Canvas.KEY_NUM9);
        assertEquals("and turns to the right", 10, b.cursorCellX);
        assertEquals(4, b.cursorCellY);
        Play.press(Canvas.KEY_NUM6, 3);
        assertEquals("a jump pad reaches 4 cells", 12, b.cursorCellX);
        Play.press(Canvas.KEY_NUM4, 2);
        Play.press(Canvas.KEY_NUM5);
        Play.press(Canvas.KEY_NUM6);
        Play.press(Canvas.KEY_NUM5);
        assertEquals(1, Board.pairNearEnds.size());
        Cache near = (Cache) Board.pairNearEnds.elementAt(0);
        Cache far = (Cache) Board.pairFarEnds.elementAt(0);
        // The two ends point at each other through links[0].
        assertSame(far, near.links[0]);
        assertSame(near, far.links[0]);
        assertEquals(8, near.cellX);
        assertEquals(10, far.cellX);
        assertEquals(4, far.cellY);
        assertEquals("products leave it to the right", 2, flags(b, 10, 4));
        assertEquals(1, near.state[1]);
        assertEquals(0, counts(b)[1]);
        // Removing the far end takes off both ends, clears both cells and returns the piece.
        Play.press(Canvas.KEY_POUND);
        Play.use(10, 4);
        assertEquals(0, Board.pairNearEnds.size());
        assertEquals(0, Board.pairFarEnds.size());
        assertNull(b.getCell(Play.cell(8, 4)));
        assertNull(b.getCell(Play.cell(10, 4)));
        assertEquals(0, flags(b, 8, 4));
        assertEquals(0, flags(b, 10, 4));
        assertEquals(1, counts(b)[1]);
    }

    /** Theme 0, level 3: the corner machine turns 4 ways (keys 7 and 9), and places turned a quarter back. */
    @Test
    public void aMachineWithFourDirections() {
        // Key 3 picks the corner machine. Starting at direction 0, key 7 steps back to 3 and then
        // 2, and key 9 steps forward to 3 and wraps to 0, for four directions in all.
        Board b = Play.level(0, 3);
        Play.press(Canvas.KEY_NUM3);
        int[] keys = {Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM7};
        int[] directions = {3, 2, 3, 0, 3};
        for (int i = 0; i < keys.length; i++) {
            Play.press(keys[i]);
            assertEquals("after key " + i, directions[i], Play.num(b, "direction"));
        }
        // Placed at direction 3, the machine fills three cells of the 2 by 2 block at (5,4),
        // leaves (6,5) empty and keeps its direction in state[9].
        Play.use(5, 4);
        Cache machine = (Cache) Board.machines.elementAt(0);
        assertEquals(3, machine.state[9]);
        assertEquals(0x20, flags(b, 5, 4) & 0x20);
        assertEquals(0x20, flags(b, 6, 4) & 0x20);
        assertEquals(0x20, flags(b, 5, 5) & 0x20);
        assertEquals("the empty corner", 0, flags(b, 6, 5) & 0x20);
        // The connector cells (5,6) and (7,4) map to the same machine.
        assertSame(machine, b.getCell(Play.cell(5, 6)));
        assertSame(machine, b.getCell(Play.cell(7, 4)));
    }
}
