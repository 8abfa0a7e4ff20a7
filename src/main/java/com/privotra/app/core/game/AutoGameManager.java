/*
 * Keeps a game's score in step with the lane's scoring system by polling. Registration only starts
 * polling through startScoreRetrieval. Each run of scoreRunnable first looks up the lane's current
 * game, registering the bowler once a new one appears, and after that reloads the game info; it
 * then reschedules itself. Loaded info arrives in infoLoaded, which finishes the game when the
 * tenth frame is full and moves the cursor to the newest throw unless the bowler is editing. Pause
 * and stop cancel polling and drop the handler, and onResume rebuilds it while the game is not
 * finished.
 */
package com.privotra.app.core.game;

import android.os.Handler;

import com.privotra.app.constants.RolltechConstants;
import com.privotra.app.core.models.BallThrow;
import com.privotra.app.core.models.BallThrowResponse;
import com.privotra.app.core.models.Game;
import com.privotra.app.core.models.GameSeries;
import com.privotra.app.core.models.UserRegistrationRequest;
import com.privotra.app.core.models.UserRegistrationResponse;
import com.privotra.app.core.services.CenterServices;
import com.privotra.app.core.services.GameServices;
import com.privotra.app.util.Callback;
import com.privotra.app.util.ScoreUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Class to handle scoring when auto scoring is enabled
 */
public class AutoGameManager extends GameManager {

    private static final String TAG = AutoGameManager.class.getSimpleName();

    /**
     * Created on the thread that builds this manager, so scoreRunnable runs there.
     * startScoreRetrieval and cancelScoreRetrieval do nothing while it is null.
     */
    private Handler timedHandler = new Handler();
    /**
     * Chooses what each poll does: false looks for a lane game to register, true reloads the game
     * info. It is set by a successful registration or by the first infoLoaded.
     */
    private boolean gameStarted = false;
    private int prevLast = 0;
    /**
     * True while the bowler edits a square by hand. It stops infoLoaded from moving the cursor to
     * the lane's last throw.
     */
    private boolean editing = false;

    /**
     * Runnable that runs on an interval that checks for score changes
     */
    private Runnable scoreRunnable = new Runnable() {
        @Override
        public void run() {
            if (gameStarted) {
                loadGameInfo();
            } else {
                registerGame();
            }
            // Rescheduling after either branch keeps polling going until cancelScoreRetrieval
            // removes the pending post.
            timedHandler.postDelayed(this, RolltechConstants.SCORE_POLLING_INTERVAL);
        }
    };

    public AutoGameManager(GameInfo gameInfo, boolean inSeries, GameCallback callback) {
        super(gameInfo, inSeries, callback);
    }


    /**
     * After a throw is saved, the square is redrawn and the info reloaded; then the cursor either
     * stays or advances. Editing ends on odd squares below 19 and on 20. It also ends on 19 when
     * neither this throw nor the one at index 18 is a strike and this throw is not a spare. For
     * example, square 7 ends editing, while square 8 moves the cursor to 9.
     */
    @Override
    protected void throwPosted(BallThrow bt, BallThrowResponse bResponse) {
        getConversionPercentage(bt);
        callback.onSquareUpdated(bt.getSquare(), bt);

        loadGameInfo();

        if ((bt.getSquare() % 2 == 1 && bt.getSquare() < 19) ||
                (bt.getSquare() == 19 && !ballThrows.get(18).getIsStrike() && !bt.getIsStrike() && !bt.getIsSpare()) ||
                bt.getSquare() == 20) {
            editing = false;
        } else {
            callback.onMoveToSquare(bt.getSquare() + 1);
        }
    }

    @Override
    protected void finishGame() {
        super.finishGame();
        cancelScoreRetrieval();
    }

    /**
     * Does not register here; it only starts polling, and the polls register once the lane reports
     * a game.
     */
    @Override
    protected void registerGame(boolean inSeries) {
        startScoreRetrieval();
    }

    /**
     * Asks the lane for its current game. Failures are dropped, and the next poll asks again.
     */
    private void registerGame() {

        Callback<Game> c = new Callback<Game>() {
            @Override
            public void success(Game game, Response response) {
                // Only a lane game whose id differs from the stored one and from the last one
                // registered starts registration, so repeated polls of the same game register it at
                // most once, and rolling again waits for the lane's next game. The id is stored first
                // because the registration request reads it from gameInfo. A lane game without the
                // bowler's position is not theirs yet, so the polls go on until it has it.
                if (game != null && game.getTotalPlayers() >= gameInfo.getPosition() && game.getGameId() != gameInfo.getGameId() && game.getGameId() != gameInfo.getPrevGameId()) {
                    AutoGameManager.this.game = game;
                    gameInfo.setGameId(game.getGameId());

                    preformRegistration(inSeries);

                    gameInfo.setPrevGameId(gameInfo.getGameId());
                }
            }

            @Override
            public void failure(RetrofitError error, Response response, String responseString) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        };

        CenterServices services = new CenterServices();
        services.getLaneGame(gameInfo.getCenterId(), gameInfo.getLaneNumber(), c);
    }

