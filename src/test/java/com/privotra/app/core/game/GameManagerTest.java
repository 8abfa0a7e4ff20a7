/*
 * Drives ManualGameManager the way the in-game screen sends entered balls. The test checks that a
 * ball posted one-based comes back zero-based on the caller's object. It also checks that the
 * edited flag is set only when a square is entered a second time, both on the ball and in the
 * series the screen receives.
 */
package com.privotra.app.core.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privotra.app.AppTest;
import com.privotra.app.core.models.BallThrow;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.util.ScoreUtils;

import org.junit.Before;
import org.junit.Test;

public class GameManagerTest extends AppTest {

    private Bowler bowler;

    @Before
    public void signIn() {
        bowler = signUp("Ann", "Lane");
    }

    /** The pins after a first ball that knocked down the given number. */
    private static boolean[] down(int pins) {
        // Indices from pins up to 9 stay standing, so down(7) leaves pins 8 to 10 up and down(10)
        // leaves none.
        boolean[] standing = new boolean[10];
        for (int i = pins; i < 10; i++) {
            standing[i] = true;
        }
        return standing;
    }

    @Test
    public void aPostedBallIsZeroBasedAgainAndOnlyAnEditGoesOutAndComesBackEdited() {
        final RecordingScreen screen = new RecordingScreen();
        ManualGameManager game = new ManualGameManager(gameInfo(bowler, 1, 3, true), false, screen);
        waitFor(() -> screen.initComplete && screen.series != null);

        // Every ball entered reaches the manager as InGameActivity.squareEdited sends it.
        BallThrow[] card = new BallThrow[21];
        final BallThrow seven = ScoreUtils.createThrow(card, down(7), 0, false);
        game.editSquare(0, seven);
        // The first entry is done once the series the screen holds contains one ball.
        waitFor(() -> screen.series.getBallThrows().length == 1);
        // The manager posts square and frame one-based but must restore the caller's ball to zero.
        assertEquals(0, seven.getSquare());
        assertEquals(0, seven.getFrame());
        // A first entry on a square is not an edit.
        assertFalse(screen.series.getBallThrows()[0].getEdited());

        final BallThrow strike = ScoreUtils.createThrow(card, down(10), 0, false);
        // Entering square 0 again, now as a strike, replaces the first ball and counts as an edit.
        game.editSquare(0, strike);
        waitFor(() -> screen.series.getBallThrows()[0].getIsStrike());
        assertTrue(strike.getEdited());
        assertTrue(screen.series.getBallThrows()[0].getEdited());
    }
}
