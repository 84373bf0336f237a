import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RulesTest {

    static byte combine(int in, int tile) {
        return Board.combineKinds((byte) in, (byte) tile);
    }

    @Test
    public void combineKinds() {
        assertEquals("straight", 4, combine(4, 5));
        assertEquals(8, combine(8, 10));
        assertEquals("end", 1, combine(1, 4));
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
    public void joinsOfRecalcCellAndExtendWire() throws Exception {
        Play.reset();
        Board b = Play.level(0, 0);
        Play.use(3, 3);
        assertEquals(4, flags(b, 3, 3));
        assertEquals("the open end of the entry's belt turns up", 9, flags(b, 3, 4));
        assertEquals(6, rotation(b, 3, 4) & 15);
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
        Cache machine = (Cache) Board.tileList.elementAt(0);
        assertEquals("entered at connector 0", 0, machine.state[6]);
        assertEquals(1, machine.state[7]);
        Play.press(Canvas.KEY_POUND);
        Play.use(4, 4);
        assertEquals("not reached", 0, machine.state[7]);
        assertEquals(0, rotation(b, 8, 4) & 0x10);
        Play.call(b, "tracePath", new Class[]{int.class, int.class, byte.class, int.class}, new Object[]{9, 4, (byte) 8, 0});
        assertEquals("entered at connector 1", 1, machine.state[6]);
        assertEquals(1, machine.state[7]);
    }

    @Test
    public void formatNumberAndTime() {
        assertEquals("0", Board.formatNumber(0));
        assertEquals("999", Board.formatNumber(999));
        assertEquals("1,000", Board.formatNumber(1000));
        assertEquals("1,234,567", Board.formatNumber(1234567));
        assertEquals("00:00", Board.formatTime(999));
        assertEquals("02:05", Board.formatTime(125000));
        assertEquals("09:59", Board.formatTime(599999));
        assertEquals("100:00", Board.formatTime(6000000));
    }

    @Test
    public void levelForScore() {
        assertEquals(0, GameScreen.levelForScore(0));
        assertEquals(0, GameScreen.levelForScore(9999));
        assertEquals(1, GameScreen.levelForScore(10000));
        assertEquals(3, GameScreen.levelForScore(49999));
        assertEquals(6, GameScreen.levelForScore(90000));
        assertEquals(6, GameScreen.levelForScore(Integer.MAX_VALUE));
    }

    @Test
    public void aLowerScoreDoesNotReplaceTheRecord() throws Exception {
        Play.reset();
        GameScreen.setCell(0, 0, 5000);
        Board b = Play.solve();
        b.startTime = System.currentTimeMillis() - 299700;
        Play.tick(1);
        Play.run();
        assertEquals(5, b.mode);
        assertEquals("time bonus: 1000 per 10 minutes left", 500, Play.num(b, "bestLevel"));
        assertEquals("plus the reward of theme 0", 600, Play.num(b, "bestTime"));
        assertEquals(5000, GameScreen.getCell(0, 0));
        assertEquals(false, Play.get(b, "isNewRecord"));
        assertEquals(-1, Play.num(b, "recordDelta"));
        Play.press(Canvas.KEY_NUM5);
        assertSame("nothing to tell: the first key leaves", GameScreen.cellMenu, Play.screen.currentMenu);
    }

    @Test
    public void aGuardedMethodReturnsEarlyOnAKeyMismatch() throws Exception {
        Play.reset();
        Board b = Play.level(0, 0);
        GuardTable.keys[1]++;
        try {
            Play.press(Canvas.KEY_NUM3);
            assertEquals(0, Play.num(b, "cursorIndex"));
        } finally {
            GuardTable.keys[1]--;
        }
        Play.press(Canvas.KEY_NUM3);
        assertEquals(1, Play.num(b, "cursorIndex"));
    }
}
