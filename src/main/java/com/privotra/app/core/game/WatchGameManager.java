/*
 * Follows someone's game read-only by polling it on a Handler timer. The first loadGameInfo call
 * only starts the poll. Each later call, made by the poll, fetches the game for this game id and
 * position and converts it to a GameSeries with zero-based squares. It then sends the result
 * through infoLoaded, onUpdateInfo and frame scoring. Posted throws are ignored. Pause, resume,
 * stop and finish start or cancel the poll, and finished keeps it from restarting.
 */
package com.privotra.app.core.game;

import android.os.Handler;

import com.privotra.app.constants.RolltechConstants;
import com.privotra.app.core.models.BallThrow;
import com.privotra.app.core.models.BallThrowResponse;
import com.privotra.app.core.models.GameSeries;
import com.privotra.app.core.models.GetBowlerGameDTO;
import com.privotra.app.core.services.GameServices;
import com.privotra.app.util.Callback;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class WatchGameManager extends AutoGameManager {

    /**
     * Created on the constructing thread's Looper and set to null by onPause, so every use must
     * allow for null.
     */
    private Handler timedHandler = new Handler();
    /**
     * Makes the first call, reached through initGame, start polling without fetching, so the first
     * data arrives only after SCORE_POLLING_DELAY.
     */
    private boolean calledOnce = false;

    public WatchGameManager(GameInfo gameInfo, boolean inSeries, GameCallback callback) {
        super(gameInfo, inSeries, callback);
    }


    @Override
    protected void throwPosted(BallThrow bThrow, BallThrowResponse response) {
        //doesn't do anything
    }

    @Override
    protected void loadGameInfo() {
        if (!calledOnce) {
            calledOnce = true;
            startScoreRetrieval();
        } else {
            // A failed fetch sends nothing; the poll still reschedules, so the next interval tries
            // again.
            Callback<GetBowlerGameDTO> c = new Callback<GetBowlerGameDTO>() {
                @Override
                public void success(GetBowlerGameDTO series, Response response) {
                    GameSeries s = createSeries(series);
                    infoLoaded(s);
                    callback.onUpdateInfo(s);
                    new ScoreCalculator().run();
                }

                @Override
                public void failure(RetrofitError error, Response response, String body) {
                }
            };

            GameServices gameServices = new GameServices();
            gameServices.getGameForPosition(gameInfo.getGameId(), gameInfo.getPosition(), c);
        }
    }

    /**
     * Lowers each nested throw's square and frame by one, as toZeroBased does for a full series.
     * The score and stats are copied only when stats exist; otherwise gameScore keeps GameSeries'
     * default. Sending onUpdateTotalScore here means the total reaches the screen before
     * infoLoaded and onUpdateInfo run.
     */
    private GameSeries createSeries(GetBowlerGameDTO g) {
        GameSeries series = new GameSeries();
        BallThrow[] ballThrow = new BallThrow[g.getBallThrows().length];

        for (int i = 0; i < g.getBallThrows().length; i++) {
            ballThrow[i] = g.getBallThrows()[i].getBallThrow();
            ballThrow[i].setSquare(ballThrow[i].getSquare() - 1);
            ballThrow[i].setFrame(ballThrow[i].getFrame() - 1);
        }

        series.setBallThrows(ballThrow);
        series.setCompleted(false);
        series.setGameId(g.getGameId());

        // The total is known only once the game has stats, and is then handed to the screen, whose
        // card shows it.
        if (g.getStats() != null) {
            series.setGameScore((int) g.getStats().getGameScore());
            series.setStats(g.getStats());
            callback.onUpdateTotalScore(series.getGameScore());
        }

        return series;
    }

    /**
     * Cancels without nulling the handler, so onResume will not restart the poll.
     */
    @Override
    public void onStop() {
        cancelScoreRetrieval();
    }

    @Override
    public void onPause() {
        // Nulling the handler is what lets onResume restart polling of a game not yet finished.
        // onStop only cancels, so onResume after onStop alone does not restart it.
        cancelScoreRetrieval();
        timedHandler = null;
    }

    @Override
    public void onResume() {
        if (timedHandler == null && !finished) {
            startScoreRetrieval();
        }
    }

    /**
     * Replaces the base version rather than extending it. It stops the poll first and sets
     * finished before the callbacks, so a later onResume does not restart it. It reports
     * onGameFinishedNoTimer(false) instead of onGameFinished.
     */
    @Override
    protected void finishGame() {
        cancelScoreRetrieval();
        finished = true;
        callback.onDeselect();
        callback.onGameFinishedNoTimer(false);
    }

    /**
     * Replaces AutoGameManager's, so the poll that its infoLoaded starts and its cancels are this
     * one. Clearing pending messages first keeps a single runnable chain alive.
     */
    @Override
    protected void startScoreRetrieval() {
        if (timedHandler == null)
            timedHandler = new Handler();
        timedHandler.removeCallbacksAndMessages(null);


        // Fetches first, then reschedules itself, so the first run comes after SCORE_POLLING_DELAY
        // and each later one after SCORE_POLLING_INTERVAL. It reads the timedHandler field at run
        // time.
        Runnable scoreRunnable = new Runnable() {
            @Override
            public void run() {
                loadGameInfo();
                timedHandler.postDelayed(this, RolltechConstants.SCORE_POLLING_INTERVAL);
            }
        };

        timedHandler.postDelayed(scoreRunnable, RolltechConstants.SCORE_POLLING_DELAY);

    }

    @Override
    protected void cancelScoreRetrieval() {
        if (timedHandler != null)
            timedHandler.removeCallbacksAndMessages(null);
    }
}
