package com.privotra.app.core.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.privotra.app.AppTest;
import com.privotra.app.core.models.Bowler;

import org.junit.Before;
import org.junit.Test;

public class AutoGameManagerTest extends AppTest {

    private Bowler bowler;

    @Before
    public void signIn() {
        bowler = signUp("Ann", "Lane");
        goPro();
    }

    @Test
    public void rollingAgainWaitsForTheLanesNextGame() {
        api.startLaneGame(1, 5, "Ann");
        GameInfo info = gameInfo(bowler, 1, 5, false);
        final RecordingScreen screen = new RecordingScreen();
        new AutoGameManager(info, false, screen);
        waitFor(() -> screen.initComplete);
        for (int ball = 0; ball < 12; ball++) {
            api.laneThrow(1, 5, 1, 10);
        }
        waitFor(() -> screen.finished);

        // Roll again, as InGameActivity.startNextGame does it, while the lane still shows the
        // finished game.
        info.setGameId(-1);
        final RecordingScreen next = new RecordingScreen();
        new AutoGameManager(info, true, next);
        idle(15000);
        assertFalse(next.initComplete);

        int second = api.startLaneGame(1, 5, "Ann");
        waitFor(() -> next.initComplete);
        assertEquals(second, info.getGameId());
    }
}
