/*
 * Tests ScoreUtils marks and tenth-frame logic. Throws are built one ball at a time into a 21-slot
 * array through createThrow, then read back with getScoreSymbol. Frames use two slots each, and
 * slots 18 to 20 hold the tenth.
 */
package com.privotra.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privotra.app.core.models.BallThrow;

import org.junit.Test;

import java.util.HashMap;

public class ScoreUtilsTest {

    /** Enters a ball on a square: down is the pins down on the rack so far, foul records none. */
    private static String roll(BallThrow[] throwsSoFar, int square, int down, boolean foul) {
        // Pins below down fall and the rest stand. A foul leaves all ten standing, so it knocks
        // nothing down.
        boolean[] standing = new boolean[10];
        for (int i = 0; i < 10; i++) {
            standing[i] = foul || i >= down;
        }
        // The whole array is passed so createThrow can see earlier balls in the frame.
        throwsSoFar[square] = ScoreUtils.createThrow(throwsSoFar, standing, square, foul);
        return ScoreUtils.getScoreSymbol(throwsSoFar[square]);
    }

    /** The marks shown for the tenth frame's balls, each given as pins down on the rack so far. */
    private static String tenth(int... down) {
        BallThrow[] t = new BallThrow[21];
        String marks = "";
        for (int i = 0; i < down.length; i++) {
            marks += roll(t, 18 + i, down[i], false);
        }
        // This is the last ball entered: three balls end at slot 20.
        BallThrow last = t[17 + down.length];
        assertFalse("a ball is marked both strike and spare", last.getIsStrike() && last.getIsSpare());
        return marks;
    }

    @Test
    public void marksStrikesSparesFoulsCountsAndEveryTenthFrameCase() {
        BallThrow[] t = new BallThrow[21];
        assertEquals("X", roll(t, 0, 10, false));
        assertEquals("7", roll(t, 2, 7, false));
        // Down counts the whole rack, so 7 then 10 is a spare, and the second ball's own count is
        // 3.
        assertEquals("/", roll(t, 3, 10, false));
        assertEquals(3, t[3].getSquarePinLeave());
        assertEquals("7", roll(t, 4, 7, false));
        // The rack reads 9 after 7, so this ball shows 2.
        assertEquals("2", roll(t, 5, 9, false));
        assertEquals("-", roll(t, 6, 0, false));
        assertEquals("F", roll(t, 7, 0, true));
        assertEquals("F", roll(t, 8, 0, true));
        assertFalse(t[8].getIsStrike());

        assertEquals("XXX", tenth(10, 10, 10));
        assertEquals("XX7", tenth(10, 10, 7));
        assertEquals("X7/", tenth(10, 7, 10));
        assertEquals("X72", tenth(10, 7, 9));
        assertEquals("7/X", tenth(7, 10, 10));
        assertEquals("7/3", tenth(7, 10, 3));

        // Slots 18 and 19 are overwritten in an array that still holds earlier balls.
        roll(t, 18, 7, false);
        roll(t, 19, 9, false);
        HashMap<Integer, BallThrow> open = new HashMap<>();
        open.put(18, t[18]);
        open.put(19, t[19]);
        assertTrue("7 2 ends the game", ScoreUtils.hasTenthFilled(open));

        roll(t, 18, 10, false);
        roll(t, 19, 7, false);
        open.put(18, t[18]);
        open.put(19, t[19]);
        // A strike in the tenth earns a third ball, so two balls do not finish it.
        assertFalse("X 7 waits for a third ball", ScoreUtils.hasTenthFilled(open));
    }
}
