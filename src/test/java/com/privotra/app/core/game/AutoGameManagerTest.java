/*
 * Drives the managers that poll lane games against the API server, with a RecordingScreen
 * collecting their reports. Before each test the bowler signs up and goes pro. One test checks
 * that a finished auto or watched game is not reported again after onPause and onResume. Another
 * checks that a roll-again manager waits for the lane's next game. A third checks that losing the
 * server during registration ends as a failed start.
 */
package com.privotra.app.core.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privotra.app.AppTest;
import com.privotra.app.core.models.Bowler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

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
        AutoGameManager first = new AutoGameManager(info, false, screen);
        waitFor(() -> screen.initComplete);
        // Twelve throws complete the lane game, which the manager then reports as finished.
        for (int ball = 0; ball < 12; ball++) {
            api.laneThrow(1, 5, 1, 10);
        }
        waitFor(() -> screen.finished);

        // The screen paused and resumed: the finished game is not taken up again.
        screen.finished = false;
        first.onPause();
        first.onResume();
        // Seven seconds of looper time give the resumed polls several chances to report the old
        // game.
        idle(7000);
        assertFalse(screen.finished);

        // Roll again, as InGameActivity.startNextGame does it, while the lane still shows the
        // finished game.
        info.setGameId(-1);
        final RecordingScreen next = new RecordingScreen();
        new AutoGameManager(info, true, next);
        // For fifteen seconds the lane still shows the finished game, so the new manager must not
        // complete its start.
        idle(15000);
        assertFalse(next.initComplete);

        // The new lane game's id is returned, and the manager is expected to write that same id
        // into the shared GameInfo.
        int second = api.startLaneGame(1, 5, "Ann");
        waitFor(() -> next.initComplete);
        assertEquals(second, info.getGameId());
    }

    @Test
    public void aWatchedGameThatIsOverIsNotTakenUpAgainAfterAPause() {
        GameInfo info = gameInfo(bowler, 1, 5, false);
        // The game is started under another bowler's name, so this manager only watches it.
        info.setGameId(api.startLaneGame(1, 5, "Bob Pine"));
        final RecordingScreen screen = new RecordingScreen();
        WatchGameManager watch = new WatchGameManager(info, false, screen);
        for (int ball = 0; ball < 12; ball++) {
            api.laneThrow(1, 5, 1, 10);
        }
        waitFor(() -> screen.finished);

        screen.finished = false;
        watch.onPause();
        watch.onResume();
        idle(7000);
        assertFalse(screen.finished);
    }

    @Test
    public void aRegistrationLostToTheNetworkEndsLoadingAsAFailedStart() {
        api.startLaneGame(1, 5, "Ann");
        final RecordingScreen screen = new RecordingScreen();
        final AutoGameManager game = new AutoGameManager(gameInfo(bowler, 1, 5, false), false, screen);
        // A non-null center means the manager has finished its first step and its lane poll is
        // scheduled.
        waitFor(() -> game.center != null);

        // The first poll asks the lane for its game; the network goes before its answer is read.
        pause(1000);
        // Running due work and then exactly one posted task starts the poll's request without
        // letting its answer be handled.
        ShadowLooper.idleMainLooper(0, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).runOneTask();
        pause(1000);
        // Stopping the server cuts the request, and the manager must end loading through the
        // failure path.
        api.stop();
        waitFor(() -> screen.initFailed);
        assertFalse(screen.initComplete);
    }

    /**
     * These are real sleeps that give the server threads time to work; the looper clock does not
     * move.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
