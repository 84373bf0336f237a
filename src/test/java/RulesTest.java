/*
 * Checks the board's rules both directly and through played levels: the exit direction a belt tile
 * gives, the join flags and rotations that laying belts writes into each cell, the path trace
 * through machines, gates, switchers and pairs, number and time formatting, ranks, and how a run's
 * score is kept. The helpers read the board's per-cell arrays at the index Play.cell computes, y
 * times columns plus x. Played tests call Play.reset first, because Play keeps a single screen and
 * board for the whole JVM.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RulesTest {

    /**
     * Casts both values to byte for Board.nextDirection; in the cases below a result of 0 means
     * the tile is closed to that entry, and any other result is the exit direction.
     */
    static byte combine(int in, int tile) {
        return Board.nextDirection((byte) in, (byte) tile);
    }

    @Test
    public void nextDirection() {
        assertEquals("straight", 4, combine(4, 5));
        assertEquals(8, combine(8, 10));
        assertEquals("end", 1, combine(1, 4));
        // Each row is entry, tile, expected exit: for instance entering with 4 on tile 9 leaves
        // with 8.
        int[][] corners = {{4, 9, 8}, {2, 9, 1}, {4, 3, 2}, {8, 3, 1}, {1, 12, 8}, {2, 12, 4}, {1, 6, 2}, {8, 6, 4}};
        for (int i = 0; i < corners.length; i++) {
            assertEquals("corner " + i, corners[i][2], combine(corners[i][0], corners[i][1]));
        }
        int[][] closed = {{1, 3}, {1, 8}, {4, 6}, {4, 2}, {8, 12}, {8, 1}, {2, 6}, {2, 4}};
        for (int i = 0; i < closed.length; i++) {
            assertEquals("closed " + i, 0, combine(closed[i][0], closed[i][1]));
        }
    }

    static int flags(Board b, int x, int y) {
        return b.cellFlags[Play.cell(x, y)];
    }

    static int rotation(Board b, int x, int y) {
        return b.cellRotations[Play.cell(x, y)];
    }

    @Test
    public void joinsOfRecalcCellAndConnectNeighbor() throws Exception {
        Play.reset();
        Board b = Play.level(0, 0);
        Play.use(3, 3);
        assertEquals(4, flags(b, 3, 3));
        assertEquals("the open end of the entry's belt turns up", 9, flags(b, 3, 4));
        // The mask keeps the low four bits; bit 0x10 of the same byte is read separately by marked
        // as the path mark.
        assertEquals(6, rotation(b, 3, 4) & 15);
        // Laying a neighbour changes the cell already laid: (3, 3) goes from flags 4 to 6 once (4,
        // 3) is a belt, and (4, 3) goes from 8 to 12 once (4, 4) is added.
        Play.use(4, 3);
        assertEquals(6, flags(b, 3, 3));
        assertEquals(4, rotation(b, 3, 3) & 15);
        assertEquals(8, flags(b, 4, 3));
        assertEquals(2, rotation(b, 4, 3) & 15);
        Play.use(4, 4);
        assertEquals("a belt with both ends joined takes no third", 9, flags(b, 3, 4));
        assertEquals(1, flags(b, 4, 4));
        assertEquals(0, rotation(b, 4, 4) & 15);
        assertEquals(12, flags(b, 4, 3));
        assertEquals(5, rotation(b, 4, 3) & 15);
    }

    @Test
    public void tracePathThroughAMachine() throws Exception {
        Play.reset();
        Board b = Play.solve();
        // On the solved level the machine's state[6] holds the connector it was entered by and
        // state[7] is 1 when the flow reached it.
        Cache machine = (Cache) Board.machines.elementAt(0);
        assertEquals("entered at connector 0", 0, machine.state[6]);
        assertEquals(1, machine.state[7]);
        // After key # and a use at (4, 4) the machine is no longer reached and (8, 4) carries no
        // path mark, so the direct trace below starts from a clear path.
        Play.press(Canvas.KEY_POUND);
        Play.use(4, 4);
        assertEquals("not reached", 0, machine.state[7]);
        assertEquals(0, rotation(b, 8, 4) & 0x10);
        // Calls the private tracePath by reflection from cell (9, 4) with direction 8; entering
        // from that side reaches the machine through connector 1.
        Play.call(b, "tracePath", new Class[]{int.class, int.class, byte.class, int.class}, new Object[]{9, 4, (byte) 8, 0});
        assertEquals("entered at connector 1", 1, machine.state[6]);
        assertEquals(1, machine.state[7]);
    }

    @Test
    public void formatNumberAndTime() {
        assertEquals("0", Board.formatNumber(0));
        assertEquals("999", Board.formatNumber(999));
        // Groups of three digits are split by commas.
        assertEquals("1,000", Board.formatNumber(1000));
        assertEquals("1,234,567", Board.formatNumber(1234567));
        // Milliseconds are cut down to whole seconds, so 999 shows as 00:00 and 125000 as 02:05;
        // minutes have no cap at two digits, so 6000000 ms shows as 100:00.
        assertEquals("00:00", Board.formatTime(999));
        assertEquals("02:05", Board.formatTime(125000));
        assertEquals("09:59", Board.formatTime(599999));
        assertEquals("100:00", Board.formatTime(6000000));
    }

    @Test
    public void rankForScore() {
        // The rank steps up at 10000, 49999 is still rank 3, and rank 6 holds from 90000 up to
        // Integer.MAX_VALUE.
        assertEquals(0, GameScreen.rankForScore(0));
        assertEquals(0, GameScreen.rankForScore(9999));
        assertEquals(1, GameScreen.rankForScore(10000));
        assertEquals(3, GameScreen.rankForScore(49999));
        assertEquals(6, GameScreen.rankForScore(90000));
        assertEquals(6, GameScreen.rankForScore(Integer.MAX_VALUE));
    }

    @Test
    public void aLowerScoreDoesNotReplaceTheRecord() throws Exception {
        Play.reset();
        GameScreen.setLevelScore(0, 0, 5000);
        Board b = Play.solve();
        // Moves the start back by 299.7 seconds; the tick lets the board count the new time before
        // the run, which fixes the time bonus at 500.
        b.startTime = System.currentTimeMillis() - 299700;
        Play.tick(1);
        Play.run();
        assertEquals(5, b.mode);
        assertEquals("time bonus: 1000 per 10 minutes left", 500, Play.num(b, "timeBonus"));
        assertEquals("plus the reward of theme 0", 600, Play.num(b, "finalScore"));
        // The run's 600 is below the stored 5000, so the record, the record flag and the rank stay
        // as they were.
        assertEquals(5000, GameScreen.getLevelScore(0, 0));
        assertEquals(false, Play.get(b, "isNewRecord"));
        assertEquals(-1, Play.num(b, "newRank"));
        Play.press(Canvas.KEY_NUM5);
        assertSame("nothing to tell: the first key leaves", GameScreen.levelMenu, Play.screen.currentMenu);
    }

    @Test
    public void aGuardedMethodReturnsEarlyOnAKeyMismatch() throws Exception {
        Play.reset();
        Board b = Play.level(0, 0);
        // Raising one guard key makes the guarded method see a mismatch: key 3 then leaves the tab
        // at 0. The finally puts the key back, and the next key 3 moves to tab 1.
        GuardTable.keys[1]++;
        try {
            Play.press(Canvas.KEY_NUM3);
            assertEquals(0, Play.num(b, "selectedTab"));
        } finally {
            GuardTable.keys[1]--;
        }
        Play.press(Canvas.KEY_NUM3);
        assertEquals(1, Play.num(b, "selectedTab"));
    }

    static boolean marked(Board b, int x, int y) {
        return (rotation(b, x, y) & 0x10) != 0;
    }

    /** Theme 0, level 9 solved: the flow goes past a gem, through the gate, a switcher and a pair. */
    @Test
    public void tracePathThroughAGateASwitcherAndAPair() throws Exception {
        Play.reset();
        Board b = Play.level(0, 9);
        // AllLevelsTest.build lays the level's full solution, so the trace has already run when
        // the marks are read.
        AllLevelsTest.build(0, 9);
        assertTrue("the flow reaches the exit", b.exitReached);
        int[][] path = {{3, 3}, {4, 3}, {5, 3}, {6, 3}, {7, 3}, {8, 3}, {10, 3}, {11, 3}, {12, 3}, {12, 4},
            {11, 7}, {8, 7}, {7, 7}, {6, 7}, {5, 7}, {4, 7}, {3, 7}};
        for (int i = 0; i < path.length; i++) {
            assertTrue("cell " + path[i][0] + "," + path[i][1], marked(b, path[i][0], path[i][1]));
        }
        // The switcher passes the flow on one side only here: state[4] is 2, while the split in
        // the next test gives 1.
        assertFalse("the switcher's other side", marked(b, 13, 3));
        Cache switcher = (Cache) Board.switchers.elementAt(0);
        assertEquals("passed through", 2, switcher.state[4]);
        assertTrue("the pair was taken once", ((Cache) Board.pairNearEnds.elementAt(0)).flags[1]);
    }

    /** Theme 0, level 4: a switcher entered from its split side: the flow goes both ways, products in turn. */
    @Test
    public void aSwitcherSplitsTheFlowAndTheProducts() throws Exception {
        Play.reset();
        Board b = Play.level(0, 4);
        // Tab 1, the next item, fired at (5, 3), then tab 0 belts at (5, 5), (5, 6), (6, 6) and
        // (7, 6).
        Play.keys("1 + 5,3 F 0 5,5 F 5,6 F 6,6 F 7,6 F");
        Cache switcher = (Cache) Board.switchers.elementAt(0);
        assertEquals("split", 1, switcher.state[4]);
        assertEquals(2, Play.num(b, "branchCount"));
        assertTrue(marked(b, 5, 2));
        assertTrue(marked(b, 5, 4));
        assertTrue(marked(b, 8, 6));
        assertTrue(b.exitReached);
        Play.run();
        Cache first = (Cache) b.products.elementAt(0);
        // Products leave the switcher in turn: the first goes down (state[1] 4) to row 5, the
        // second up (state[1] 1) to row 2 and fails there with failure id 0.
        assertEquals("the first product goes down", 4, first.state[1]);
        assertEquals(5, first.cellY);
        Cache second = (Cache) b.products.elementAt(1);
        assertSame("the second goes up, where no belt leads on", second, Play.get(b, "failedProduct"));
        assertEquals(0, Play.num(b, "failureId"));
        assertEquals(1, second.state[1]);
        assertEquals(2, second.cellY);
    }
}