    /**
     * Only pro bowlers are registered. Others see the paywall and no request is sent, so
     * gameStarted stays false.
     */
    private void preformRegistration(boolean inSeries) {
        if (!isPro) {
            callback.onShowPaywall();
        } else {

            Callback<UserRegistrationResponse> c = new Callback<UserRegistrationResponse>() {
                @Override
                public void success(UserRegistrationResponse response, Response response2) {
                    gameInfo.setRegistrationId(response.getUserRegistrationId());
                    // With the registration id stored and gameStarted set, later polls switch from
                    // lane lookup to loading the game info.
                    gameStarted = true;

                    callback.onLoading(false);
                    callback.onInitComplete();
                }

                @Override
                public void failure(RetrofitError error, Response response, String responseString) {
                    callback.onInitFailed();
                    callback.onLoading(false);
                }

                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                }
            };


            UserRegistrationRequest urReq = new UserRegistrationRequest(gameInfo.getCenterId(), gameInfo.getLaneNumber(),
                    gameInfo.getPosition(), true, gameInfo.getGameId(), gameInfo.getChallenges());

            // A league id of 0 leaves the request's league unset.
            if (gameInfo.getLeagueId() != 0) {
                urReq.setLeagueId(gameInfo.getLeagueId());
            }

            GameServices services = new GameServices();
            // In a series, the game is added under the stored registration id, which the success
            // handler then replaces with the returned one. Outside a series a new game is created.
            if (inSeries) {
                services.addGameToSeries(bowler.getUserId(), gameInfo.getRegistrationId(), urReq, c);
            } else {
                services.createGame(bowler.getUserId(), urReq, c);
            }
        }
    }

    /**
     * Runs for each loaded series. A missing center or a Qubica provider turns scoring input off
     * through the callback.
     */
    @Override
    protected void infoLoaded(GameSeries series) {
        super.infoLoaded(series);

        if (center == null || (center.getProviderType() != null && center.getProviderType().equals("Qubica"))) {
            callback.onDisableScoring();
        }

        // If info arrives before registration has set gameStarted, this marks it and starts
        // polling in the loading branch.
        if (!gameStarted) {
            gameStarted = true;
            startScoreRetrieval();
        }

        BallThrow lastThrow = getLast(series);

        if(ScoreUtils.hasTenthFilled(ballThrows)){
            // finishGame also cancels polling, but the cursor update below still runs for this
            // load.
            finishGame();
        }

        // The cursor follows the lane only when the newest throw is on a different square from the
        // current one, so polls that bring no new throw change nothing.
        if (lastThrow != null && curSquare != lastThrow.getSquare() && !editing) {
            callback.onMoveToSquare(lastThrow.getSquare());
            callback.onUpdatePinLeave(lastThrow.getStandingPinsAsBinary());
            getConversionPercentage(lastThrow);
            curSquare = lastThrow.getSquare();

        }
    }

    /**
     * Picks the throw with the highest square. On a tie the first one seen stays, and an empty
     * list gives null. For example, throws on squares 3, 5 and 4 give the one on 5.
     */
    private BallThrow getLast(GameSeries series) {
        BallThrow last = null;
        for (BallThrow b : series.getBallThrows()) {
            if (last == null || last.getSquare() < b.getSquare()) {
                last = b;
            }
        }
        return last;
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelScoreRetrieval();
        // A null handler marks polling as stopped. onResume recreates it and restarts, unless the
        // game is finished, and startScoreRetrieval does nothing until then.
        timedHandler = null;
    }

    @Override
    public void onPause() {
        // Mirrors onStop, so either one leaves the handler null for onResume to rebuild.
        super.onPause();
        cancelScoreRetrieval();
        timedHandler = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (timedHandler == null && !finished) {
            timedHandler = new Handler();
            startScoreRetrieval();
        }
    }

    /**
     * Polls only while there is no series or its status is 1 or lower. Removing all pending posts
     * first keeps a single polling chain, so a second call doesn't double the rate. The first run
     * waits SCORE_POLLING_DELAY and later runs wait SCORE_POLLING_INTERVAL.
     */
    protected void startScoreRetrieval() {
        if (timedHandler != null) {
            if (series == null || series.getStatus() <= 1) {

                timedHandler.removeCallbacksAndMessages(null);
                timedHandler.postDelayed(scoreRunnable, RolltechConstants.SCORE_POLLING_DELAY);
            }
        }
    }

    protected void cancelScoreRetrieval() {
        if (timedHandler != null) {
            // Removes the pending scoreRunnable but keeps the handler, so startScoreRetrieval can
            // resume polling later.
            timedHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onStartEditing() {
        super.onStartEditing();

        // Cleared by onCancelEditing, or when throwPosted finds that the saved throw ends editing.
        editing = true;
    }

    @Override
    public void onCancelEditing() {
        super.onCancelEditing();

        // Lets infoLoaded follow the lane again.
        editing = false;
    }
}
